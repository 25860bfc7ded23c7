/*
 * Starts at once, fetches the current user and boots Intercom for that user, blocking on each step
 * in turn.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.exam.SessionManager
import com.cyriro.support.IntercomManager
import timber.log.Timber

class UpdateFCMTokenJob : Job() {

    companion object {

        fun schedule() {
            JobRequest.Builder("UpdateFCMTokenJob")
                    .startNow()
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        Timber.d("Running UpdateFCMTokenJob")

        // SUCCESS is returned only after both steps complete; any exception from either returns
        // FAILURE and is not logged.
        return try {
            val user = SessionManager.getUserOrFetch().blockingGet()
            IntercomManager.instance
                    .bootIntercom(App.getInstance(), user)
                    .blockingAwait()
            Job.Result.SUCCESS
        } catch (e: Exception) {
            Job.Result.FAILURE
        }
    }

}
