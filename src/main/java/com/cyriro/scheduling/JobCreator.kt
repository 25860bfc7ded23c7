/*
 * Builds a new job instance for each tag the job library hands over; the tags must match the
 * strings the jobs pass to JobRequest.Builder.
 */
package com.cyriro.scheduling

import com.evernote.android.job.Job

class JobCreator : com.evernote.android.job.JobCreator {

    override fun create(tag: String): Job? {
        // Four reminder tags share ScheduledReminderJob, and any unknown tag yields null.
        return when (tag) {
            "QOTDReminderJob" -> ScheduledReminderJob()
            "ExamDayReminderJob" -> ScheduledReminderJob()
            "StudyReminderJob" -> ScheduledReminderJob()
            "InactivityReminderJob" -> ScheduledReminderJob()
            "CreateAccountReminderJob" -> CreateAccountReminderJob()
            "SyncAfterExamJob" -> SyncAfterExamJob()
            "SyncAllJob" -> SyncAllJob()
            "TransferImagesJob" -> TransferImagesJob()
            "PromptPassFailJob" -> PromptPassFailJob()
            "UpdateFCMTokenJob" -> UpdateFCMTokenJob()
            "DailySyncJob" -> DailySyncJob()
            else -> null
        }
    }

}
