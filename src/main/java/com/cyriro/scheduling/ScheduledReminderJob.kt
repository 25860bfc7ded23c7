package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.support.ReminderScheduler
import timber.log.Timber
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ScheduledReminderJob : Job() {

    companion object {
        fun schedule(tag: String, title: String, message: String, at: Calendar, frequency: Int) {
            val data = PersistableBundleCompat().apply {
                putString("title", title)
                putString("message", message)
                putInt("frequency", frequency)
            }

            val now = Calendar.getInstance()
            // A time that is now or already past moves on a day (86,400,000 ms) at a time until it
            // is ahead. A time 1 h ago fires 23 h from now, at the same clock time tomorrow.
            var delay = at.timeInMillis - now.timeInMillis
            while (delay <= 0L) {
                Timber.d("Time is before now, adding a day")
                delay += TimeUnit.HOURS.toMillis(24)
            }

            JobRequest.Builder(tag)
                    .setExtras(data)
                    .setExact(delay)
                    .build()
                    .schedule()
        }

        fun cancel(tag: String) {
            JobManager.instance().cancelAllForTag(tag)
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        val tag = params.tag
        val title = params.extras.getString("title", null)
        val message = params.extras.getString("message", null)
        // If the tag, title or message is missing, nothing is shown and nothing is rescheduled, so
        // the chain of reminders stops.
        if (tag != null && title != null && message != null) {
            ReminderScheduler.instance
                    .showNotification(context, title, message, tag)

            val frequency = params.extras.getInt("frequency", 0)
            // Frequency 0, also the default when the extra is absent, makes this a one-off.
            if (frequency != 0) {
                val scheduledTime = Calendar.getInstance()
                // Monthly adds 30 days, not a calendar month. Any frequency other than 1 to 3
                // leaves scheduledTime at now, so schedule() falls back to a 24 h delay.
                when (frequency) {
                    1 -> // Next day
                        scheduledTime.add(Calendar.DAY_OF_YEAR, 1)
                    2 -> // Next week
                        scheduledTime.add(Calendar.DAY_OF_YEAR, 7)
                    3 -> // Next month
                        scheduledTime.add(Calendar.DAY_OF_YEAR, 30)
                }

                // Reschedule this notification for the next cycle.
                schedule(tag, title, message, scheduledTime, frequency)
            }
        }

        return Job.Result.SUCCESS
    }

}
