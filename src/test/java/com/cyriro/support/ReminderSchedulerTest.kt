/*
 * Checks when reminder jobs are scheduled relative to the current time of day, and that switching
 * questions of the day off removes the job.
 */
package com.cyriro.support

import com.cyriro.exam.AppUserMetadata
import com.cyriro.scheduling.ScheduledReminderJob
import com.evernote.android.job.JobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {

    @Test
    fun qotdReminderIsScheduledForItsNextTimeOfDay() {
        // JobManager.instance() only works once create has been called.
        JobManager.create(RuntimeEnvironment.getApplication())
        val inTwoHours = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }
        val metadata = AppUserMetadata().apply {
            questionsOfTheDay = true
            // The reminder time is stored as milliseconds since midnight, built from hour and
            // minute only.
            qotdTime = DateFormats.millisOf(inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE)).toInt()
        }

        ReminderScheduler.rescheduleQotd(metadata)

        val request = JobManager.instance().getAllJobRequestsForTag("QOTDReminderJob").single()
        // Seconds are dropped from the time of day, so the delay is up to a minute short of 2 h.
        val delay = request.startMs
        // The 5000 ms slack allows for time spent between building the calendar and scheduling.
        assertTrue("$delay", delay > TimeUnit.HOURS.toMillis(2) - TimeUnit.MINUTES.toMillis(1) - 5000 && delay <= TimeUnit.HOURS.toMillis(2))
        // A question-of-the-day reminder repeats with frequency 1.
        assertEquals(1, request.extras.getInt("frequency", 0))

        metadata.questionsOfTheDay = false
        // With questionsOfTheDay off, rescheduling leaves no request for the tag.
        ReminderScheduler.rescheduleQotd(metadata)
        assertTrue(JobManager.instance().getAllJobRequestsForTag("QOTDReminderJob").isEmpty())
    }

    @Test
    fun aReminderTimeAlreadyPastTodayFiresAtThatTimeTomorrow() {
        JobManager.create(RuntimeEnvironment.getApplication())
        val anHourAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1) }

        ScheduledReminderJob.schedule("StudyReminderJob", "Study", "Time to study", anHourAgo, 1)

        val delay = JobManager.instance().getAllJobRequestsForTag("StudyReminderJob").single().startMs
        // A time one hour past today is pushed to tomorrow: 24 h − 1 h = 23 h, minus up to 5 s
        // spent before scheduling.
        assertTrue("$delay", delay > TimeUnit.HOURS.toMillis(23) - 5000 && delay <= TimeUnit.HOURS.toMillis(23))
    }
}
