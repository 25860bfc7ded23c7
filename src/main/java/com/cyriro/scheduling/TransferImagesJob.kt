package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.App
import i.a.a_2

class TransferImagesJob : Job() {

    companion object {
        fun schedule(version: String) {
            JobRequest.Builder("TransferImagesJob")
                    .setExtras(PersistableBundleCompat().apply {
                        putString("version", version)
                    })
                    .a()
                    .b()
                    .D()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        // Without a version extra the job does nothing and still returns SUCCESS.
        params.d().getString("version", null)?.let {
            a_2.a("Starting transfer of images for version: $it")

            val error = App.getInstance().versionChecker.transferImages(it).c()
            // A non-null value from c() is only logged. The job returns SUCCESS either way.
            if (error != null) {
                a_2.a(error)
            }
        }

        return Job.Result.SUCCESS
    }


}
