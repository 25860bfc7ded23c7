/*
 * Starts at once, runs a full sync and then boots Intercom for the user, but only when the network
 * is connected. Without a connection it does nothing and returns SUCCESS.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.exam.SessionManager
import com.cyriro.support.IntercomManager
import com.cyriro.support.NetworkUtils
import timber.log.Timber

class SyncAllJob : Job() {

    companion object {

        fun schedule() {
            JobRequest.Builder("SyncAllJob")
                    .startNow()
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        Timber.d("Running SyncAllJob")

        if (NetworkUtils.isConnected(context)) {
            // If the sync throws, the Intercom boot is skipped. An exception from either step
            // returns FAILURE without being logged, which is unlike the jobs that log and succeed.
            try {
                App.getInstance()
                        .cyriRo
                        .sync()
                        .blockingGet()
                val user = SessionManager.getUserOrFetch().blockingGet()
                IntercomManager.instance
                        .bootIntercom(App.getInstance(), user)
                        .blockingAwait()
            } catch (e: Exception) {
                return Job.Result.FAILURE
            }
        }

        return Job.Result.SUCCESS
    }

}
