/*
 * Schedules a one-off job that runs days (default 3) to days plus one from now; when it runs, it
 * only sets the create-account reminder flag in the app preferences.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.cyriro.App
import java.util.concurrent.TimeUnit

class CreateAccountReminderJob : Job() {

    companion object {
        fun schedule(days: Int = 3) {
            // With the default of 3, the window opens at 259,200,000 ms and closes one day later,
            // at 345,600,000 ms.
            val delay = TimeUnit.DAYS.toMillis(days.toLong())
            val window = delay + TimeUnit.DAYS.toMillis(1L)
            JobRequest.Builder("CreateAccountReminderJob")
                    .setExecutionWindow(delay, window)
                    .build()
                    .schedule()
        }

        /**
         * schedule never cancels earlier requests, so this is the only call here that clears them.
         */
        fun cancelAll() {
            JobManager.instance().cancelAllForTag("CreateAccountReminderJob")
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        App.getInstance()
                .prefs
                .setCreateAccountReminderDue(true)
        return Job.Result.SUCCESS
    }

}
