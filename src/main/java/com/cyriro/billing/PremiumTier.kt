/*
 * Premium access levels; tierForSku returns only CLASSIC or ULTIMATE.
 */
package com.cyriro.billing

enum class PremiumTier {
    FREE,
    CLASSIC,
    ULTIMATE,
}
