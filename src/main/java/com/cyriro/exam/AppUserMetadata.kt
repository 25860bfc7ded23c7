/*
 * Maps the user's per-app settings and counters onto a Parse object of class TEUserAppMetadata,
 * each property reading and writing the field of the same name. Nullable properties are written
 * through putOrRemove, so setting null deletes the field. Int, Long and Boolean properties use
 * Parse's typed getters, which return 0 or false for a missing field. queryForUserAndApp builds
 * the query that finds the record of one user in one app.
 */
package com.cyriro.exam

import com.lanvivex.synthesize.addToList
import com.lanvivex.synthesize.getListOrEmpty
import com.lanvivex.synthesize.removeFromList
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * The user's settings, purchases and progress counters for one app; pinned under "UserAppMetadata".
 */
@ParseClassName("TEUserAppMetadata")
class AppUserMetadata : ParseObject() {

    /**
     * The non-null assertion makes a read throw when the field has not been set, so every stored
     * record needs userId and appId.
     */
    var userId: String
        get() = getString("userId")!!
        set(value) = put("userId", value)

    var appId: String
        get() = getString("appId")!!
        set(value) = put("appId", value)

    /**
     * Null means no version is recorded; assigning null removes the field.
     */
    var currentContentVersion: String?
        get() = getString("currentContentVersion")
        set(value) = putOrRemove("currentContentVersion", value)

    // Licence and purchases

    var licenseExpirationDate: Date?
        get() = getDate("licenseExpirationDate")
        set(value) = putOrRemove("licenseExpirationDate", value)

    /**
     * Each purchase date goes through putOrRemove, so clearing one leaves no field behind.
     */
    var premiumPurchaseDate: Date?
        get() = getDate("premiumPurchaseDate")
        set(value) = putOrRemove("premiumPurchaseDate", value)

    var classicPurchaseDate: Date?
        get() = getDate("classicPurchaseDate")
        set(value) = putOrRemove("classicPurchaseDate", value)

    var bridgePurchaseDate: Date?
        get() = getDate("bridgePurchaseDate")
        set(value) = putOrRemove("bridgePurchaseDate", value)

    /**
     * The flags read false for a record that never stored them.
     */
    var didPurchasePremium: Boolean
        get() = getBoolean("didPurchasePremium")
        set(value) = put("didPurchasePremium", value)

    var didPurchaseClassic: Boolean
        get() = getBoolean("didPurchaseClassic")
        set(value) = put("didPurchaseClassic", value)

    // Reminders and study settings

    var scheduledExamDate: Date?
        get() = getDate("scheduledExamDate")
        set(value) = putOrRemove("scheduledExamDate", value)

    /**
     * Time of day of the question-of-the-day reminder, null when none is set.
     */
    var qotdTime: Int?
        get() = getNumber("qotdTime")?.toInt()
        set(value) = putOrRemove("qotdTime", value)

    /**
     * Time of day of the study reminder, chosen in onboarding and in settings.
     */
    var studyNotificationTime: Long
        get() = getLong("studyNotificationTime")
        set(value) = put("studyNotificationTime", value)

    /**
     * Reads 0 when it was never set.
     */
    var studyTimeFrequency: Int
        get() = getInt("studyTimeFrequency")
        set(value) = put("studyTimeFrequency", value)

    /**
     * The part of the day chosen in onboarding ("morning", "afternoon", "evening").
     */
    var studyTimePreference: String?
        get() = getString("studyTimePreference")
        set(value) = putOrRemove("studyTimePreference", value)

    var questionsOfTheDay: Boolean
        get() = getBoolean("questionsOfTheDay")
        set(value) = put("questionsOfTheDay", value)

    var localPushTimeOfDay: Int
        get() = getInt("localPushTimeOfDay")
        set(value) = put("localPushTimeOfDay", value)

    var shouldPushDay1: Boolean
        get() = getBoolean("shouldPushDay1")
        set(value) = put("shouldPushDay1", value)

    var pushTime: Int
        get() = getInt("pushTime")
        set(value) = put("pushTime", value)

    // Progress

    /**
     * Questions answered at least once.
     */
    var questionsSeen: Int
        get() = getInt("questionsSeen")
        set(value) = put("questionsSeen", value)

    /**
     * Increments the questionsSeen field, despite the method's name. Parse applies the increment
     * on the local value now and on the server's value at save. For example, 5 plus 3 reads 8 at
     * once, and two devices adding 3 each both count.
     */
    fun incrementQuestionsViewed(count: Int) = increment("questionsSeen", count)

    /**
     * Correct answers to the question of the day, alongside attemptedQotDAnswers.
     */
    var correctQotDAnswers: Int
        get() = getInt("correctQotDAnswers")
        set(value) = put("correctQotDAnswers", value)

    var attemptedQotDAnswers: Int
        get() = getInt("attemptedQotDAnswers")
        set(value) = put("attemptedQotDAnswers", value)

    var qotdAnswerDate: Date?
        get() = getDate("qotdAnswerDate")
        set(value) = putOrRemove("qotdAnswerDate", value)

    /**
     * Has the same effect as assigning null to qotdAnswerDate.
     */
    fun clearQotdAnswerDate() = remove("qotdAnswerDate")

