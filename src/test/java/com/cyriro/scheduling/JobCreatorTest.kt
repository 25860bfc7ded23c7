/*
 * Checks that each scheduling entry point creates jobs that JobCreator maps back to the expected
 * Job class. Each pair couples a schedule call with its class, and the loop clears the scheduler
 * before each call so only that call's requests are inspected.
 */
package com.cyriro.scheduling

import com.cyriro.exam.AppUserMetadata
import com.cyriro.support.DateFormats
import com.cyriro.support.ReminderScheduler
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class JobCreatorTest {

    @Test
    fun everyScheduledTagCreatesItsJob() {
        val app = RuntimeEnvironment.getApplication()
        JobManager.create(app)
        // Daily study time, questions of the day at 9:00 and an exam ten days ahead, so the user
        // reminder schedule has something to create.
        val reminders = AppUserMetadata().apply {
            studyTimeFrequency = 1
            questionsOfTheDay = true
            qotdTime = DateFormats.millisOf(9, 0).toInt()
            scheduledExamDate = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10))
        }
        val schedules = listOf<Pair<() -> Unit, KClass<out Job>>>(
                { DailySyncJob.schedule() } to DailySyncJob::class,
                { SyncAllJob.schedule() } to SyncAllJob::class,
                { SyncAfterExamJob.schedule() } to SyncAfterExamJob::class,
                { UpdateFCMTokenJob.schedule() } to UpdateFCMTokenJob::class,
                { TransferImagesJob.schedule("2") } to TransferImagesJob::class,
                { PromptPassFailJob.schedule(1000) } to PromptPassFailJob::class,
                { CreateAccountReminderJob.schedule() } to CreateAccountReminderJob::class,
                { ReminderScheduler.scheduleForUser(app, reminders) } to ScheduledReminderJob::class)

        for ((schedule, job) in schedules) {
            JobManager.instance().cancelAll()
            schedule()
            // Maps each request's tag to the class of job JobCreator makes for it, or null for an
            // unknown tag.
            val created = JobManager.instance().allJobRequests.map { JobCreator().create(it.tag)?.let { it::class } }
            // Set equality requires every request from one schedule call to map to that same
            // class; the simple name labels a failure.
            assertEquals(job.simpleName, setOf(job), created.toSet())
        }
    }
}
