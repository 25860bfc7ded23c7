/*
 * Builds and shows the app's dialogs: a loading dialog, a version chooser, and date and time
 * pickers for the exam date and the qotdTime. The two exam pickers write the chosen value into the
 * AppUserMetadata they are given, persist it with SessionManager.pinUserAppMetadata, reschedule
 * reminders through ReminderScheduler and hand the same object to the caller's optional block. The
 * loading and version dialogs are returned so the caller can dismiss them later.
 */
package com.cyriro.ui

import android.app.FragmentManager
import android.app.TimePickerDialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.feature.version.VersionAdapter
import com.cyriro.loading.LoadingDialog
import com.cyriro.sort.VersionComparator
import com.cyriro.support.DateFormats
import com.cyriro.support.ReminderScheduler
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import com.cyriro.update.VersionUpdater
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object Dialogs {
    /**
     * The dialog is already showing when returned; the caller must dismiss it. The message
     * defaults to R.string.loading.
     */
    fun showProgress(context: Context, message: String = context.getString(R.string.loading),
                     cancelable: Boolean = true): LoadingDialog {
        return LoadingDialog.Builder(context).setMessage(message).setCancelable(cancelable).build().apply { show() }
    }

    fun showVersionPicker(context: Context, manifest: VersionManifest, block: (Version) -> Unit): MaterialDialog {
        // Duplicates are removed before sorting, so each version appears once, in
        // VersionComparator order.
        val versions = VersionUpdater.dedupeVersions(manifest.versions).sortedWith(VersionComparator()).toList()
        var dialog: MaterialDialog? = null
        // The click lambda reads dialog, which is assigned only after the builder shows it; a tap
        // closes the dialog and then passes the chosen Version to block.
        val adapter = VersionAdapter { version ->
            dialog?.dismiss()
            block(version)
        }

        adapter.setVersions(versions)

        // Not cancelable, so the user can only leave by picking a version unless the caller
        // dismisses the returned dialog.
        dialog = MaterialDialog.Builder(context)
                .title("Which version of the exam do you plan to take?")
                .content("Your exam version can be changed at a later date in the app settings.")
                .cancelable(false)
                .theme(Theme.LIGHT)
                .adapter(adapter, LinearLayoutManager(context))
                .show()

        return dialog
    }

    fun showDatePicker(fragmentManager: FragmentManager, startTime: Calendar, callback: (Int, Int, Int) -> Unit) {
        // Year, month and day from the picker are passed to callback unchanged.
        DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, month, day -> callback(year, month, day) }, startTime)
                .show(fragmentManager, "date")
    }

    fun showExamDatePicker(context: Context, fragmentManager: FragmentManager, userAppMetadata: AppUserMetadata, block: ((AppUserMetadata) -> Unit)?) {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH)
        val scheduledExamDate = userAppMetadata.scheduledExamDate
        val day = if (scheduledExamDate != null) {
            // Today's day of month is shifted by the day count DateFormats.daysBetween reports
            // between the saved exam date and now; the sum is not clamped to the month's length.
            now.get(Calendar.DAY_OF_MONTH) + DateFormats.daysBetween(scheduledExamDate, Date(), shouldFilterTime = false).toInt()
        } else {
            now.get(Calendar.DAY_OF_MONTH)
        }
        val datePickerDialog = DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, y, m, d ->
            val calendar = Calendar.getInstance()
            // The picked day is combined with the current hour and minute, e.g. picking a date at
            // 14:05 gives that date at 14:05.
            val examDate = GregorianCalendar(y, m, d, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))

            // When DateFormats.isBefore(now, examDate) holds, the exam time moves one hour later,
            // e.g. 14:05 becomes 15:05.
            if (DateFormats.isBefore(calendar, examDate)) {
                examDate.add(Calendar.HOUR_OF_DAY, 1)
            }

            val date = Date(examDate.timeInMillis)
            userAppMetadata.scheduledExamDate = date

            // The block sees the new date before it is persisted and before reminders are
            // scheduled.
            block?.invoke(userAppMetadata)

            SessionManager.pinUserAppMetadata(userAppMetadata)

            ReminderScheduler.instance.scheduleExamDayReminder(context, date)

            ReminderScheduler.instance.scheduleExamAlert(date)

            EventTracker.logSetExamDate()
        }, year, month, day)
        // Dates before today cannot be picked.
        datePickerDialog.setMinDate(Calendar.getInstance())

        datePickerDialog.show(fragmentManager, "exam_date_picker")
    }

    fun showExamTimePicker(context: Context, userAppMetadata: AppUserMetadata, block: ((AppUserMetadata) -> Unit)?) {
        val qotdTime = userAppMetadata.qotdTime
        // With no saved qotdTime the picker opens at the current time.
        val calendar = if (qotdTime != null) DateFormats.calendarOf(qotdTime.toLong()) else Calendar.getInstance()
        showTimePicker(context, calendar) { hourOfDay, minute ->
            userAppMetadata.qotdTime = DateFormats.millisOf(hourOfDay, minute).toInt()

            SessionManager.pinUserAppMetadata(userAppMetadata)
            ReminderScheduler.instance.rescheduleQotd(userAppMetadata)
            block?.invoke(userAppMetadata)
        }
    }

    private fun showTimePicker(context: Context, calendar: Calendar, callback: (hourOfDay: Int, minute: Int) -> Unit) {
        // The false argument opens a 12-hour clock with AM/PM.
        TimePickerDialog(context, { _, hourOfDay, minute -> callback(hourOfDay, minute) }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
                .show()
    }
}
