package com.cyriro.model

/**
 * The lowest plan that includes a question.
 */
enum class AccessTier {
    FREE,
    CLASSIC,
    ULTIMATE,
}
