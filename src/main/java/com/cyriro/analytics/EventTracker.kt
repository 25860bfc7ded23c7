/*
 * Sends analytics events to two sinks: Google Analytics hits built by the private track helper,
 * and named Intercom events, some with metadata, through IntercomManager. Each public log method
 * maps its arguments (UpgradeMode, PremiumTier, PremiumPlan, TimeOfDay, flags) to fixed category,
 * action and label strings, and logQotdAttempt sends to both sinks. Every Analytics hit carries
 * the current plan name as custom dimension 0, read from UpgradeRouter when the hit is built.
 * initialize must run first: until it sets the shared tracker, track builds hits but drops them,
 * while Intercom events still go out.
 */
package com.cyriro.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.feature.onboarding.TimeOfDay
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.support.IntercomManager
import com.cyriro.support.UpgradeRouter
import java.util.Date

object EventTracker {
    /**
     * Shared Analytics tracker; null until initialize runs, and replaced by each later call to
     * initialize.
     */
    private var tracker: Tracker? = null

    /**
     * Computed again for every hit, so a hit reflects the tier at send time: ULTIMATE gives
     * premium, CLASSIC gives classic, and any other value gives non-premium.
     */
    private val planName: String
        get() = when (UpgradeRouter.premiumStatus) {
            PremiumTier.ULTIMATE -> "premium"
            PremiumTier.CLASSIC -> "classic"
            else -> "non-premium"
        }

    /**
     * A null category, action or label is left unset rather than sent. The plan dimension is added
     * next, and block runs last, so it can override any of these before build. The hit is sent
     * only if tracker is set.
     */
    private fun track(category: String?, action: String?, label: String? = null, block: (HitBuilders.EventBuilder.() -> Unit)? = null) {
        HitBuilders.EventBuilder()
                .apply {
                    category?.let { setCategory(it) }
                    action?.let { setAction(it) }
                    label?.let { setLabel(it) }
                    setCustomDimension(0, planName)
                    block?.invoke(this)
                    tracker?.send(build())
                }
    }

    /**
     * Picks the category for the sign-in events: logEmailAuth(true) is filed under Onboarding
     * Flow, logEmailAuth(false) under Login Screen.
     */
    private fun screenName(isOnboarding: Boolean): String {
        return if (isOnboarding) "Onboarding Flow" else "Login Screen"
    }

    /**
     * The exit survey events share category Exit Survey, and each outcome has its own action.
     */
    fun logExitSurveyFailed() {
        track(category = "Exit Survey", action = "Failed", label = "Failed")
    }

    fun logExitSurveyNotSure() {
        track(category = "Exit Survey", action = "Not Sure", label = "practice")
    }

    fun logExitSurveyFeedback() {
        track(category = "Exit Survey", action = "Feedback", label = "Passed")
    }

    fun logExitSurveyContact() {
        track(category = "Exit Survey", action = "Contact", label = "Failed")
    }

    fun logExitSurveyHelpfulInfo() {
        track(category = "Exit Survey", action = "Helpful Info", label = "Failed")
    }

    fun logViewedHelpfulInfo() {
        IntercomManager.instance.logEvent(eventName = "Viewed Helpful Info")
    }

    fun logExamSubmission() {
        track(category = "exam", action = "submission", label = "practice")
    }

    /**
     * Builds the tracker from the R.xml.global_tracker configuration. A non-null trackingId is
     * passed to setAppId; with null that call is skipped. Exception reporting is switched on for
     * the new tracker.
     */
    fun initialize(context: Context, trackingId: String?) {
        val analytics = GoogleAnalytics.getInstance(context)
        tracker = analytics.newTracker(R.xml.global_tracker).apply {
            trackingId?.let { setAppId(it) }
            enableExceptionReporting(true)
        }
    }

    /**
     * Morning and afternoon have their own labels; every other TimeOfDay value is reported as
     * Evening.
     */
    fun logStudyPreference(studyTime: TimeOfDay) {
        track(category = "Onboarding Flow", action = "Set Study Preference", label = when (studyTime) {
            TimeOfDay.morning -> "Morning"
            TimeOfDay.afternoon -> "Afternoon"
            else -> "Evening"
        })
    }

