/*
 * Sets up process-wide state. onCreate publishes this object in the companion and registers the
 * Parse subclasses, initializing Parse only if it is not already set up in the process. It then
 * builds the shared helpers, schedules jobs, starts analytics and bug reporting, and begins a
 * background server-time fetch. Screens pass objects through putExtra and takeExtra, and the
 * runInBackground overloads run a Completable or Single on the io scheduler, only logging how it
 * ended.
 */
package com.cyriro

import android.app.Application
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.AnswerRecord
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamHistory
import com.cyriro.exam.QuestionMetrics
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.UserAccount
import com.parse.Parse
import com.parse.ParseExtended
import com.parse.ParseObject
import com.cyriro.data.AppPreferences
import com.cyriro.support.BrandConfigHelper
import com.cyriro.support.SyncManager
import com.cyriro.support.TutorService
import com.cyriro.update.ContentUpdater
import com.cyriro.analytics.EventTracker
import com.cyriro.scheduling.DailySyncJob
import com.cyriro.scheduling.JobCreator
import com.evernote.android.job.JobManager
import com.lanvivex.instabug.InstabugSetup
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class App : Application() {

    /**
     * These five are assigned in onCreate; reading one before that throws, since they are
     * lateinit.
     */
    lateinit var prefs: AppPreferences
    lateinit var brandConfig: BrandConfigHelper
    lateinit var cyriRo: SyncManager
    lateinit var versionChecker: ContentUpdater
    lateinit var wyzantHelper: TutorService

    /**
     * Aliases that return the same objects as brandConfig and wyzantHelper.
     */
    val settings get() = brandConfig
    val wyzantRepository get() = wyzantHelper

    /**
     * Nothing in the app creates a tracker, so the launch's start call has nothing to start.
     */
    val tracker: Thread? = null

    /**
     * Entries stay until taken, so an extra that is never taken is held for the life of the
     * process.
     */
    private val extras = HashMap<String, Any?>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.plant(Timber.DebugTree())
        // Parse keeps its state for the whole process, so a second App (as in tests) reuses it.
        if (!ParseExtended.hasParseBeenInitialized()) {
            // Parse requires subclasses to be registered before Parse.initialize runs.
            listOf(Exam::class.java, ExamHistory::class.java, AnswerRecord::class.java, QuestionMetrics::class.java,
                    QuestionsMetadata::class.java, InProgressExam::class.java, InProgressExamQuestion::class.java,
                    AppUserMetadata::class.java, UserAccount::class.java).forEach { ParseObject.registerSubclass(it) }
            Parse.initialize(Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .server(getString(R.string.parse_server_url))
                    .enableLocalDataStore()
                    .build())
        }

        prefs = AppPreferences(this)
        brandConfig = BrandConfigHelper(this)
        cyriRo = SyncManager(this)
        versionChecker = ContentUpdater.create(this, getString(R.string.content_cloud_folder))
        // Reads cyriRo.appId, so it has to follow the SyncManager construction above.
        wyzantHelper = TutorService(cyriRo.appId, getString(R.string.app_name))

        // The job manager must exist, with its creator added, before DailySyncJob.schedule can
        // schedule anything.
        JobManager.create(this).addJobCreator(JobCreator())
        DailySyncJob.schedule()
        EventTracker.initialize(this, getString(R.string.ga_tracking_id))
        InstabugSetup.init(this, getString(R.string.instabug_token)).enableBugReporting()
        // Licence checks off the launch's expiry gate read the cached time and must not fetch it on the main thread.
        runInBackground(ServerTimeCache.fetchServerTime().ignoreElement(), "server time")
    }

    /**
     * Hands an object to the next screen in memory; [takeExtra] removes it.
     */
    fun putExtra(key: String, value: Any?) {
        // Putting under a key already present replaces the earlier value.
        extras[key] = value
    }

    /**
     * The cast is unchecked because of erasure, so asking for the wrong T fails where the caller
     * uses the value, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> takeExtra(key: String): T? = extras.remove(key) as T?

    fun runInBackground(completable: Completable, label: String? = null) {
        // The disposable is not kept, so the work cannot be cancelled; success and failure are
        // only logged, with a null label logged as is.
        completable.subscribeOn(Schedulers.io())
            .subscribe({ Timber.d("Done: %s", label) }, { Timber.e(it, "Failed: %s", label) })
    }

    /**
     * The Single's value is dropped; only completion or failure is logged.
     */
    fun runInBackground(single: Single<*>, label: String) = runInBackground(single.ignoreElement(), label)

    fun subscribeCompletable(completable: Completable) = runInBackground(completable)

    fun relaunch(completable: Completable) = runInBackground(completable, "Relaunch")

    companion object {
        // Renames the getter on the JVM so that it does not clash with the getInstance function
        // below.
        @get:JvmName("instance")
        lateinit var instance: App
            // Only onCreate assigns it.
            private set

        fun getInstance() = instance

        fun get() = instance
    }
}
