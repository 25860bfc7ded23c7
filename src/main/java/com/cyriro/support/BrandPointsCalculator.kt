/*
 * Adds up the configured reward amount for each social or rating action that the user's metadata
 * marks as unlocked. Locked actions add nothing, so a user with none unlocked gets 0.
 */
package com.cyriro.support

import com.cyriro.exam.AppUserMetadata

object BrandPointsCalculator {
    fun calculatePoints(brandConfigHelper: BrandConfigHelper, metadata: AppUserMetadata): Int {
        var points = 0

        if (metadata.isFacebookLikeUnlocked)
            points += brandConfigHelper.facebookLikeAmount

        if (metadata.isFacebookMentionUnlocked)
            points += brandConfigHelper.facebookMentionAmount

        if (metadata.isTwitterFollowUnlocked)
            points += brandConfigHelper.twitterFollowAmount

        if (metadata.isRateUnlocked)
            points += brandConfigHelper.rateAmount

        return points
    }
}