    /**
     * Free and classic plans have their own labels; any other PremiumPlan is reported as Ultimate.
     */
    fun logAccountStatus(premiumPath: PremiumPlan) {
        track(category = "Settings", action = "Account Status", label = when (premiumPath) {
            PremiumPlan.freePlan -> "Free"
            PremiumPlan.classicPlan -> "Classic"
            else -> "Ultimate"
        })
    }

    /**
     * The same action goes under two categories: onboarding mode is filed as Onboarding Flow,
     * upgrade mode as IAP.
     */
    fun logPassGuaranteeView(upgradeMode: UpgradeMode) {
        when (upgradeMode) {
            UpgradeMode.ONBOARDING -> track(category = "Onboarding Flow", action = "View Pass Guarantee", label = "Onboarding")
            UpgradeMode.UPGRADE -> track(category = "IAP", action = "View Pass Guarantee", label = "Upgrade Screen")
        }
    }

    /**
     * The category follows the mode as in sourceName. The label is Classic for CLASSIC and
     * Ultimate for every other tier, so (UPGRADE, ULTIMATE) sends IAP / Upgrade / Ultimate.
     */
    fun logUpgrade(upgradeMode: UpgradeMode, status: PremiumTier) {
        when (upgradeMode) {
            UpgradeMode.ONBOARDING -> track(category = "Onboarding Flow", action = "Upgrade", label = when (status) {
                PremiumTier.CLASSIC -> "Classic"
                else -> "Ultimate"
            })
            UpgradeMode.UPGRADE -> track(category = "IAP", action = "Upgrade", label = when (status) {
                PremiumTier.CLASSIC -> "Classic"
                else -> "Ultimate"
            })
        }
    }

    /**
     * Sends only an Intercom event, with no Analytics hit. CLASSIC gives Purchased Classic and
     * every other tier gives Purchased Ultimate.
     */
    fun logPurchase(premiumStatus: PremiumTier) {
        val name = when (premiumStatus) {
            PremiumTier.CLASSIC -> "Purchased Classic"
            else -> "Purchased Ultimate"
        }
        IntercomManager.instance.logEvent(eventName = name)
    }

    /**
     * The bundle identifier is sent as the label unchanged.
     */
    fun logCrossSell(bundleIdentifier: String) {
        track(category = "Exit Survey", action = "Cross-Sell", label = bundleIdentifier)
    }

    /**
     * Sends only an Intercom event. Its metadata holds the current time, the email, which may be
     * null, and the two sign-in flags.
     */
    fun logAccountCreated(email: String?, isFacebook: Boolean, isTwitter: Boolean) {
        val data = mapOf(
                "Date" to Date(),
                "Email" to email,
                "Is Facebook" to isFacebook,
                "Is Twitter" to isTwitter
        )
        IntercomManager.instance.logEvent(eventName = "Created Account", metaData = data)
    }

    fun logEmailAuth(isOnboarding: Boolean) {
        track(category = screenName(isOnboarding), action = "Email")
    }

    /**
     * Reports which of the three plans were seen, as boolean metadata on one Intercom event.
     */
    fun logUpgradeScreenSeen(viewedFree: Boolean, viewedClassic: Boolean, viewedUltimate: Boolean) {
        val data = mapOf(
                "Viewed free" to viewedFree,
                "Viewed classic" to viewedClassic,
                "Viewed ultimate" to viewedUltimate
        )
        IntercomManager.instance.logEvent(eventName = "Upgrade Screen Seen", metaData = data)
    }

    /**
     * One attempt produces both an Analytics hit and an Intercom event.
     */
    fun logQotdAttempt() {
        track(category = "question", action = "attempt", label = "qotd")
        IntercomManager.instance.logEvent(eventName = "Attempted QOTD")
    }

    /**
     * The label shows where the free choice was made: Free on the upgrade screen, Choose Your Path
     * during onboarding.
     */
    fun logContinueWithFree(upgradeMode: UpgradeMode) {
        when (upgradeMode) {
            UpgradeMode.UPGRADE -> track(category = sourceName(upgradeMode), action = "Continue With Free", label = "Free")
            UpgradeMode.ONBOARDING -> track(category = sourceName(upgradeMode), action = "Continue With Free", label = "Choose Your Path")
        }
    }