    var experiencedAllFreeQuestions: Boolean
        get() = getBoolean("experiencedAllFreeQuestions")
        set(value) = put("experiencedAllFreeQuestions", value)

    var experiencedAllClassicQuestions: Boolean
        get() = getBoolean("experiencedAllClassicQuestions")
        set(value) = put("experiencedAllClassicQuestions", value)

    var flaggedQuestions: Boolean
        get() = getBoolean("flaggedQuestions")
        set(value) = put("flaggedQuestions", value)

    var progressResets: Int
        get() = getInt("progressResets")
        set(value) = put("progressResets", value)

    /**
     * Read-only here; reads 0 for a record without the field.
     */
    val numberOfQuestions: Int
        get() = getInt("numberOfQuestions")

    var hasPendingUnlock: Boolean
        get() = getBoolean("hasPendingUnlock")
        set(value) = put("hasPendingUnlock", value)

    // Launch

    var initialLaunchDate: Date?
        get() = getDate("initialLaunchDate")
        set(value) = putOrRemove("initialLaunchDate", value)

    var isLaunchedAppBefore: Boolean
        get() = getBoolean("isLaunchedAppBefore")
        set(value) = put("isLaunchedAppBefore", value)

    var shouldShowFirstLaunchMessage: Boolean
        get() = getBoolean("shouldShowFirstLaunchMessage")
        set(value) = put("shouldShowFirstLaunchMessage", value)

    // Bonus unlocks

    var isTwitterFollowUnlocked: Boolean
        get() = getBoolean("isTwitterFollowUnlocked")
        set(value) = put("isTwitterFollowUnlocked", value)

    /**
     * Each bonus flag has a matching date field below, set and cleared separately.
     */
    var isFacebookLikeUnlocked: Boolean
        get() = getBoolean("isFacebookLikeUnlocked")
        set(value) = put("isFacebookLikeUnlocked", value)

    var isRateUnlocked: Boolean
        get() = getBoolean("isRateUnlocked")
        set(value) = put("isRateUnlocked", value)

    var isFacebookMentionUnlocked: Boolean
        get() = getBoolean("isFacebookMentionUnlocked")
        set(value) = put("isFacebookMentionUnlocked", value)

    var bonusUnlockTwitterFollowDate: Date?
        get() = getDate("bonusUnlockTwitterFollowDate")
        set(value) = putOrRemove("bonusUnlockTwitterFollowDate", value)

    var bonusUnlockFacebookLikeDate: Date?
        get() = getDate("bonusUnlockFacebookLikeDate")
        set(value) = putOrRemove("bonusUnlockFacebookLikeDate", value)

    var bonusUnlockRateDate: Date?
        get() = getDate("bonusUnlockRateDate")
        set(value) = putOrRemove("bonusUnlockRateDate", value)

    var bonusUnlockFacebookMentionDate: Date?
        get() = getDate("bonusUnlockFacebookMentionDate")
        set(value) = putOrRemove("bonusUnlockFacebookMentionDate", value)

    // Exam builder settings

    var examBuilderKnowledgeAreas: List<String>
        get() = getListOrEmpty("examBuilderKnowledgeAreas")
        set(value) = put("examBuilderKnowledgeAreas", value)

    /**
     * Adds to the same list that examBuilderKnowledgeAreas reads. ExamConfig.fromSettings turns an
     * empty list into null, so removing the last area means every area is used.
     */
    fun addExamBuilderKnowledgeArea(knowledgeArea: String) = addToList("examBuilderKnowledgeAreas", knowledgeArea)

    fun removeExamBuilderKnowledgeArea(knowledgeArea: String) = removeFromList("examBuilderKnowledgeAreas", knowledgeArea)

    /**
     * ExamConfig keeps its default of ten questions when this is 0 or less, as it is for a record
     * that never stored the field.
     */
    var examBuilderNumberOfQuestions: Int
        get() = getInt("examBuilderNumberOfQuestions")
        set(value) = put("examBuilderNumberOfQuestions", value)

    var examBuilderShowFlaggedQuestions: Boolean
        get() = getBoolean("examBuilderShowFlaggedQuestions")
        set(value) = put("examBuilderShowFlaggedQuestions", value)

    /**
     * A record without this field reads false, so ExamDisplayConfig.current hides the timer. Its
     * default of true applies only while no metadata is loaded.
     */
    var examBuilderShowTimer: Boolean
        get() = getBoolean("examBuilderShowTimer")
        set(value) = put("examBuilderShowTimer", value)

    /**
     * Reads 0 when absent, the same mode that ExamConfig.create() uses.
     */
    var examBuilderTestMode: Int
        get() = getInt("examBuilderTestMode")
        set(value) = put("examBuilderTestMode", value)

    /**
     * Removing the field rather than storing null makes the nullable getters above return null.
     */
    private fun putOrRemove(key: String, value: Any?) {
        if (value == null) remove(key) else put(key, value)
    }

    companion object {
        /**
         * Both constraints must match; the query is only built here, and the caller runs it.
         */
        fun queryForUserAndApp(userId: String, appId: String): ParseQuery<AppUserMetadata> {
            return ParseQuery.getQuery(AppUserMetadata::class.java).apply {
                whereEqualTo("userId", userId)
                whereEqualTo("appId", appId)
            }
        }
    }
}
