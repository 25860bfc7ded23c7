package com.cyriro.support

import android.content.Context
import com.cyriro.App
import com.cyriro.R
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.ExamHistory
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.update.ContentUpdater
import com.parse.ParseExtended
import com.parse.ParseObject
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The app's sync and cache manager (App.cyriRo): syncs the user's progress with the server and
 * clears what the device keeps of it.
 */
class SyncManager(context: Context) {

    val appId: String = context.getString(R.string.app_id)

    /** The app id stored on the user and on its app metadata. */
    val currentAppId: String
        get() = appId

    val versionChecker: ContentUpdater
        get() = App.instance.versionChecker

    val questionStats = QuestionStats

    object QuestionStats {
        /** Puts the user's question metrics from the server over the freshly built ones. */
        fun refresh() {
            QuestionMetricsCache.syncMetrics().blockingGet()
        }
    }

    /** Emits true when every part synced. */
    fun sync(): Single<Boolean> = Single.defer {
        val synced = listOf(
                SessionManager.syncUserAppMetadata(),
                AnswerRecordRepository.syncAnswerRecords(),
                ExamRepository.syncExams(),
                ExamRepository.syncExamHistory(),
                QuestionMetricsCache.syncMetrics()
        ).map { it.blockingGet() }
        Single.just(synced.all { it })
    }

    /** Blocks while the user and its app metadata are read again from the server. */
    fun refreshMetadata() {
        SessionManager.refreshUser().blockingGet()
        SessionManager.syncUserAppMetadata().blockingGet()
    }

    fun clearCache() {
        AnswerRecordRepository.clear()
        ExamRepository.clear()
        QuestionMetricsCache.clear()
        QuestionCache.clear()
    }

    /** Unpins the exams, history and answers kept on the device; the server keeps them. */
    fun clearProgress() {
        PROGRESS_PINS.forEach { ParseObject.unpinAll(it) }
        AnswerRecordRepository.clear()
        ExamRepository.clear()
    }

    /** The signed-in user's data on the device; questions, content and app metadata stay. */
    fun deleteData(): Completable = Completable.fromAction {
        clearProgress()
        QuestionMetricsCache.unpinMetrics()
        clearCache()
    }

    /** Drops the saves still waiting to reach the server. */
    fun clearCloudUpdates(): Completable = Completable.fromAction {
        ParseSync.awaitQueued()
        ParseExtended.clearEventuallyQueue()
    }

    /**
     * Deletes the user's exams, history, answers and metrics on the server and on the device, and
     * starts the metrics and the app metadata's counters afresh.
     */
    fun clearAll(): Completable = Completable.fromAction {
        val user = SessionManager.getCurrentUser()!!
        // What is still on its way to the server is dropped first; the user's own save goes again.
        clearCloudUpdates().blockingAwait()
        SessionManager.saveUser(user)
        ParseObject.deleteAll(AnswerRecordRepository.fetchAnswerRecords().blockingGet() +
                ExamRepository.fetchExams().blockingGet() +
                ExamHistory.query(user, appId).find() +
                QuestionMetricsCache.fetchMetrics().blockingGet())
        deleteData().blockingAwait()
        QuestionMetricsCache.saveQuestions(QuestionCache.getCachedQuestions().blockingGet().values)
        SessionManager.getUserAppMetadata()?.let { SessionManager.resetMetadata(it) }
    }

    companion object {
        private val PROGRESS_PINS = listOf("Exam", "ExamHistory", "AnswerRecord", "InProgressExam", "InProgressExamQuestion")
    }
}
