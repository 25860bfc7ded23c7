/*
 * Schedules one pass/fail prompt. When it runs, the job marks the prompt as due in the preferences
 * and shows a notification tagged with the same tag.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.R
import com.cyriro.support.ReminderScheduler
import java.util.concurrent.TimeUnit

class PromptPassFailJob : Job() {

    companion object {
        fun schedule(promptTime: Long) {
            // promptTime is a delay from now, not a clock time; the job may run from promptTime up
            // to promptTime plus 21,600,000 ms (6 h).
            val window = promptTime + TimeUnit.HOURS.toMillis(6)
            // Earlier requests are cancelled first, so only the latest prompt stays pending.
            cancelJob()
            JobRequest.Builder("PromptPassFailJob")
                    .setExecutionWindow(promptTime, window)
                    .build()
                    .schedule()
        }

        private fun cancelJob() {
            JobManager.instance().cancelAllForTag("PromptPassFailJob")
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        App.getInstance()
                .prefs
                .setPassFailPromptDue(true)

        ReminderScheduler.instance
                .showNotification(
                        context = context,
                        title = context.getString(R.string.pass_exam_title),
                        message = context.getString(R.string.pass_exam_message),
                        tag = "PromptPassFailJob")

        return Job.Result.SUCCESS
    }

}
