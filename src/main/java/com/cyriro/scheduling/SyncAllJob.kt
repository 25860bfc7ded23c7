package com.cyriro.scheduling

import android.app.Application
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.exam.SessionManager
import com.cyriro.support.IntercomManager
import com.cyriro.support.NetworkUtils
import i.a.a_2

class SyncAllJob : Job() {

    companion object {

        fun schedule() {
            JobRequest.Builder("SyncAllJob")
                    .a()
                    .b()
                    .D()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        a_2.a("Running SyncAllJob")

        // With no connection, all work is skipped and the job still returns SUCCESS.
        if (NetworkUtils.isConnected(context)) {
            try {
                App.getInstance()
                        .cyriRo
                        .sync()
                        .b()
                // Intercom is booted only after sync returns, so a sync failure skips it.
                val user = SessionManager.getUserOrFetch().a()
                IntercomManager.instance
                        .bootIntercom(App.getInstance() as Application, user)
                        .b()
            } catch (e: Exception) {
                // Any exception returns FAILURE without logging it.
                return Job.Result.FAILURE
            }
        }

        return Job.Result.SUCCESS
    }

}
