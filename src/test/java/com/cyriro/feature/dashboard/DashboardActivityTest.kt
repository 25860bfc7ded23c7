/*
 * Tests the dashboard and the screens it leads to after a fresh first launch: home rows and tip
 * cards, the drawer and the upgrade banner by tier. It also covers unlocking free questions
 * through social actions, and the pass/fail survey with its follow-up screens. Activities are
 * built and set up directly with Robolectric, and next() gives the simple class name of the next
 * activity one started, or null. The banner test changes the tier through the server and the
 * billing client, then relaunches with AppStart.
 */
package com.cyriro.feature.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.rest
import com.cyriro.R
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.support.UpgradeRouter
import com.cyriro.view.UpgradeBannerView
import com.evernote.android.job.JobManager
import com.facebook.share.widget.ShareDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    private inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(T::class.java).setup().get()

    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Measures and lays the list out at 1000 wide and at most 2000 high so the RecyclerView binds
     * its rows. The !! fails for any row that wasn't laid out.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Count of free questions in the metrics; unlocking raises it.
     */
    private fun freeQuestions() = QuestionMetricsCache.getQuestionMetrics().blockingGet().values.count { it.isFree }

    @Test
    fun homeShowsTheRowsAndOneTipCardAtATime() {
        val dashboard = open<DashboardActivity>()
        val rows = rows(dashboard.findViewById(R.id.list))
        // Row 1 is the unlock row.
        assertEquals(listOf("Past Exam Metrics", "Unlock More Practice", "QOTD History"), rows.map { it.findViewById<TextView>(R.id.textTitle).text.toString() })
        rows[1].performClick()
        assertEquals("UnlockMoreActivity", dashboard.next())

        assertEquals("Build your own exam", dashboard.findViewById<TextView>(R.id.textCardTitle).text.toString())
        // Closing the first card records it as shown in prefs and brings up the next card.
        dashboard.tap(R.id.buttonCloseCard)
        assertTrue(App.instance.prefs.isExamBuilderCardShown)
        assertEquals("How ready are you?", dashboard.findViewById<TextView>(R.id.textCardTitle).text.toString())
        dashboard.tap(R.id.buttonCardAction)
        assertEquals("ExamReadinessActivity", dashboard.next())
    }

    @Test
    fun drawerLeadsToEachDestination() {
        val dashboard = open<DashboardActivity>()
        val menu = dashboard.findViewById<NavigationView>(R.id.navigationView).menu
        // nextStartedActivity is consumed by each read, so every drawer item's start is read on
        // its own.
        val destinations = listOf(R.id.nav_practice, R.id.nav_exam_readiness, R.id.nav_settings, R.id.nav_login_create_account).map {
            menu.performIdentifierAction(it, 0)
            dashboard.next()
        }
        assertEquals(listOf("PracticeActivity", "ExamReadinessActivity", "SettingsActivity", "LoginActivity"), destinations)

        // No user at all (a logout that could not start the next anonymous one) also signs in.
        SessionManager.setCurrentUser(null)
        menu.performIdentifierAction(R.id.nav_login_create_account, 0)
        assertEquals("LoginActivity", dashboard.next())
    }

    private fun banner() = open<DashboardActivity>().findViewById<UpgradeBannerView>(R.id.upgradeBanner)

    /**
     * A Parse Date value in its REST JSON form, with the time written as an ISO instant in UTC.
     */
    private fun parseDate(time: Long) = mapOf("__type" to "Date", "iso" to DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(time)))

    @Test
    fun upgradeBannerShowsForFreeAndNearlyExpiredClassicUsersOnly() {
        val free = banner()
        assertEquals(View.VISIBLE, free.visibility)
        free.performClick()
        assertEquals("UpgradeActivity", (free.context as Activity).next())

        // A classic pass ending in 3 days by the server's time, recorded on the server and synced by a launch.
        val metadata = SessionManager.userAppMetadata!!
        // Saving first gives the metadata an objectId on the server to PUT to.
        metadata.save()
        val now = ServerTimeCache.fetchServerTime().blockingGet().time
        // Both dates are counted from the server's time: bought 57 days ago and ending 3 days from
        // now.
        rest("PUT", "parse/classes/TEUserAppMetadata/" + metadata.objectId, JSONObject(mapOf("didPurchaseClassic" to true,
                "classicPurchaseDate" to parseDate(now - TimeUnit.DAYS.toMillis(57)), "licenseExpirationDate" to parseDate(now + TimeUnit.DAYS.toMillis(3)))))
        AppStart.coldStart()
        AppStart.launch()
        val classic = banner()
        assertEquals(View.VISIBLE, classic.visibility)
        // A classic user close to expiry is offered Ultimate.
        assertEquals("Go Ultimate for Unlimited Access", classic.findViewById<TextView>(R.id.textTitle).text.toString())

        // Ultimate, restored from the store at a first install.
        BillingClient.testAddOwnedSku(BillingManager.premiumSku(App.instance))
        AppStart.installedFromPlay()
        AppStart.freshInstall()
        AppStart.launch()
        waitFor { UpgradeRouter.premiumStatus.takeIf { it == PremiumTier.ULTIMATE } }
        // The owned SKU is reset only after the tier reached ULTIMATE, so the store still reports
        // it while the restore runs.
        BillingClient.testReset()
        assertEquals(View.GONE, banner().visibility)
    }

    @Test
    fun eachSocialActionUnlocksItsFreeQuestions() {
        val brand = App.instance.brandConfig
        val total = QuestionMetricsCache.getQuestionMetrics().blockingGet().size
        // The expected free count starts from the current one and grows with each action.
        var expected = freeQuestions()
        val unlock = open<UnlockMoreActivity>()
        // Makes the share dialog report success, so the share-based actions count.
        ShareDialog.testSetNextShareSucceeds(true)
        mapOf(R.id.buttonFollowOnTwitter to brand.twitterFollowAmount, R.id.buttonMentionOnFacebook to brand.facebookMentionAmount,
                R.id.buttonFacebookLike to brand.facebookLikeAmount, R.id.buttonRateUs to brand.rateAmount).forEach { (button, amount) ->
            unlock.tap(button)
            // Each action adds its brand amount, capped at the number of all metrics; with 20
            // metrics and 18 free, an amount of 5 gives 20.
            expected = minOf(expected + amount, total)
            waitFor<Int> { freeQuestions().takeIf { it == expected } }
        }
        // Advances the main looper by two seconds, so work posted with a delay up to then runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val metadata = SessionManager.userAppMetadata!!
        assertTrue(metadata.isTwitterFollowUnlocked && metadata.isFacebookMentionUnlocked && metadata.isFacebookLikeUnlocked && metadata.isRateUnlocked)
        assertEquals(unlock.getString(R.string.thank_you), unlock.findViewById<TextView>(R.id.textRateUsQuestionAmount).text.toString())
    }

    @Test
    fun passFailSurveyOpensWhenDueAndTakesItsThreeAnswers() {
        // With the prompt due, opening the dashboard goes straight to the survey.
        App.instance.prefs.setPassFailPromptDue(true)
        assertEquals("PassExamActivity", open<DashboardActivity>().next())

        val survey = open<PassExamActivity>()
        survey.tap(R.id.buttonPassed)
        assertEquals("PassSuccessActivity", survey.next())
        survey.tap(R.id.buttonNotGreat)
        assertEquals("PassFailureActivity", survey.next())
        survey.tap(R.id.buttonNotSure)
        // Not sure schedules exactly one PromptPassFailJob.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("PromptPassFailJob").size)
    }

    @Test
    fun passedOpensTheComposerAndListsTheOtherApps() {
        val passed = open<PassSuccessActivity>()
        val apps = passed.findViewById<ViewGroup>(R.id.listOtherApps)
        // The other apps are listed in this order; tapping one starts an ACTION_VIEW intent.
        assertEquals(listOf("Cyriro Nursing Exam Prep", "Cyriro Real Estate Exam Prep"), (0 until apps.childCount).map { apps.getChildAt(it).findViewById<TextView>(R.id.textName).text.toString() })
        apps.getChildAt(0).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(passed).nextStartedActivity.action)
        passed.tap(R.id.buttonHowYouDid)
        // How you did finishes this screen.
        assertTrue(passed.isFinishing)
    }

    @Test
    fun notGreatLeadsToHelpfulInformation() {
        val notGreat = open<PassFailureActivity>()
        notGreat.tap(R.id.buttonHelpfulStudyInformation)
        assertEquals("HelpfulInfoActivity", notGreat.next())
        assertTrue(notGreat.isFinishing)
    }

    @Test
    fun helpfulInformationLoadsTheBundledPage() {
        val info = open<HelpfulInfoActivity>()
        // The page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/html/index.html", shadowOf(info.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
