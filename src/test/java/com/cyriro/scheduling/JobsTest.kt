/*
 * Tests the app's android-job jobs end to end under Robolectric. Each test schedules or cancels
 * requests by tag through JobManager, then runs the single pending request synchronously with
 * run(). It then checks what the job left behind: preferences, posted notifications, dashboard
 * cards, a rescheduled request, or Intercom state. The run and notificationTitle helpers share one
 * lazily built PlatformJobService, which serves as both the job's service and the context whose
 * NotificationManager is read. Every test begins from AppStart.freshInstall, a launch and a reset
 * Intercom client.
 */
package com.cyriro.scheduling

import android.app.Notification
import android.app.NotificationManager
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.upgrade.UpgradeBridgeActivity
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.v21.PlatformJobService
import com.evernote.android.job.util.JobCat
import io.intercom.android.sdk.experimental.Intercom
import io.intercom.android.sdk.push.IntercomPushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * Built on first use and kept for the rest of the test, so jobs and notification lookups use
     * the same service instance.
     */
    private val service by lazy { Robolectric.setupService(PlatformJobService::class.java) }

    @Before
    fun firstLaunch() {
        // Fresh install comes before the launch so the launch takes the first-install path.
        AppStart.freshInstall()
        AppStart.launch()
        // Intercom is reset after the launch, so a later Intercom.isBooted() check only passes if
        // the job under test boots it.
        Intercom.testReset()
    }

    /** Runs the job scheduled under this tag the way android-job's service runs it. */
    private fun run(tag: String): Job.Result {
        // single() throws when the tag has no request or several, so a test also fails if a job
        // was never scheduled or was scheduled twice.
        val request = JobManager.instance().getAllJobRequestsForTag(tag).single()
        // executeJobRequest runs the job on the calling thread and returns its Result, whatever
        // start delay the request was scheduled with.
        return JobProxy.Common(service, JobCat("test"), request.jobId).executeJobRequest(request, null)
    }

    /**
     * Looks up the notification posted with this tag and id 0, and returns its title or null if
     * none was posted. A null tag finds an untagged notification with id 0.
     */
    private fun notificationTitle(tag: String?): String? =
            shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(tag, 0)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun firstLaunchSchedulesTheDailySyncOnce() {
        // Clears any request from the @Before launch so only the two launches below can schedule
        // one.
        JobManager.instance().cancelAllForTag("DailySyncJob")
        AppStart.coldStart()
        AppStart.launch()
        assertTrue(DailySyncJob.isScheduled())
        AppStart.coldStart()
        AppStart.launch()
        // After two cold starts there is still exactly one request, so launching again does not
        // add a duplicate.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("DailySyncJob").size)
    }

    @Test
    fun passFailPromptIsSetDueAndNotified() {
        // The job runs at once through run(), so the scheduled delay does not hold the test up.
        PromptPassFailJob.schedule(1000)
        assertEquals(Job.Result.SUCCESS, run("PromptPassFailJob"))
        assertTrue(App.instance.prefs.shouldPromptPassFail)
        assertEquals(App.instance.getString(R.string.pass_exam_title), notificationTitle("PromptPassFailJob"))
    }

    @Test
    fun createAccountReminderPutsItsCardOnTheDashboard() {
        // Leaves exactly one request for run() to find.
        CreateAccountReminderJob.cancelAll()
        CreateAccountReminderJob.schedule(1)
        assertEquals(Job.Result.SUCCESS, run("CreateAccountReminderJob"))
        // The dashboard is built after the job ran, so its card reflects the job's result.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("Save your progress", dashboard.findViewById<TextView>(R.id.textCardTitle).text.toString())
    }

    @Test
    fun weeklyReminderNotifiesAndComesBackAWeekLater() {
        ScheduledReminderJob.cancel("StudyReminderJob")
        // Scheduled for an hour from now with frequency 2; the run below happens right away
        // anyway.
        ScheduledReminderJob.schedule("StudyReminderJob", "Study", "Time to study", Calendar.getInstance().apply { add(Calendar.HOUR, 1) }, 2)
        assertEquals(Job.Result.SUCCESS, run("StudyReminderJob"))
        assertEquals("Study", notificationTitle("StudyReminderJob"))
        val next = JobManager.instance().getAllJobRequestsForTag("StudyReminderJob").single()
        // The job rescheduled itself: startMs, the delay from scheduling, must lie within one
        // minute of 7 days (604,800,000 ms).
        assertTrue("${next.startMs}", Math.abs(next.startMs - TimeUnit.DAYS.toMillis(7)) < TimeUnit.MINUTES.toMillis(1))
        // The frequency is carried into the next request's extras, so that request reschedules
        // again the same way.
        assertEquals(2, next.extras.getInt("frequency", 0))
    }

    @Test
    fun seeingEveryClassicQuestionOffersTheBridgeOnce() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Drops activities started while the dashboard was set up, so only starts caused by the
        // jobs are checked below.
        shadowOf(dashboard).clearNextStartedActivities()
        // Marks every cached question metric as answered, which is the condition the bridge offer
        // depends on here.
        QuestionMetricsCache.getQuestionMetrics().blockingGet().values.forEach { it.isAnswered = true }
        JobManager.instance().cancelAllForTag("SyncAfterExamJob")
        // The job runs twice so the checks below can show the bridge is offered on one run only.
        repeat(2) {
            SyncAfterExamJob.schedule()
            assertEquals(Job.Result.SUCCESS, run("SyncAfterExamJob"))
        }
        AppStart.waitFor { true }
        assertEquals(UpgradeBridgeActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertNull(shadowOf(dashboard).nextStartedActivity)
        val metadata = SessionManager.userAppMetadata!!
        // Both flags are recorded in the user's metadata as well.
        assertTrue(metadata.experiencedAllFreeQuestions && metadata.experiencedAllClassicQuestions)
    }

    @Test
    fun signingInOnAFreshInstallSyncsTheExamsTakenElsewhere() {
        // nanoTime makes the email unique, so createUser never meets an account left by another
        // test or run.
        val email = "sync${System.nanoTime()}@example.com"
        createUser(email, email, "secret")
        // Fills in and submits the login form, then waits until the login activity starts its next
        // activity, which marks sign-in as done.
        fun signIn() {
            val login = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(App.instance, 3)).setup().get()
            login.findViewById<TextInputLayout>(R.id.textEmail).editText!!.setText(email)
            login.findViewById<TextInputLayout>(R.id.textPassword).editText!!.setText("secret")
            login.findViewById<View>(R.id.buttonLogIn).performClick()
            AppStart.waitFor { shadowOf(login).nextStartedActivity }
        }
        signIn()
        // A two-question exam is created and graded under the signed-in account.
        val exam = ExamRepository.createExam(ExamConfig().apply { questionCount = 2 }, PremiumTier.FREE).blockingGet()
        ExamRepository.gradeExam(exam.exam, exam.questions, PremiumTier.FREE).blockingGet()
        // Polls until the server returns exactly one exam for this user.
        eventually { ExamRepository.fetchExams().blockingGet().takeIf { it.size == 1 } }

        // A second fresh install on the same account means the device no longer has the exam
        // locally.
        AppStart.freshInstall()
        AppStart.launch()
        // Clears SyncAllJob requests left by the launch so the one run below comes from signing
        // in.
        JobManager.instance().cancelAllForTag("SyncAllJob")
        Intercom.testReset()
        signIn()
        assertEquals(Job.Result.SUCCESS, run("SyncAllJob"))
        val history = AppStart.open<ExamHistoryActivity>(ExamHistoryActivity.createIntent(App.instance))
        // Waits until the history list holds exactly the one synced exam.
        AppStart.waitFor { history.findViewById<RecyclerView>(R.id.list).adapter?.itemCount?.takeIf { it == 1 } }
        assertEquals("1", history.findViewById<TextView>(R.id.textExamsTakenCount).text.toString())
        assertTrue(Intercom.isBooted())
    }

    @Test
    fun tokenRefreshSendsTheNewTokenToIntercom() {
        // Leaves only the request that onTokenRefresh schedules for run() to find.
        JobManager.instance().cancelAllForTag("UpdateFCMTokenJob")
        // A new token, as Firebase hands one over before it tells the service.
        App.instance.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("token", "refreshed").commit()
        // The service callback is invoked directly; it schedules UpdateFCMTokenJob rather than
        // sending the token itself.
        Robolectric.setupService(TokenRefreshService::class.java).onTokenRefresh()
        assertEquals(Job.Result.SUCCESS, run("UpdateFCMTokenJob"))
        assertEquals("refreshed", IntercomPushClient.sentToken)
        // The Intercom user id begins with the Parse user's objectId; SupportTest checks the full
        // form, objectId + "-" + appId.
        assertTrue(Intercom.client().settings!!.userId!!.startsWith(SessionManager.currentUser!!.objectId))
    }

    @Test
    fun dailySyncBootsIntercomAndNotifiesOnTheExpiryDayOnly() {
        val metadata = SessionManager.userAppMetadata!!
        JobManager.instance().cancelAllForTag("DailySyncJob")
        DailySyncJob.schedule()
        // With the licence expiring a day from now, the run must boot Intercom but post no
        // notification.
        metadata.licenseExpirationDate = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))
        assertEquals(Job.Result.SUCCESS, run("DailySyncJob"))
        assertTrue(Intercom.isBooted())
        assertNull(notificationTitle(null))

        // Expiry set to the current moment counts as the expiry day and posts the licence-expired
        // notification.
        metadata.licenseExpirationDate = Date()
        // run() finds the request again through single(), so running DailySyncJob leaves exactly
        // one request for its tag.
        assertEquals(Job.Result.SUCCESS, run("DailySyncJob"))
        assertEquals(App.instance.getString(R.string.license_expired_title), notificationTitle(null))
    }
}
