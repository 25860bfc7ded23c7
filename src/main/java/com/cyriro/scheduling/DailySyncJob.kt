package com.cyriro.scheduling

import com.evernote.android.job.DailyJob
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.R
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.extensions.isSameDay
import com.cyriro.support.IntercomManager
import com.cyriro.support.ReminderScheduler
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Runs once a day to boot Intercom for the current user and to notify the user
 * when their license expires on that day.
 */
class DailySyncJob : DailyJob() {

    companion object {
        fun schedule() {
            // Start and end are 1 h and 6 h, that is 3,600,000 and 21,600,000 ms, given to
            // DailyJob with the builder.
            val start = TimeUnit.HOURS.toMillis(1)
            val end = TimeUnit.HOURS.toMillis(6)
            DailyJob.schedule(JobRequest.Builder("DailySyncJob"), start, end)
        }

        /**
         * Any job registered under this tag counts as scheduled.
         */
        fun isScheduled(): Boolean = JobManager.instance().getAllJobRequestsForTag("DailySyncJob").isNotEmpty()
    }

    override fun onRunDailyJob(params: Job.Params): DailyJob.DailyJobResult {
        // The user is fetched first because the metadata lookup needs it. Any exception from these
        // steps is logged through Timber, and the run still returns SUCCESS.
        try {
            val user = SessionManager.getUserOrFetch().blockingGet()
            val userAppMetadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
            syncUserData(user)
            checkLicenseExpiry(userAppMetadata)
        } catch (e: Exception) {
            Timber.e(e)
        }

        return DailyJob.DailyJobResult.SUCCESS
    }

    /**
     * Boots Intercom with the current user's data.
     */
    private fun syncUserData(user: UserAccount) {
        IntercomManager.instance
                .bootIntercom(App.getInstance(), user)
                .blockingAwait()
    }

    /**
     * Notifies the user when their license expires today.
     */
    private fun checkLicenseExpiry(metadata: AppUserMetadata) {
        val now = Date()
        // With no expiry date there is nothing to check, so no notification is shown.
        val expirationDate = metadata.licenseExpirationDate ?: return
        // Compares by day, not time; an expiry on any other day shows nothing.
        if (expirationDate.isSameDay(now)) {
            ReminderScheduler.instance
                    .showNotification(
                            context,
                            context.getString(R.string.license_expired_title),
                            context.getString(R.string.license_expired_message))
        }
    }

}