    fun logFacebookAuth(isOnboarding: Boolean) {
        track(category = screenName(isOnboarding), action = "Facebook")
    }

    /**
     * Maps the mode to the category used by logContinueWithFree; logPassGuaranteeView and
     * logUpgrade use the same strings.
     */
    fun sourceName(upgradeMode: UpgradeMode): String {
        return when (upgradeMode) {
            UpgradeMode.UPGRADE -> "IAP"
            UpgradeMode.ONBOARDING -> "Onboarding Flow"
        }
    }

    fun logDashboardViewed() {
        IntercomManager.instance.logEvent(eventName = "Viewed Dashboard")
    }

    fun logTwitterAuth(isOnboarding: Boolean) {
        track(category = screenName(isOnboarding), action = "Twitter")
    }

    fun logGetStarted() {
        track(category = "Onboarding Flow", action = "Get Started")
    }

    /**
     * The label shows where sign-up started: Settings when the flag is set, otherwise Onboarding.
     */
    fun logSignUpEmail(isFromSettings: Boolean) {
        track(category = "Sign Up Screen", action = "Email", label = when {
            isFromSettings -> "Settings"
            else -> "Onboarding"
        })
    }

    fun logLogIn() {
        track(category = "Onboarding Flow", action = "Log In")
    }

    fun logFirstNameEntered() {
        track(category = "Onboarding Flow", action = "First Name")
    }

    /**
     * Enabled and skipped notifications share one action and differ only by label.
     */
    fun logNotificationsEnabled() {
        track(category = "Onboarding Flow", action = "Notifications", label = "Enabled")
    }

    fun logNotificationsSkipped() {
        track(category = "Onboarding Flow", action = "Notifications", label = "Skip")
    }

    fun logExplorePremium() {
        track(category = "Onboarding Flow", action = "Explore Premium")
    }

    fun logContinueWithFreePlan() {
        track(category = "Onboarding Flow", action = "Continue With Free", label = "Current Plan")
    }

    /**
     * The bridge and downgrade flows are both IAP / Upgrade hits, told apart only by label.
     */
    fun logBridgeUpgrade() {
        track(category = "IAP", action = "Upgrade", label = "Bridge")
    }

    /**
     * The skip events share the action Skip Screen; the label names the skipped screen.
     */
    fun logSkipFirstName() {
        track(category = "Onboarding Flow", action = "Skip Screen", label = "First Name")
    }

    fun logSkipStudyPreference() {
        track(category = "Onboarding Flow", action = "Skip Screen", label = "Study Preference")
    }

    fun logSkipCurrentPlan() {
        track(category = "Onboarding Flow", action = "Skip Screen", label = "Current Plan")
    }

    fun logSkipChooseYourPath() {
        track(category = "Onboarding Flow", action = "Skip Screen", label = "Choose Your Path")
    }

    fun logForgotPassword() {
        track(category = "Login Screen", action = "Forgot Password")
    }

    fun logDowngradeFlow() {
        track(category = "IAP", action = "Upgrade", label = "Downgrade Flow")
    }

    fun logViewPremium() {
        track(category = "Settings", action = "View Premium")
    }

    /**
     * These view events go to Intercom only, with no metadata.
     */
    fun logViewedExamHistory() {
        IntercomManager.instance.logEvent(eventName = "Viewed Exam History")
    }

    fun logViewedQotdHistory() {
        IntercomManager.instance.logEvent(eventName = "Viewed QOTD History")
    }

    fun logViewedExamReadiness() {
        IntercomManager.instance.logEvent(eventName = "Viewed Exam Readiness")
    }

    fun logViewedTutorList() {
        IntercomManager.instance.logEvent(eventName = "Viewed Tutor List")
    }

    fun logSubmittedTutorForm() {
        IntercomManager.instance.logEvent(eventName = "Submitted Tutor Form")
    }

    fun logSetExamDate() {
        IntercomManager.instance.logEvent(eventName = "Set Exam Date")
    }

    fun logAnonymousOnboarding() {
        track(category = "Onboarding Flow", action = "Anonymous")
    }

    /**
     * Labelled Passed, like logExitSurveyFeedback.
     */
    fun logExitSurveyPassed() {
        track(category = "Exit Survey", action = "Passed", label = "Passed")
    }
}
