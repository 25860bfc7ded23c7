package com.cyriro.extensions

import com.cyriro.billing.PremiumTier
import com.cyriro.exam.AppUserMetadata
import com.cyriro.support.BrandConfigHelper
import com.cyriro.support.UpgradeRouter

/**
 * See if a user qualifies for new premium prompt for brand
 */
fun AppUserMetadata.isEligibleForBrandPrompt(brandConfigHelper: BrandConfigHelper) : Boolean {
    val premiumTier = UpgradeRouter.premiumStatus

    // Ultimate users never qualify
    return if (premiumTier == PremiumTier.ULTIMATE) {
        false
    } else {
        // Every non-ULTIMATE tier qualifies once answersCount reaches the threshold, inclusive.
        questionsSeen >= brandConfigHelper.promptAnswerThreshold()
    }
}
