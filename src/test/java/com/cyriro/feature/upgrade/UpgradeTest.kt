/*
 * Drives the upgrade flow through its screens under Robolectric: the plan pager, purchases through
 * the Play and Amazon store stubs, restore, the hidden force unlock, the classic-to-ultimate
 * bridge offer and the confirmation screen. Each test starts from a fresh anonymous install marked
 * as installed from Play. The store stubs are reset around every test, and the tests treat a
 * purchase as refused unless the test first calls testSetNextPurchaseSucceeds(true). The helpers
 * open a screen, collect its three plan cards, and run the store activity it starts until that
 * activity finishes. The test then reads what that activity started next and what
 * UpgradeRouter.premiumStatus holds.
 */
package com.cyriro.feature.upgrade

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.cyriro.AppStart
import com.cyriro.AppStart.open
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.ParseStandIn.rest
import com.cyriro.R
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.state.ShowBridgeEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.UpgradeRouter
import com.evernote.android.job.JobManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.parse.ParseUser
import io.intercom.android.sdk.experimental.Intercom
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /**
     * A getter rather than a stored value, so each access returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun anonymousUserInstalledFromPlay() {
        BillingClient.testReset()
        // Purchases go through the Play billing stub unless a test changes the installer package,
        // as the Amazon test does.
        AppStart.installedFromPlay()
        AppStart.freshInstall()
        AppStart.launch()
    }

    @After
    fun storeSellsNothing() {
        // Clears owned SKUs added by the restore test and any armed purchase so they cannot carry
        // into the next test.
        BillingClient.testReset()
        PurchasingService.testReset()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns the simple class name of the next activity started, or null if none; Robolectric
     * removes the intent it returns, so a second call sees the following start.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')

    private fun upgradeScreen(mode: UpgradeMode = UpgradeMode.UPGRADE) = open<UpgradeActivity>(UpgradeActivity.createIntent(app, mode))

    /** The plan cards by plan name, once the pager shows them all. */
    private fun cards(upgrade: UpgradeActivity) = waitFor {
        // Only fragments whose view exists are counted, and takeIf gives null until three cards
        // keyed by their textType text are present, so waitFor keeps polling while the pager has
        // built only one or two.
        upgrade.supportFragmentManager.fragments.filterIsInstance<UpgradeFragment>().filter { it.view != null }
                .associate { it.requireView().findViewById<TextView>(R.id.textType).text.toString() to it.requireView() }.takeIf { it.size == 3 }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs the store screen [request] asks for until it is done. */
    private fun store(request: Intent): IAPActivity {
        val iap = open<IAPActivity>(request)
        // The store activity finishes itself when its work is done, whether or not the purchase
        // went through, so finishing is the signal to stop waiting.
        return waitFor { iap.takeIf { it.isFinishing } }
    }

    /** A purchase of [sku] through Play that the test's own call lets the store complete; returns the confirmation it opens. */
    private fun buy(sku: String): Intent {
        // The store is started directly from a built intent, with no upgrade screen in front of
        // it, and the purchase succeeds because the stub was armed just before.
        BillingClient.testSetNextPurchaseSucceeds(true)
        return shadowOf(store(IAPActivity.createIntent(app, UpgradeMode.UPGRADE, 0, sku))).nextStartedActivity
    }

    @Test
    fun plansShowTheStorePricesAndOnboardingSkipsToTheDashboard() {
        val upgrade = upgradeScreen(UpgradeMode.ONBOARDING)
        val cards = cards(upgrade)
        // Prices arrive from the store stub after the cards appear, so the test waits for the
        // first price before reading the others.
        waitFor { cards.getValue("Ultimate").text(R.id.textPayment).takeIf { it == "$49.99" } }
        assertEquals("$19.99", cards.getValue("Classic").text(R.id.textPayment))
        assertEquals(View.VISIBLE, cards.getValue("Free").findViewById<View>(R.id.buttonContinue).visibility)
        // In onboarding mode the restore button is hidden.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.buttonRestore).visibility)

        // Skip both starts the dashboard and finishes the onboarding screen, which the two
        // assertions below check in turn.
        upgrade.tap(R.id.buttonSkip)
        assertEquals("DashboardActivity", upgrade.next())
        assertTrue(upgrade.isFinishing)

        val seen = upgradeScreen()
        cards(seen)
        // Page 0 counts as viewed on open; moving to index 1 marks the classic card, while the
        // ultimate card, never shown, stays false.
        seen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // Leaving, as back does on a device (the host's back press skips the activity's own finish()).
        seen.finish()
        // The last matching event is taken because the onboarding screen above may also have
        // logged one when it finished.
        assertEquals(mapOf("Viewed free" to true, "Viewed classic" to true, "Viewed ultimate" to false), Intercom.client().events.last { it.first == "Upgrade Screen Seen" }.second)
    }

    @Test
    fun buyingThroughPlayRecordsTheTierOnlyWhenTheStoreSellsIt() {
        val upgrade = upgradeScreen()
        val cards = cards(upgrade)
        cards.getValue("Ultimate").findViewById<View>(R.id.buttonPurchase).performClick()
        // Without an armed purchase, the store finishes without starting a confirmation and the
        // tier stays FREE.
        assertNull(shadowOf(store(shadowOf(upgrade).nextStartedActivity)).nextStartedActivity)
        assertEquals(PremiumTier.FREE, UpgradeRouter.premiumStatus)

        BillingClient.testSetNextPurchaseSucceeds(true)
        cards.getValue("Classic").findViewById<View>(R.id.buttonPurchase).performClick()
        assertEquals("UpgradeSuccessActivity", store(shadowOf(upgrade).nextStartedActivity).next())
        assertEquals(PremiumTier.CLASSIC, UpgradeRouter.premiumStatus)
        val metadata = SessionManager.userAppMetadata!!
        // Polls the server until the metadata row has classicPurchaseDate; the POST carries
        // _method GET, which the Parse REST API treats as a read.
        eventually { rest("POST", "parse/classes/TEUserAppMetadata/${metadata.objectId}", JSONObject(mapOf("_method" to "GET"))).optJSONObject("classicPurchaseDate") }
        // After this anonymous purchase the scheduler holds two CreateAccountReminderJob requests.
        assertEquals(2, JobManager.instance().getAllJobRequestsForTag("CreateAccountReminderJob").size)
    }

    @Test
    fun buyingUltimateThroughAmazonRecordsIt() {
        // With the Amazon app store as installer, the purchase goes through PurchasingService, so
        // that stub is armed instead of BillingClient.
        app.packageManager.setInstallerPackageName(app.packageName, "com.amazon.venezia")
        PurchasingService.testSetNextPurchaseSucceeds(true)
        val upgrade = upgradeScreen()
        cards(upgrade).getValue("Ultimate").findViewById<View>(R.id.buttonPurchase).performClick()

        assertEquals("UpgradeSuccessActivity", store(shadowOf(upgrade).nextStartedActivity).next())
        assertEquals(PremiumTier.ULTIMATE, UpgradeRouter.premiumStatus)
    }

    @Test
    fun restoreFindsNothingThenKeepsClassicThenRestoresUltimate() {
        val upgrade = upgradeScreen()
        // Taps restore, runs the store to completion and then hands its result code back to the
        // upgrade screen, since Robolectric does not deliver activity results by itself.
        fun restore(): IAPActivity {
            // The last message times out first: a message waits until the one shown is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            upgrade.tap(R.id.buttonRestore)
            val request = shadowOf(upgrade).nextStartedActivity
            val iap = store(request)
            shadowOf(upgrade).receiveResult(request, shadowOf(iap).resultCode, null)
            return iap
        }
        fun shows(text: String) = waitFor { AppStart.shows(upgrade.window.decorView, text).takeIf { it } }
        restore()
        shows("No purchases found")
        // With a classic SKU owned, restore reports that it was already applied, and the tier the
        // app reports stays FREE.
        BillingClient.testAddOwnedSku(BillingManager.classicSku(app))
        restore()
        shows("Your classic access has already been applied")
        assertEquals(PremiumTier.FREE, UpgradeRouter.premiumStatus)

        // The classic SKU is still owned, so the store now holds both SKUs.
        BillingClient.testAddOwnedSku(BillingManager.premiumSku(app))
        val success = shadowOf(restore()).nextStartedActivity
        // The default passed here is true, so the assertion passes only if the extra is present
        // and set to false.
        assertFalse(success.getBooleanExtra("isNewPurchase", true))
        assertEquals(PremiumTier.ULTIMATE, UpgradeRouter.premiumStatus)
        assertTrue(upgrade.isFinishing)
    }

    @Test
    fun hiddenForceUnlockAlsoGoesThroughTheStore() {
        val upgrade = upgradeScreen()
        // The button is GONE, yet performClick still runs its listener, which is how the test
        // reaches the unlock dialog.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.buttonForce).visibility)
        upgrade.tap(R.id.buttonForce)
        // Picks the second row of the dialog's list.
        AppStart.rows((AppStart.latestDialog() as MaterialDialog).recyclerView!!)[1].performClick()
        val request = shadowOf(upgrade).nextStartedActivity

        // The same request intent is run twice: first unarmed, when nothing is bought, then armed,
        // when classic is bought.
        assertNull(shadowOf(store(request)).nextStartedActivity)
        assertEquals(PremiumTier.FREE, UpgradeRouter.premiumStatus)
        BillingClient.testSetNextPurchaseSucceeds(true)
        assertEquals("UpgradeSuccessActivity", store(request).next())
        assertEquals(PremiumTier.CLASSIC, UpgradeRouter.premiumStatus)
    }

    @Test
    fun bridgeOnShowBridgeEventTakesClassicToUltimate() {
        // Buying classic first gives the bridge offer a classic owner to upgrade.
        buy(BillingManager.classicSku(app))
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        EventBusRegistry.post(ShowBridgeEvent())
        // Posting ShowBridgeEvent makes the dashboard start the bridge screen, which the test then
        // opens from the dashboard's started intent.
        val bridge = open<UpgradeBridgeActivity>(shadowOf(dashboard).nextStartedActivity)
        waitFor { bridge.text(R.id.textPayment).takeIf { it == "$29.99" } }

        BillingClient.testSetNextPurchaseSucceeds(true)
        bridge.tap(R.id.buttonUpgrade)
        assertEquals("UpgradeSuccessActivity", store(shadowOf(bridge).nextStartedActivity).next())
        assertEquals(PremiumTier.ULTIMATE, UpgradeRouter.premiumStatus)
        // A bridge upgrade also stamps bridgePurchaseDate on the user's metadata.
        assertNotNull(SessionManager.userAppMetadata!!.bridgePurchaseDate)
        bridge.tap(R.id.buttonClose)
        assertTrue(bridge.isFinishing)
    }

    @Test
    fun confirmationSendsAnonymousBuyersToSignUpAndSignedInOnesToTheDashboard() {
        // One confirmation intent is opened twice, once while anonymous and once after signing in,
        // so only the session differs.
        val bought = buy(BillingManager.classicSku(app))
        val anonymous = open<UpgradeSuccessActivity>(bought)
        assertEquals("Classic Unlocked", anonymous.text(R.id.textStatus))
        assertEquals(app.getString(R.string.thanks_for_upgrading), anonymous.text(R.id.textDescription))
        anonymous.tap(R.id.buttonCreateAccountOrGoToDashboard)
        assertEquals("LoginActivity", anonymous.next())

        // nanoTime keeps the address unique, so repeated runs against the same server do not
        // collide on an existing user.
        val email = "upgraded${System.nanoTime()}@example.com"
        createUser(email, email, "secret")
        SessionManager.setCurrentUser(ParseUser.logIn(email, "secret") as UserAccount)
        assertEquals("Thanks for upgrading to Classic.\nTime to study!", open<UpgradeSuccessActivity>(bought).text(R.id.textDescription))
        // false marks a restored purchase rather than a new one, which changes the title text.
        val restored = open<UpgradeSuccessActivity>(UpgradeSuccessActivity.createIntent(app, false))
        assertEquals("Purchase Restored", restored.text(R.id.textTitle))
        restored.tap(R.id.buttonCreateAccountOrGoToDashboard)
        assertEquals("DashboardActivity", restored.next())
    }

    @Test
    fun passGuaranteeDisclaimerOpensFromItsPerk() {
        val perks = cards(upgradeScreen()).getValue("Ultimate").findViewById<ViewGroup>(R.id.list)
        val disclaimers = (0 until perks.childCount).map { perks.getChildAt(it).findViewById<View>(R.id.buttonDisclaimer) }
        // Five perk rows, only the last with a visible disclaimer button; INVISIBLE keeps the
        // other rows' layout space.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), disclaimers.map { it.visibility })

        disclaimers.last().performClick()
        val dialog = AppStart.latestDialog() as MaterialDialog
        assertEquals("Pass Guarantee", dialog.titleView.text.toString())
        assertEquals("Study hard, get results.", dialog.contentView!!.text.toString())
        // &ea is the event action field of an Analytics hit, here read from the last hit of the
        // last tracker.
        assertEquals("View Pass Guarantee", GoogleAnalytics.getInstance(app).trackers.last().hits.last()["&ea"])
    }
}
