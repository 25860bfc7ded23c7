package com.cyriro.scheduling

import android.app.Application
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.exam.SessionManager
import com.cyriro.support.IntercomManager
import i.a.a_2

class UpdateFCMTokenJob : Job() {

    companion object {

        fun schedule() {
            JobRequest.Builder("UpdateFCMTokenJob")
                    .a()
                    .b()
                    .D()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        a_2.a("Running UpdateFCMTokenJob")

        // Any exception, including one while fetching the user, returns FAILURE without logging
        // it.
        return try {
            val user = SessionManager.getUserOrFetch().a()
            IntercomManager.instance
                    .bootIntercom(App.getInstance() as Application, user)
                    .b()
            Job.Result.SUCCESS
        } catch (e: Exception) {
            Job.Result.FAILURE
        }
    }

}
