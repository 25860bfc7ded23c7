/*
 * Starts at once after an exam to boot Intercom for the user and to update two flags in the user's
 * app metadata. Each reactive call is blocked on in order: load the session, fetch the user, boot
 * Intercom, then load or create the metadata. A flag is set only while it is still false and its
 * countAvailableQuestions check returns true; setting the classic flag also posts a
 * ShowBridgeEvent. Any exception is logged with Timber, and the job still returns SUCCESS.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.state.ShowBridgeEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.IntercomManager
import timber.log.Timber

class SyncAfterExamJob : Job() {

    companion object {

        fun schedule() {
            JobRequest.Builder("SyncAfterExamJob")
                    .startNow()
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Job.Params): Job.Result {
        Timber.d("Running SyncAfterExamJob")

        try {
            SessionManager.ensureLoaded().blockingAwait()
            val user = SessionManager.getUserOrFetch().blockingGet()
            IntercomManager.instance
                    .bootIntercom(App.getInstance(), user)
                    .blockingAwait()
            val metadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()

            // shouldSave lets both flag changes share one pin, and nothing is pinned when neither
            // flag changed.
            var shouldSave = false
            if (QuestionMetricsCache.countAvailableQuestions(free = true, classic = false, ultimate = false).blockingGet()
                    && !metadata.experiencedAllFreeQuestions) {
                metadata.experiencedAllFreeQuestions = true

                shouldSave = true
            }

            if (QuestionMetricsCache.countAvailableQuestions(free = true, classic = true, ultimate = false).blockingGet()
                    && !metadata.experiencedAllClassicQuestions) {
                metadata.experiencedAllClassicQuestions = true

                // The false-flag guard means the event is posted only when the classic flag
                // changes.
                EventBusRegistry.post(ShowBridgeEvent())

                shouldSave = true
            }

            if (shouldSave) {
                SessionManager.pinUserAppMetadata(metadata)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return Job.Result.SUCCESS
    }

}
