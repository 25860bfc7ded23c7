/*
 * Reads every brand value from resources once, when constructed, and serves each one from a field
 * afterwards.
 */
package com.cyriro.support

import android.content.Context
import com.cyriro.R
import com.cyriro.apps.OtherApps

/**
 * The brand's settings, read from res/values/brand.xml.
 */
class BrandConfigHelper(context: Context) {

    private val resources = context.resources

    val useLightStatusBar = resources.getBoolean(R.bool.brand_use_light_status_bar)
    val isSubjectFocus = resources.getBoolean(R.bool.brand_subject_focus)
    /**
     * Read as a plain integer resource; no range is checked here.
     */
    val promptIntervalDays = resources.getInteger(R.integer.brand_prompt_interval_days)

    // Questions unlocked by each bonus action; 0 hides the action.
    val twitterFollowAmount = resources.getInteger(R.integer.brand_twitter_follow_amount)
    val facebookMentionAmount = resources.getInteger(R.integer.brand_facebook_mention_amount)
    val facebookLikeAmount = resources.getInteger(R.integer.brand_facebook_like_amount)
    val rateAmount = resources.getInteger(R.integer.brand_rate_amount)

    /**
     * Pairs the three arrays by index, and the package list decides how many apps there are; a
     * name or icon missing at an index becomes null. For example, three packages and two names
     * give a null name for the third app.
     */
    val otherApps: List<OtherApps.OtherApp> = resources.getStringArray(R.array.brand_other_app_packages).let { packages ->
        val names = resources.getStringArray(R.array.brand_other_app_names)
        val icons = resources.getStringArray(R.array.brand_other_app_icons)
        packages.mapIndexed { i, packageName -> OtherApps.OtherApp(packageName, names.getOrNull(i), icons.getOrNull(i)) }
    }

    /**
     * These three are private fields, read through getter functions rather than exposed as
     * properties.
     */
    private val promptAnswerThreshold = resources.getInteger(R.integer.brand_prompt_answer_threshold)
    private val showReferences = resources.getBoolean(R.bool.brand_show_references)
    private val unlockAllFeaturesTitle = resources.getBoolean(R.bool.brand_unlock_all_features_title)

    fun promptAnswerThreshold() = promptAnswerThreshold

    fun shouldShowReferences() = showReferences

    fun useUnlockAllFeaturesTitle() = unlockAllFeaturesTitle
}
