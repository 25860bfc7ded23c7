/*
 * Presses each button of DebugActivity after a fresh first launch and checks its effect: on the
 * screen's text, the local caches and repositories, scheduled jobs, toasts, snackbars, logs and
 * the user metadata held on the server. The helpers open the screen through AppStart, pick rows
 * from the showing MaterialDialog by title, read the snackbar and fetch the server's copy of the
 * metadata with ParseStandIn.rest. Most checks poll with waitFor rather than asserting at once,
 * because the effects are expected to arrive after the tap returns.
 */
package com.cyriro.debug

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn
import com.cyriro.R
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.profile.PremiumPathDialogFragment
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeBridgeActivity
import com.cyriro.support.DateFormats
import com.evernote.android.job.JobManager
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.Executors
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog as MaterialDatePicker

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    /**
     * Every test starts from a fresh install that has been through one launch, so a current user
     * and user metadata already exist when the debug screen opens.
     */
    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    private fun open(): DebugActivity = AppStart.open(Intent(App.instance, DebugActivity::class.java))

    private fun DebugActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Null while no snackbar text view exists, which lets waitFor keep polling until one is shown.
     */
    private fun snackbar(activity: DebugActivity) = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /**
     * Runs the block on a new single-thread executor and blocks for its result, for calls that
     * must leave the test's main thread.
     */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Matching the title as well as isShowing keeps a dialog from the previous step from being
     * taken for the next one; the row at index is then clicked.
     */
    private fun pick(title: String, index: Int) {
        val dialog = waitFor { (AppStart.latestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.titleView.text.toString() == title } }
        AppStart.rows(dialog.recyclerView!!)[index].performClick()
    }

    /**
     * Reads the server's TEUserAppMetadata for the current user through a POST whose body carries
     * _method GET, signed with the current session token. Any failure, including a null metadata
     * from the !!, becomes null so callers can retry in waitFor.
     */
    private fun serverMetadata(): JSONObject? = runCatching { ParseStandIn.rest("POST", "parse/classes/TEUserAppMetadata/" + SessionManager.userAppMetadata!!.objectId,
            JSONObject(mapOf("_method" to "GET")), ParseUser.getCurrentUser().sessionToken) }.getOrNull()

    @Test
    fun opensOnItsIntentAndShowsTheCounts() {
        val debug = open()
        // The counts text is filled in after the screen opens, so the test waits until it is
        // non-empty.
        val text = waitFor { debug.findViewById<TextView>(R.id.textStuff).text.toString().takeIf { it.isNotEmpty() } }
        val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().size
        assertTrue(text, text.contains("User ID: ${SessionManager.currentUser!!.objectId}\n"))
        // The local metrics count must match the cache; the value after the remote label isn't
        // checked.
        assertTrue(text, text.contains("Metrics: $metrics\nRemote Metrics: "))
        // A fresh install has no exams and no QOTD answer records yet.
        assertTrue(text, text.contains("Exams: 0\n") && text.contains("QOTD answer records: 0\n"))
    }

    @Test
    fun remoteContentVersionIsSetOnTheServer() {
        open().tap(R.id.buttonDoSomething)
        // Polls the server until its metadata carries the version the button sets.
        waitFor { serverMetadata()?.optString("currentContentVersion").takeIf { it == "100.0.0" } }
    }

    /** Takes the debug screen's fake exam and waits until it is graded and its sync scheduled. */
    private fun DebugActivity.takeExam() {
        // Cancelling first means the non-empty check below can only be met by a sync job that this
        // tap schedules.
        JobManager.instance().cancelAllForTag("SyncAfterExamJob")
        tap(R.id.buttonTakeExam)
        waitFor { JobManager.instance().getAllJobRequestsForTag("SyncAfterExamJob").takeIf { it.isNotEmpty() } }
    }

    @Test
    fun fakeExamIsGradedAndScheduledForSync() {
        open().takeExam()
        // The fresh install held no exams, so the one cached exam is the fake just graded.
        assertEquals(1, ExamRepository.loadCachedExams().blockingGet().size)
    }

    @Test
    fun examWithPicturesHoldsOnlyImageQuestions() {
        val debug = open()
        debug.tap(R.id.buttonTakeExamWithPictures)
        // The started exam's questions are read back below through App.instance.takeExtra under
        // the key exam_questions.
        assertEquals(ExamActivity::class.java.name, waitFor { shadowOf(debug).nextStartedActivity }.component!!.className)
        // Serials of every cached question with an image; each question asked must be one of them.
        val withImages = offMain { QuestionCache.getCachedQuestions().blockingGet().values.filter { it.questionImage != null }.map { it.serial } }
        val asked = App.instance.takeExtra<List<InProgressExamQuestion>>("exam_questions")!!.map { it.questionId }
        assertTrue(asked.isNotEmpty())
        assertTrue(withImages.containsAll(asked))
    }

    @Test
    fun metricsAreLogged() {
        open().tap(R.id.buttonLogMetrics)
        // The toast is awaited before the log is searched; metric HS-001 is expected at experience
        // 0 on a fresh install.
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Check logcat for metrics" } }
        assertTrue(ShadowLog.getLogs().any { it.msg == "Metric HS-001, experience: 0" })
    }

    @Test
    fun backgroundUpdateCheckLogsTheVersionsFound() {
        val debug = open()
        debug.tap(R.id.buttonCheckForUpdateInBackground)
        // The snackbar appears right after the tap, while the log line comes later and must list
        // both versions, 1.0.1 and 2.0.0.
        assertEquals("Checking for content in background. Watch LogCat for more", waitFor { snackbar(debug) })
        waitFor { ShadowLog.getLogs().firstOrNull { it.msg == "Content versions found: [1.0.1, 2.0.0]" } }
    }

    @Test
    fun syncIsTimed() {
        open().tap(R.id.buttonSync)
        // Only the shape of the message is checked, because the duration changes from run to run.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() }.matches(Regex("Sync took \\d+ms")))
    }

    @Test
    fun versionIsAppliedAsMinorMajorOrSwitch() {
        val debug = open()
        // Round i picks a row in Versions and then option i in Choose. Round 0 takes row 0 (1.0.1)
        // as a minor update, round 1 takes row 1 (2.0.0) as a major update, and round 2 goes back
        // to row 0 (1.0.1) as a switch.
        listOf(Triple(0, "1.0.1", "Minor update to version 1.0.1"), Triple(1, "2.0.0", "Major update to version 2.0.0"),
                Triple(0, "1.0.1", "Switched to version 1.0.1")).forEachIndexed { option, (index, version, done) ->
            val toasts = ShadowToast.shownToastCount()
            debug.tap(R.id.buttonShowAllVersions)
            pick("Versions", index)
            pick("Choose", option)
            // waitFor gets 60 here instead of its default limit; the current version must then
            // equal the one picked.
            assertEquals(done, waitFor(60) { ShadowToast.getTextOfLatestToast().takeIf { ShadowToast.shownToastCount() == toasts + 2 } })
            assertEquals(version, SessionManager.userAppMetadata!!.currentContentVersion)
        }
    }

    @Test
    fun qotdAnswerIsCreatedForTheChosenDay() {
        // QOTD dates held by the metrics; a larger count after the pick shows that a new one was
        // added.
        fun dated() = QuestionMetricsCache.getQuestionMetrics().blockingGet().values.mapNotNull { it.qotdDate }
        val before = dated().size
        open().tap(R.id.buttonAddQotd)
        // Three days back, so the new QOTD date can't be confused with today's.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
        // The tap shows a platform DatePickerDialog at once. Setting its date and pressing the
        // positive button does what a user's pick would do.
        val picker = AppStart.latestDialog() as DatePickerDialog
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { dated().takeIf { it.size > before } }.any { DateFormats.isSameDay(it, day.time) })
        // The fresh install had no QOTD records, so exactly one must appear.
        assertEquals(1, waitFor { AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().count { it.isQotDAnswer }.takeIf { it > 0 } })
    }

    @Test
    fun memoryCacheAndUserAreCleared() {
        val debug = open()
        debug.takeExam()
        // Records stored by the first fake exam; a second one is expected to add the same number
        // again.
        val answered = AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().size
        debug.tap(R.id.buttonClearMemoryCache)
        // Logs are cleared after the tap, so the check below sees only what the next load writes.
        // The question cache must read from the DB again, which shows its memory was emptied.
        ShadowLog.clear()
        offMain { QuestionCache.getCachedQuestions().blockingGet() }
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Question from DB") })

        // An exam graded after the clear adds to the answers stored before it.
        debug.takeExam()
        assertEquals(2 * answered, AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().size)
        debug.tap(R.id.buttonClearUser)
        // Both the current user and its metadata must be null: the elvis passes the metadata to
        // the check only when the user is already null.
        assertNull(SessionManager.currentUser ?: SessionManager.userAppMetadata)
    }

    @Test
    fun bridgeIsShownOverTheDashboard() {
        // A dashboard is built first so the bridge can be asserted as started from it, not from
        // the debug screen.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Drops whatever the dashboard started while being set up, so its next started activity
        // can only be the bridge.
        shadowOf(dashboard).clearNextStartedActivities()
        open().tap(R.id.buttonShowBridge)
        assertEquals(UpgradeBridgeActivity::class.java.name, waitFor { shadowOf(dashboard).nextStartedActivity }.component!!.className)
    }

    @Test
    fun chosenPlanSheetIsPreviewed() {
        val debug = open()
        debug.tap(R.id.buttonPremiumPath)
        // Row 1 is expected to be the classic plan, whose level reaches the sheet as its type
        // argument.
        pick("Choose path to display", 1)
        val sheet = waitFor { debug.supportFragmentManager.findFragmentByTag("path") as? PremiumPathDialogFragment }
        assertEquals(PremiumPlan.classicPlan.level, sheet.arguments!!.getInt("type"))
    }

    @Test
    fun licenceExpiryIsSetAndTheExpiryGateHonoursIt() {
        val debug = open()
        debug.tap(R.id.buttonLicenseExpiration)
        // The picker is shown through the framework fragment manager, so pending transactions must
        // run before it can be found by tag.
        debug.fragmentManager.executePendingTransactions()
        val picker = debug.fragmentManager.findFragmentByTag("date") as MaterialDatePicker
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        // Calls the picker's listener directly with yesterday's date, as a user's pick would.
        picker.onDateSetListener.onDateSet(picker, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        assertTrue(waitFor { snackbar(debug) }.endsWith("Relaunch the app for things to take effect"))
        // Waits until the server's metadata holds a licenseExpirationDate before relaunching.
        waitFor { serverMetadata()?.optJSONObject("licenseExpirationDate") }

        AppStart.coldStart()
        // A relaunch after the expiry date must end on the expired-access dialog.
        assertEquals("dialog \"Your access has expired!\"", AppStart.launch().screen)
    }

    @Test
    fun onboardingIsReplayed() {
        val debug = open()
        debug.tap(R.id.buttonOnboarding)
        // Replaying onboarding starts at the account creation screen.
        assertEquals(OnboardingCreateAccountActivity::class.java.name, shadowOf(debug).nextStartedActivity.component!!.className)
    }
}
