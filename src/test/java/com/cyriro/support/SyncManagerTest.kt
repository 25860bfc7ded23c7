/*
 * Checks that SyncManager.clearAll wipes a user's progress both on the server and on the device.
 * It first creates a user, an exam and one answer record, syncs them, and confirms the record is
 * stored locally. All blocking Room and Parse work runs through offMain.
 */
package com.cyriro.support

import com.cyriro.App
import com.cyriro.ParseStandIn.grantNetwork
import com.cyriro.exam.AnswerRecord
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {

    /**
     * Runs the block on a new single-thread executor and blocks until it finishes; an exception
     * inside comes back wrapped by get().
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun studyFreeWipeDeletesTheUsersProgressOnTheServerAndTheDevice() {
        // Saving through Parse needs the network granted first.
        grantNetwork()
        val syncManager = App.instance.cyriRo
        offMain {
            val user = SessionManager.getUserOrFetch().blockingGet()
            SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
            QuestionCache.loadAndSaveMetadata(App.instance).blockingGet()
            val exam = Exam().apply { setUser(user); setExamType(syncManager.appId); setExamDate(Date()) }
            exam.save()
            // One answer record tied to the exam, so there is exactly one to find after syncing.
            AnswerRecord.create(user, syncManager.appId).apply { setExam(exam); setQuestionSerial("HS-001") }.save()
            // Syncing sends the exam and record to the server and keeps them in local storage.
            syncManager.sync().blockingGet()
        }
        assertEquals(1, offMain { AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().size })

        offMain { syncManager.clearAll().blockingAwait() }

        offMain {
            // The sum must be 0, so neither exams nor answer records remain on the server.
            assertEquals(0, ExamRepository.fetchExams().blockingGet().size + AnswerRecordRepository.fetchAnswerRecords().blockingGet().size)
            // The same holds for the cached exams and the local answer records.
            assertEquals(0, ExamRepository.loadCachedExams().blockingGet().size + AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().size)
            // Question metrics are reset as well, so no question still counts as answered.
            assertTrue(QuestionMetricsCache.getQuestionMetrics().blockingGet().values.none { it.isAnswered })
        }
    }
}
