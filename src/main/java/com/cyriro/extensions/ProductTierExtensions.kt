package com.cyriro.extensions

import com.cyriro.exam.QuestionMetrics
import com.cyriro.model.AccessTier

/**
 * Get product tier related to question metric
 */
fun QuestionMetrics.getTier(): AccessTier {
    // isFree wins, so a metric both free and classic is FREE.
    return when {
        isFree -> AccessTier.FREE
        isClassic -> AccessTier.CLASSIC
        else -> AccessTier.ULTIMATE
    }
}
