/*
 * Robolectric tests for the settings screen, checked against the shared user metadata and the
 * scheduled jobs. The tests cover the values shown on open, the question-of-the-day and study
 * reminders with their times and frequency, the exam date and its reminders, content versions,
 * resetting progress while offline, and the links to the licences, terms, privacy policy, login
 * and profile. Each test writes metadata before open() where the screen must read it on creation,
 * and afterwards reads the same getter, so the screen's changes are visible. Dialogs are driven
 * through the latest one shown, and idle() runs main-looper work that a click posts.
 */
package com.cyriro.feature.settings

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.support.DateFormats
import com.cyriro.update.Version
import com.evernote.android.job.JobManager
import com.mikepenz.aboutlibraries.ui.LibsActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * A getter rather than a stored value, so each read sees the current session object. It fails
     * if there is none.
     */
    private val metadata get() = SessionManager.userAppMetadata!!

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Runs the tasks queued on the main looper, such as callbacks posted by a dialog button.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the expected label through the same millisOf and calendarOf helpers and the locale's
     * short time format, so the comparison does not depend on a fixed text.
     */
    private fun timeOfDay(hour: Int, minute: Int) = DateFormat.getTimeInstance(DateFormat.SHORT).format(DateFormats.calendarOf(DateFormats.millisOf(hour, minute)).time)

    private fun pickTime(hour: Int, minute: Int) {
        (AppStart.latestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun jobs(tag: String) = JobManager.instance().getAllJobRequestsForTag(tag)

    private fun confirm() = (AppStart.latestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun opensShowingTheCurrentPreferences() {
        val examDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }.time
        metadata.apply {
            scheduledExamDate = examDate
            // Frequency 3 is expected to read "Monthly".
            studyTimeFrequency = 3
            studyNotificationTime = DateFormats.millisOf(8, 15)
            questionsOfTheDay = true
            // qotdTime is stored as an Int, so the millisecond value is narrowed with toInt().
            qotdTime = DateFormats.millisOf(20, 0).toInt()
        }
        val settings = open()

        assertEquals(listOf(DateFormat.getDateInstance(DateFormat.LONG).format(examDate), "Monthly", timeOfDay(8, 15), timeOfDay(20, 0), settings.getString(R.string.account_information)),
                listOf(R.id.textScheduledExamDate, R.id.textStudyReminderFrequency, R.id.textStudyNotificationTime, R.id.textQotdNotificationFrequency, R.id.textProfileName).map { settings.text(it) })
        assertTrue(settings.findViewById<CompoundButton>(R.id.switchQotdReminder).isChecked)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.buttonQotdNotificationTime).visibility)
        val checkedToday = String.format(settings.getString(R.string.last_checked), DateFormats.dateFormat.format(Date()))
        // The version check finishes after the screen opens. The wait lasts until the label names
        // today's date.
        waitFor { settings.text(R.id.textLastVersionCheck).takeIf { it == checkedToday } }
    }

    @Test
    fun qotdReminderTurnsOnWithItsTimeAndOff() {
        metadata.questionsOfTheDay = false
        val settings = open()
        settings.tap(R.id.buttonQotdReminder)
        assertTrue(metadata.questionsOfTheDay)
        settings.tap(R.id.buttonQotdNotificationTime)
        pickTime(7, 30)

        assertEquals(DateFormats.millisOf(7, 30).toInt(), metadata.qotdTime)
        assertEquals(timeOfDay(7, 30), settings.text(R.id.textQotdNotificationFrequency))
        // Turning the reminder on with a time is expected to schedule exactly one job. Turning it
        // off removes every job with that tag.
        assertEquals(1, jobs("QOTDReminderJob").size)
        settings.tap(R.id.buttonQotdReminder)
        assertFalse(metadata.questionsOfTheDay)
        assertTrue(jobs("QOTDReminderJob").isEmpty())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.buttonQotdNotificationTime).visibility)
    }

    @Test
    fun studyReminderTakesItsTimeAndFrequency() {
        metadata.studyTimeFrequency = 0
        val settings = open()
        settings.tap(R.id.buttonStudyNotificationTime)
        pickTime(18, 45)
        assertEquals(DateFormats.millisOf(18, 45), metadata.studyNotificationTime)
        // The metadata held frequency 0, yet the scheduled job is expected to carry frequency 1.
        assertEquals(1, jobs("StudyReminderJob").single().extras.getInt("frequency", -1))

        settings.tap(R.id.buttonStudyReminderFrequency)
        // The frequency screen is started for a result. Its intent is opened separately, and its
        // result is handed back by hand.
        val request = shadowOf(settings).nextStartedActivityForResult
        val picker = AppStart.open<ReminderFrequencyActivity>(request.intent)
        // Row 2 is expected to give frequency 2, shown as "Weekly".
        rows(picker.findViewById(R.id.list))[2].performClick()
        shadowOf(settings).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        assertEquals(2, metadata.studyTimeFrequency)
        assertEquals(2, jobs("StudyReminderJob").single().extras.getInt("frequency", -1))
        assertEquals(listOf("Weekly", timeOfDay(18, 45)), listOf(R.id.textStudyReminderFrequency, R.id.textStudyNotificationTime).map { settings.text(it) })
    }

    @Test
    fun examDateIsStoredWithItsReminders() {
        val settings = open()
        settings.tap(R.id.buttonScheduledExamDate)
        idle()
        // The date picker lives in the platform fragmentManager, not the support one, under
        // "exam_date_picker".
        val picker = settings.fragmentManager.findFragmentByTag("exam_date_picker") as DatePickerDialog
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10) }
        // Calls the listener directly with the date ten days ahead. The Calendar month is
        // zero-based, just as onDateSet receives it.
        picker.onDateSetListener.onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))

        val examDate = metadata.scheduledExamDate!!
        // Without time filtering, the stored date is expected to be exactly 10 days from now.
        assertEquals(10L, DateFormats.daysBetween(examDate, Date(), shouldFilterTime = false))
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(examDate), settings.text(R.id.textScheduledExamDate))
        // Setting the exam date is expected to schedule two exam-day reminder jobs.
        assertEquals(2, jobs("ExamDayReminderJob").size)
    }

    @Test
    fun versionsFromTheStoreInstallAPatchOrConfirmAMajorSwitch() {
        val settings = open()
        val list = settings.findViewById<RecyclerView>(R.id.listVersions)
        // Waits until a row with the given title is listed, then returns it.
        fun row(title: String) = waitFor { rows(list).firstOrNull { it.findViewById<TextView>(R.id.textTitle).text == title } }

        row("Current exam outline").performClick()
        // A patch release is installed right away, and both the metadata and the cached question
        // metadata report "1.0.1".
        waitFor { metadata.currentContentVersion?.takeIf { it == "1.0.1" } }
        assertEquals("1.0.1", QuestionCache.fetchMetadata().blockingGet().version)

        row("Revised exam outline").performClick()
        // A major release asks for confirmation, then starts the content update screen with
        // version "2.0.0".
        confirm()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(RemoteContentUpdateActivity::class.java.name, next.component!!.className)
        assertEquals("2.0.0", Parcels.unwrap<Version>(next.getParcelableExtra("version")).version)
    }

    @Test
    fun resetProgressClearsMetricsCountersAndWhatIsStillOnItsWayToTheServer() {
        // Reads the server's copy of the metadata with a POST that carries _method GET. optInt
        // returns 0 when the field is absent.
        fun seenOnServer() = ParseStandIn.rest("POST", "parse/classes/TEUserAppMetadata/" + metadata.objectId, JSONObject(mapOf("_method" to "GET"))).optInt("questionsSeen")
        metadata.questionsSeen = 7
        SessionManager.pinUserAppMetadata(metadata)
        // The server must hold 7 before going offline, so the later return to 0 can only come from
        // the reset.
        ParseStandIn.eventually { seenOnServer().takeIf { it == 7 } }
        // Parse hears the connection drop, so the exam's saves wait in its queue; the reset's own calls still go through.
        fun connectionLost(lost: Boolean) = App.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost)).also { idle() }
        connectionLost(true)
        QuestionMetricsCache.saveMetric(QuestionMetricsCache.getQuestionMetrics().blockingGet().values.first().apply { experienceCount = 3 })
        val exam = ExamRepository.createExam(ExamConfig().apply { questionCount = 3 }, PremiumTier.ULTIMATE).blockingGet()
        // This metrics change and graded exam are made while offline, so their saves are still
        // pending when the reset runs.
        ExamRepository.gradeExam(exam.exam, exam.questions, PremiumTier.ULTIMATE).blockingGet()
        val settings = open()
        settings.tap(R.id.buttonResetProgress)
        confirm()

        // The reset brings local questionsSeen to 0 and every question's experienceCount to 0.
        waitFor { SessionManager.userAppMetadata?.takeIf { it.questionsSeen == 0 } }
        assertTrue(QuestionMetricsCache.getQuestionMetrics().blockingGet().values.all { it.experienceCount == 0 })
        connectionLost(false)
        // Queued saves reach the server in order, the reset app metadata's last.
        waitFor { seenOnServer().takeIf { it == 0 } }
        // Once back online, the server is expected to hold no exams and no answer records, even
        // though the exam was graded before the reset.
        assertEquals(listOf(0, 0), listOf(ExamRepository.fetchExams().blockingGet().size, AnswerRecordRepository.fetchAnswerRecords().blockingGet().size))
    }

    @Test
    fun toolbarOpensTheOpenSourceLicences() {
        val settings = open()
        settings.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_open_source_licenses, 0)
        // The licences action is expected to open the library's LibsActivity.
        assertEquals(LibsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun termsAndPrivacyOpenTheirPages() {
        val settings = open()
        // Each tap is followed straight away by reading the started intent's URI, so the two URLs
        // stay in button order.
        val urls = listOf(R.id.buttonTermsOfService, R.id.buttonPrivacyPolicy).map { settings.tap(it); shadowOf(settings).nextStartedActivity.data.toString() }
        assertEquals(listOf(settings.getString(R.string.tos_url), settings.getString(R.string.privacy_policy_url)), urls)
    }

    @Test
    fun anonymousUserCreatesAnAccountOrOpensTheProfile() {
        val settings = open()
        // An anonymous user sees "create account". Tapping it opens login with mode 1.
        assertEquals(settings.getString(R.string.create_account), settings.text(R.id.buttonLogoutCreateAccount))
        settings.tap(R.id.buttonLogoutCreateAccount)
        val login = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(1, login.getIntExtra("mode", -1))

        settings.tap(R.id.accountCard)
        val profile = shadowOf(settings).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, profile.intent.component!!.className)
        // The account card opens the profile for a result with request code 2.
        assertEquals(2, profile.requestCode)
    }
}
