/*
 * Starts at once to download the images for a version string that reaches the job through the
 * request extras. Download errors are logged, and the result is always SUCCESS.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.App
import timber.log.Timber

class TransferImagesJob : Job() {

    companion object {
        fun schedule(version: String) {
            JobRequest.Builder("TransferImagesJob")
                    .setExtras(PersistableBundleCompat().apply {
                        // The key must match the one read in onRunJob; a request without it makes
                        // the job skip the download.
                        putString("version", version)
                    })
                    .startNow()
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        // A missing version skips the download entirely, and the job still returns SUCCESS.
        params.extras.getString("version", null)?.let {
            Timber.d("Starting transfer of images for version: $it")

            val error = App.getInstance().versionChecker.downloadImages(it).blockingGet()
            // A non-null error from downloadImages is only logged. The job returns SUCCESS either way.
            if (error != null) {
                Timber.e(error)
            }
        }

        return Job.Result.SUCCESS
    }


}
