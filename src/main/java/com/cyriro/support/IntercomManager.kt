/*
 * Connects the signed-in user to the Intercom support SDK and forwards the SDK's unread count to
 * the app's event bus. bootIntercom shuts down any earlier session and boots with the user's id
 * joined to the app id. It then hides the launcher, registers this object as the unread-count
 * listener, sends the Firebase push token and uploads user attributes. Those attributes come from
 * blocking reads of the session, exam, question and metrics stores, so the work happens, and
 * blocks, on whatever thread subscribes to the returned Completable. logEvent does nothing and
 * intercomClient returns null until a boot has happened.
 */
package com.cyriro.support

import android.app.Application
import com.google.firebase.iid.FirebaseInstanceId
import com.cyriro.App
import com.cyriro.R
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.billing.PremiumTier
import com.cyriro.extensions.withDateAttribute
import com.cyriro.state.UnreadConversationCountEvent
import io.reactivex.Completable
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.experimental.Intercom
import io.intercom.android.sdk.experimental.IntercomSettings
import io.intercom.android.sdk.push.IntercomPushClient

object IntercomManager : UnreadConversationCountListener {
    val instance get() = this
    /**
     * Deferred so nothing runs until subscription; an exception from any blocking read below
     * surfaces as the Completable's error.
     */
    fun bootIntercom(app: Application, user: UserAccount) = Completable.defer {
        val appId = App.instance.cyriRo.appId

        val settings = IntercomSettings()
            .withApiKey("YOUR_INTERCOM_API_KEY")
            .withAppId("YOUR_INTERCOM_APP_ID")
            .withUserId(user.objectId + "-" + appId)

        user.email?.let {
            settings.withEmail(it)
        }

        // An earlier session, such as a previous user's, is shut down so the new boot carries only
        // this user's identity.
        if (Intercom.isBooted()) {
            Intercom.client().shutdown()
        }

        Intercom.boot(app, settings)
        Intercom.client().setLauncherVisibility(io.intercom.android.sdk.Intercom.GONE)
        // Removing before adding keeps a single registration across repeated boots, so each count
        // update posts one event.
        Intercom.client().removeUnreadConversationCountListener(this)
        Intercom.client().addUnreadConversationCountListener(this)

        registerPushToken()
        buildUserAttributes(user, appId)

        Completable.complete()
    }

    /**
     * Callers use this to skip Intercom work instead of touching a client that has not been
     * booted.
     */
    val intercomClient: Intercom?
        get() {
            return if (Intercom.isBooted()) {
                Intercom.client()
            }
            else {
                null
            }
        }

    /**
     * Events logged before boot are dropped silently; a null map selects the overload without
     * metadata.
     */
    fun logEvent(eventName: String, metaData: Map<String, *>? = null) {
        intercomClient?.let { intercom ->
            when(metaData) {
                null -> intercom.logEvent(eventName)
                else -> intercom.logEvent(eventName, metaData)
            }
        }
    }

    private fun registerPushToken() {
        // If Firebase has no token yet, nothing is sent to Intercom.
        val token: String? = FirebaseInstanceId.getInstance().token
        if (token != null) {
            IntercomPushClient().sendTokenToIntercom(App.instance, token)
        }
    }

    private fun buildUserAttributes(user: UserAccount, appId: String) {
        // These reads run after Intercom.boot, so a failure here fails the Completable with the
        // session already booted but its attributes not updated.
        val metadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
        val examHistory = ExamRepository.loadOrCreateHistory().blockingGet()
        val questionsMetadata = QuestionCache.fetchMetadata().blockingGet()
        val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
        val flaggedQuestionCount = metrics.count {
            it.isFlagged
        }
        val subjects = QuestionMetricsCache.getSubjects().blockingGet()
        var bestSubjectName: String = ""
        var weakestSubjectName: String = ""
        // With descending = true the first subject is taken as best and the last as weakest; with
        // one subject both names match, and with none both stay empty.
        val sortedSubjects = subjects.sortedWith(ScoreComparator(descending = true))
        if (sortedSubjects.isNotEmpty()) {
            bestSubjectName = sortedSubjects.first().name
            weakestSubjectName = sortedSubjects.last().name
        }
        val examDate = metadata.scheduledExamDate

        val builder = UserAttributes.Builder()
            .withName(user.firstName)
            .withSignedUpAt(user.createdAt)
            .withCustomAttribute("Exams Taken", examHistory.examsTaken)
            .withCustomAttribute("Questions Attempted", examHistory.questionsAnswered)
            .withDateAttribute("Exam Date_at", examDate)
            .withCustomAttribute("Exam Version", questionsMetadata.version)
            .withCustomAttribute("Premium", UpgradeRouter.premiumStatus != PremiumTier.FREE)
            .withCustomAttribute("All Free Attempted", metadata.experiencedAllFreeQuestions)
            .withCustomAttribute("Total QOTD Attempted", metadata.attemptedQotDAnswers)
            .withCustomAttribute("Progress Resets", metadata.progressResets)
            .withCustomAttribute("Best Subject", bestSubjectName)
            .withCustomAttribute("Weakest Subject", weakestSubjectName)
            .withCustomAttribute("App ID", appId)
            .withCustomAttribute("App Name", App.instance.getString(R.string.app_name))
            .withCustomAttribute("Total Flags", flaggedQuestionCount)
            .withDateAttribute("Signed Up_at", user.signedUp)
            .withDateAttribute("Purchased_at", metadata.premiumPurchaseDate)
            .withCustomAttribute("Purchased Classic", metadata.didPurchaseClassic)
            .withCustomAttribute("Purchased Ultimate", metadata.premiumPurchaseDate != null)
            .withCustomAttribute("Study Preference", metadata.studyTimePreference)
            .withCustomAttribute("Study Notifications", metadata.studyTimeFrequency != 0)
            .withCustomAttribute("QOTD Notifications", metadata.questionsOfTheDay)

        val premiumPurchaseDate = metadata.premiumPurchaseDate
        // The premium date is sent a second time under another name, only when it is present.
        if (premiumPurchaseDate != null) {
            builder.withDateAttribute("Premium Purchase Date_at", premiumPurchaseDate)
        }

        builder.withCustomAttribute("Purchased Bridge", metadata.bridgePurchaseDate != null)

        // Only classic buyers without a premium date get days left and expiry; with no expiry
        // date, days left is sent as null.
        if (metadata.classicPurchaseDate != null && metadata.premiumPurchaseDate == null) {
            val expirationDate = metadata.licenseExpirationDate
            builder.withCustomAttribute("Classic - Days Left", expirationDate?.let { DateFormats.daysBetween(it, java.util.Date()) })
                .withDateAttribute("Classic Expiration_at", expirationDate)
        }

        Intercom.client().updateUser(builder.build())
    }

    /**
     * Forwards the unread conversation count as an UnreadConversationCountEvent.
     */
    override fun onCountUpdate(count: Int) {
        EventBusRegistry.post(UnreadConversationCountEvent(count))
    }
}
