/*
 * Checks the app's support integrations after a returning user's launch. It covers the Intercom
 * help centre, message composer, unread badge, user identity, attributes and events, Google
 * Analytics hits, and Instabug setup. Screens are driven by building activities and clicking their
 * views, then the test clients' counters and recorded values are read.
 */
package com.cyriro.support

import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import com.android.billingclient.api.BillingClient
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.R
import com.cyriro.billing.BillingManager
import com.cyriro.exam.SessionManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.dashboard.PassFailureActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.upgrade.IAPActivity
import com.cyriro.feature.upgrade.UpgradeMode
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.instabug.bug.BugReporting
import com.instabug.library.Instabug
import io.intercom.android.sdk.experimental.Intercom
import io.intercom.android.sdk.push.IntercomPushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {

    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private val intercom get() = Intercom.client()

    /** A returning user's launch boots Intercom in the background (a first install's boot runs before the bank is seeded and sends no attributes); wait for the attributes. */
    @Before
    fun launchedApp() {
        Intercom.testReset()
        AppStart.returningUser()
        AppStart.launch()
        // Waits until the "App ID" custom attribute has been sent.
        waitFor { intercom.customAttributes["App ID"] }
    }

    /**
     * Builds a new dashboard on each call and returns its navigation drawer menu.
     */
    private fun drawer() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
            .findViewById<NavigationView>(R.id.navigationView).menu

    @Test
    fun helpInTheDrawerOpensTheHelpCentre() {
        // Triggers the help item as a tap on it would.
        drawer().performIdentifierAction(R.id.nav_help, 0)
        assertEquals(1, intercom.helpCenterDisplayCount)
    }

    @Test
    fun dropUsALineOpensTheMessageComposer() {
        val notGreat = Robolectric.buildActivity(PassFailureActivity::class.java).setup().get()
        notGreat.findViewById<View>(R.id.buttonDropUsALine).performClick()
        assertEquals(1, intercom.messageComposerDisplayCount)
        // Opening the composer also finishes the screen.
        assertTrue(notGreat.isFinishing)
    }

    @Test
    fun unreadConversationsShowTheHelpBadgeInTheDrawer() {
        // The help item's action view is the badge.
        val help = drawer().findItem(R.id.nav_help).actionView
        assertEquals(View.GONE, help.visibility)
        Intercom.testSetUnreadConversationCount(2)
        // The badge update runs on the main looper, so queued work is run before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, help.visibility)
        Intercom.testSetUnreadConversationCount(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, help.visibility)
    }

    @Test
    fun theLaunchIdentifiesTheUserToIntercomWithTheirAttributes() {
        // The Intercom user id is the Parse objectId and the app id joined by "-".
        assertEquals(SessionManager.currentUser!!.objectId + "-" + App.instance.cyriRo.appId, intercom.settings!!.userId)
        // The floating Intercom launcher stays hidden.
        assertEquals(io.intercom.android.sdk.Intercom.GONE, intercom.launcherVisibility)
        assertEquals(FirebaseInstanceId.getInstance().token, IntercomPushClient.sentToken)
        val attributes = intercom.customAttributes
        // A returning user with no purchases is sent as neither premium nor classic buyer.
        assertEquals(listOf(false, false, app.getString(R.string.app_name)), listOf("Premium", "Purchased Classic", "App Name").map { attributes[it] })
    }

    @Test
    fun eventsCarryThePlanAndAPurchaseIsLoggedOnce() {
        // The most recently created tracker records the hits read below.
        val tracker = GoogleAnalytics.getInstance(app).trackers.last()
        AppStart.installedFromPlay()
        BillingClient.testReset()
        // Makes the next purchase succeed, so opening the classic IAP screen completes a purchase.
        BillingClient.testSetNextPurchaseSucceeds(true)
        val iap = AppStart.open<IAPActivity>(IAPActivity.createIntent(app, UpgradeMode.UPGRADE, 0, BillingManager.classicSku(app)))
        // The IAP screen starts its next activity once the purchase is done.
        waitFor { shadowOf(iap).nextStartedActivity }
        // Resets billing again so the onboarding step below does not meet the purchase setup.
        BillingClient.testReset()
        Robolectric.buildActivity(OnboardingSplashActivity::class.java).setup().get().findViewById<View>(R.id.buttonGetStarted).performClick()

        val hits = tracker.hits.filter { it["&ea"] == "Upgrade" || it["&ea"] == "Get Started" }
        // Each hit is shown as category/label/"&cd0". The upgrade hit carries "non-premium" and
        // the later Get Started hit carries "classic", so the value is taken from the plan at the
        // moment of each event.
        assertEquals(listOf("IAP/Classic/non-premium", "Onboarding Flow/null/classic"), hits.map { "${it["&ec"]}/${it["&el"]}/${it["&cd0"]}" })
        // The purchase event reaches Intercom exactly once.
        assertEquals(1, intercom.events.count { it.first == "Purchased Classic" })
    }

    @Test
    fun bugReportingIsSetUpWhenTheAppStarts() {
        assertEquals(app.getString(R.string.instabug_token), Instabug.appToken)
        // At least one way of invoking bug reporting was set up at start.
        assertTrue(BugReporting.invocationCount > 0)
    }
}
