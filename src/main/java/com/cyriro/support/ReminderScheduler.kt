/*
 * Schedules the app's reminder jobs from the user's settings and shows reminder notifications.
 * Each scheduling method first cancels the job under its tag, then schedules it again through the
 * private schedule helper. That helper turns string resources into text and passes them to
 * ScheduledReminderJob. Times of day go through nextTimeOfDay, so a job always starts at a future
 * moment.
 */
package com.cyriro.support

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.cyriro.App
import com.cyriro.R
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.scheduling.ScheduledReminderJob
import java.util.Calendar
import java.util.Date

/**
 * Schedules the reminder jobs (ScheduledReminderJob under the tags JobCreator maps) from the
 * user's settings, and shows the notifications.
 */
object ReminderScheduler {

    private const val QOTD_TAG = "QOTDReminderJob"
    private const val EXAM_DAY_TAG = "ExamDayReminderJob"
    private const val STUDY_TAG = "StudyReminderJob"
    private const val INACTIVITY_TAG = "InactivityReminderJob"
    private const val CHANNEL_ID = "reminders"
    /**
     * Launching on Monday at 09:00 sets the inactivity reminder for Thursday at 09:00.
     */
    private const val INACTIVITY_DAYS = 3

    val instance get() = this

    /**
     * At launch: the reminders the user's settings ask for, and the inactivity reminder, which
     * each launch pushes back.
     */
    fun scheduleForUser(context: Context, metadata: AppUserMetadata) {
        scheduleStudyReminder(metadata)
        rescheduleQotd(metadata)
        val examDate = metadata.scheduledExamDate
        // A missing or past exam date schedules no exam reminders and cancels none already set.
        if (examDate != null && examDate.after(Date())) {
            scheduleExamDayReminder(context, examDate)
            scheduleExamAlert(examDate)
        }
        val inactive = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, INACTIVITY_DAYS) }
        // Cancelling first keeps a single inactivity job, however often the app launches.
        ScheduledReminderJob.cancel(INACTIVITY_TAG)
        schedule(context, INACTIVITY_TAG, R.string.reminder_inactivity_title, R.string.reminder_inactivity_message, inactive)
    }

    /**
     * The study reminder at the chosen time of day, repeating at the chosen frequency; none for
     * frequency 0.
     */
    fun scheduleStudyReminder(metadata: AppUserMetadata) {
        // The cancel runs before the frequency check, so setting frequency 0 removes an earlier
        // study reminder.
        ScheduledReminderJob.cancel(STUDY_TAG)
        if (metadata.studyTimeFrequency != 0) {
            schedule(App.instance, STUDY_TAG, R.string.reminder_study_title, R.string.reminder_study_message,
                    nextTimeOfDay(metadata.studyNotificationTime), metadata.studyTimeFrequency)
        }
    }

    fun setQotdEnabled(metadata: AppUserMetadata, enabled: Boolean) {
        // The flag is set and pinned before rescheduling, because rescheduleQotd reads it from the
        // metadata.
        metadata.questionsOfTheDay = enabled
        SessionManager.pinUserAppMetadata(metadata)
        rescheduleQotd(metadata)
    }

    /**
     * The daily question-of-the-day reminder, when it is on and has a time.
     */
    fun rescheduleQotd(metadata: AppUserMetadata) {
        ScheduledReminderJob.cancel(QOTD_TAG)
        val qotdTime = metadata.qotdTime
        if (metadata.questionsOfTheDay && qotdTime != null) {
            // A frequency of 1 makes this reminder repeat.
            schedule(App.instance, QOTD_TAG, R.string.reminder_qotd_title, R.string.reminder_qotd_message,
                    nextTimeOfDay(qotdTime.toLong()), 1)
        }
    }

    /**
     * Replaces both exam reminders, so scheduleExamAlert follows it.
     */
    fun scheduleExamDayReminder(context: Context, examDate: Date) {
        ScheduledReminderJob.cancel(EXAM_DAY_TAG)
        // The reminder fires at the exam date's own time of day.
        val at = Calendar.getInstance().apply { time = examDate }
        schedule(context, EXAM_DAY_TAG, R.string.reminder_exam_day_title, R.string.reminder_exam_day_message, at)
    }

    /**
     * The day before the exam, if that is still ahead.
     */
    fun scheduleExamAlert(examDate: Date) {
        // For an exam on Friday at 09:00, this gives Thursday at 09:00. If that time has already
        // passed, nothing is scheduled.
        val at = Calendar.getInstance().apply {
            time = examDate
            add(Calendar.DAY_OF_YEAR, -1)
        }
        if (at.after(Calendar.getInstance())) {
            schedule(App.instance, EXAM_DAY_TAG, R.string.reminder_exam_alert_title, R.string.reminder_exam_alert_message, at)
        }
    }

    fun showNotification(context: Context, title: String, message: String, tag: String? = null) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android O onward. Creating the channel again with the
        // same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_white)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
        // Every reminder uses id 0, so a notification replaces the earlier one with the same tag.
        manager.notify(tag, 0, notification)
    }

    /**
     * Calls that pass no frequency, the exam and inactivity reminders, send 0.
     */
    private fun schedule(context: Context, tag: String, title: Int, message: Int, at: Calendar, frequency: Int = 0) {
        ScheduledReminderJob.schedule(tag, context.getString(title), context.getString(message), at, frequency)
    }

    /**
     * The next time the clock shows this time of day (milliseconds since midnight).
     */
    private fun nextTimeOfDay(millisOfDay: Long) = DateFormats.calendarOf(millisOfDay).apply {
        // At 20:00, a time of 08:00 gives tomorrow at 08:00. At 07:00 it gives today at 08:00. A
        // time equal to now also moves to tomorrow.
        if (!after(Calendar.getInstance())) {
            add(Calendar.DAY_OF_YEAR, 1)
        }
    }
}
