/*
 * Wraps one private SharedPreferences file in typed Boolean flags for onboarding, one-time cards,
 * dialogs, nav badges and prompts. Every getter defaults to false when its key is absent. Every
 * setter writes through apply(). Some members are aliases over the same stored key, so writing one
 * changes what the other reads. The version-prompt flag is keyed per parsed version instead of
 * being a single key.
 */
package com.cyriro.data

import android.content.Context
import com.cyriro.update.VersionNumber

class AppPreferences(context: Context) {
    /**
     * apply() updates this in-memory store at once and writes to disk in the background, so a read
     * right after a write sees the new value.
     */
    private val prefs = context.getSharedPreferences("pocketpreppref", Context.MODE_PRIVATE)

    /**
     * The key strings are the stored identity of each flag. Renaming a key makes existing installs
     * read false for that flag again.
     */
    var hasSeenOnboarding: Boolean
        get() = prefs.getBoolean("has_seen_onboarding", false)
        set(value) = prefs.edit().putBoolean("has_seen_onboarding", value).apply()

    /**
     * The key is the fixed prefix followed by the parsed major and then minor values, with no
     * separator between them. setHasAskedAboutMajorVersion builds the same key, so the two must
     * change together or reads will miss earlier writes.
     */
    fun hasAskedAboutMajorVersion(version: String): Boolean {
        val semanticVersion = VersionNumber.parse(version)
        return prefs.getBoolean(
            "has_asked_about_major_version" + semanticVersion.major + semanticVersion.minor,
            false
        )
    }

    /**
     * Mirrors the key construction in hasAskedAboutMajorVersion, so a version string parsed here
     * and there lands on the same stored flag.
     */
    fun setHasAskedAboutMajorVersion(version: String, value: Boolean) {
        val semanticVersion = VersionNumber.parse(version)
        prefs.edit().putBoolean(
            "has_asked_about_major_version" + semanticVersion.major + semanticVersion.minor,
            value
        ).apply()
    }

    var isQotdDialogShown: Boolean
        get() = prefs.getBoolean("showed_qotd_dialog", false)
        set(value) = prefs.edit().putBoolean("showed_qotd_dialog", value).apply()

    var shouldPromptPassFail: Boolean
        get() = prefs.getBoolean("should_prompt_pass_fail", false)
        set(value) = prefs.edit().putBoolean("should_prompt_pass_fail", value).apply()

    var isResetProgressCardShown: Boolean
        get() = prefs.getBoolean("showed_reset_progress_card", false)
        set(value) = prefs.edit().putBoolean("showed_reset_progress_card", value).apply()

    var isExamBuilderCardShown: Boolean
        get() = prefs.getBoolean("showed_exam_builder_card", false)
        set(value) = prefs.edit().putBoolean("showed_exam_builder_card", value).apply()

    var isPracticeNewInNav: Boolean
        get() = prefs.getBoolean("show_practice_new_in_nav", false)
        set(value) = prefs.edit().putBoolean("show_practice_new_in_nav", value).apply()

    var isTutorCardShown: Boolean
        get() = prefs.getBoolean("showed_tutor_card", false)
        set(value) = prefs.edit().putBoolean("showed_tutor_card", value).apply()

    var isExamReadinessCardShown: Boolean
        get() = prefs.getBoolean("showed_exam_readiness_card", false)
        set(value) = prefs.edit().putBoolean("showed_exam_readiness_card", value).apply()

    var isCreateAccountCardShown: Boolean
        get() = prefs.getBoolean("show_create_account_card", false)
        set(value) = prefs.edit().putBoolean("show_create_account_card", value).apply()

    var isNewResetSetting: Boolean
        get() = prefs.getBoolean("show_new_reset_setting", false)
        set(value) = prefs.edit().putBoolean("show_new_reset_setting", value).apply()

    var isExamReadinessNewInNav: Boolean
        get() = prefs.getBoolean("show_exam_readiness_new_in_nav", false)
        set(value) = prefs.edit().putBoolean("show_exam_readiness_new_in_nav", value).apply()

    /**
     * Alias of hasSeenOnboarding. Both read and write "has_seen_onboarding", so setting either one
     * is visible through the other.
     */
    var isOnboarded: Boolean
        get() = hasSeenOnboarding
        set(value) { hasSeenOnboarding = value }

    // Nav-item indicators: settings marks the new reset setting, exam readiness is new in the nav.
    val isSettingsEnabled: Boolean
        get() = isNewResetSetting

    /**
     * Read-only. It changes only when isExamReadinessNewInNav is written.
     */
    val isExamReadinessEnabled: Boolean
        get() = isExamReadinessNewInNav

    var isExpired: Boolean
        get() = prefs.getBoolean("is_expired", false)
        set(value) = prefs.edit().putBoolean("is_expired", value).apply()

    var showPrompt: Boolean
        get() = prefs.getBoolean("show_prompt", false)
        set(value) = prefs.edit().putBoolean("show_prompt", value).apply()

    var examHistoryLoaded: Boolean
        get() = prefs.getBoolean("exam_history_loaded", false)
        set(value) = prefs.edit().putBoolean("exam_history_loaded", value).apply()

    var isRateUnlocked: Boolean
        get() = prefs.getBoolean("rate_unlocked", false)
        set(value) = prefs.edit().putBoolean("rate_unlocked", value).apply()

    /**
     * Writes "sync_required" through apply(), the same way the property setters store their flags.
     */
    fun setSyncRequired(value: Boolean) = prefs.edit().putBoolean("sync_required", value).apply()

    /**
     * Goes through shouldPromptPassFail, so the value lands under "should_prompt_pass_fail" and
     * reads back from that property.
     */
    fun setPassFailPromptDue(value: Boolean) {
        shouldPromptPassFail = value
    }

    // "show_create_account_card": the dashboard's create-account card is due.
    fun setCreateAccountReminderDue(value: Boolean) {
        // Writes through isCreateAccountCardShown, so that property returns whatever value is
        // passed here.
        isCreateAccountCardShown = value
    }

    companion object
}
