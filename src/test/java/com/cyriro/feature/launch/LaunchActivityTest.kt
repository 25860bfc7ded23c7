/*
 * Drives LaunchActivity under Robolectric and checks which screen each kind of start reaches: a
 * fresh install, a returning user, an expired licence, view links and shortcut actions. Each test
 * first prepares device and server state through AppStart and the rest helper. It then launches
 * and compares the screen string that launch reports. Where side effects matter, it also reads
 * SessionManager, pinned Parse objects or the local question dao. Helpers that edit server data
 * cold start again afterwards, so the next launch works from the changed state.
 */
package com.cyriro.feature.launch

import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.cyriro.AppStart
import com.cyriro.AppStart.launch
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.rest
import com.cyriro.R
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.data.DatabaseHolder
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.isAnonymous
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.support.UpgradeRouter
import com.parse.ParseQuery
import com.parse.ParseUser
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Points the intent at LaunchActivity explicitly, so links and shortcut actions are routed by
     * LaunchActivity itself rather than resolved by the system, and keeps only the screen string.
     */
    private fun launchWith(intent: Intent) = launch(intent.setClass(app, LaunchActivity::class.java)).screen

    /** Sets the returning user's licence to expire a day before the server's time, on the server. */
    private fun expireLicence(): AppUserMetadata {
        val metadata = SessionManager.getLocalUserAppMetadata().blockingGet().value!!
        // Expiry is taken from the server's clock, not the device clock, so the licence reads as
        // expired whatever the device time is; for a server time T the date is T minus 86,400,000
        // ms.
        metadata.licenseExpirationDate = Date(ServerTimeCache.fetchServerTime().blockingGet().time - TimeUnit.DAYS.toMillis(1))
        // Saved so the server copy carries the expired date before the app starts again.
        metadata.save()
        // The cold start comes after the save, so the following launch has to pick up the expired
        // date.
        AppStart.coldStart()
        return metadata
    }

    @Test
    fun coldStartCreatesTheAnonymousUserWithItsMetadata() {
        AppStart.freshInstall()
        // After a fresh install the launch lands on the onboarding splash, and by then an
        // anonymous user must already exist.
        assertEquals("OnboardingSplashActivity", launch().screen)

        val user = SessionManager.currentUser!!
        assertTrue(user.isAnonymous())
        // Fetching the user by id from the server proves it was saved there, not only created on
        // the device.
        assertEquals(user.objectId, ParseUser.getQuery().get(user.objectId).objectId)
        // single() fails on zero or on several pinned objects, so exactly one metadata object must
        // be pinned, and it must belong to the new user.
        val pinned = ParseQuery.getQuery(AppUserMetadata::class.java).fromPin("UserAppMetadata").find().single()
        assertEquals(user.objectId, pinned.userId)
    }

    @Test
    fun firstInstallSeedsTheBankAndRestoresAnOwnedPurchase() {
        // Billing test state is reset here and again at the end, so the owned premium SKU cannot
        // carry over into other tests.
        BillingClient.testReset()
        BillingClient.testAddOwnedSku(BillingManager.premiumSku(app))
        AppStart.installedFromPlay()
        AppStart.freshInstall()
        launch()

        // The count is taken on an io scheduler thread and awaited; at least 30 questions shows
        // the question bank was seeded on first install.
        assertTrue(Single.fromCallable { DatabaseHolder.database.questionDao.questions.size }.subscribeOn(Schedulers.io()).blockingGet() >= 30)
        // takeIf yields null until the status is ULTIMATE, so waitFor keeps polling until the
        // owned purchase has been restored.
        waitFor { UpgradeRouter.premiumStatus.takeIf { it == PremiumTier.ULTIMATE } }
        BillingClient.testReset()
    }

    @Test
    fun returningLaunchSyncsTheMetadataFromTheServer() {
        AppStart.returningUser()
        val metadata = SessionManager.getLocalUserAppMetadata().blockingGet().value!!
        // Saved first, so the object has a server id for the rest call to edit.
        metadata.save()
        // Sets questionsSeen to 17 directly on the server, bypassing the app, so only a sync can
        // bring 17 to the device.
        rest("PUT", "parse/classes/TEUserAppMetadata/" + metadata.objectId, JSONObject(mapOf("questionsSeen" to 17)))
        AppStart.coldStart()

        assertEquals("DashboardActivity", launch().screen)
        assertEquals(17, SessionManager.userAppMetadata!!.questionsSeen)
    }

    @Test
    fun expiredLicenceIsResetAfterStudyFreeIsConfirmed() {
        AppStart.returningUser()
        expireLicence()

        val reached = launch()
        // The expired licence stops the launch at a dialog, which is reported by its title instead
        // of a screen name.
        assertEquals("dialog \"Your access has expired!\"", reached.screen)
        // The negative button is the study-free choice; it opens a second dialog to confirm the
        // reset.
        reached.dialog!!.getActionButton(DialogAction.NEGATIVE).performClick()
        val confirm = AppStart.latestDialog() as MaterialDialog
        assertEquals("Confirm Reset", confirm.titleView.text)
        confirm.getActionButton(DialogAction.POSITIVE).performClick()

        // The dashboard is started from the launch activity only after the confirmation, so the
        // started intent is polled for.
        assertEquals(DashboardActivity::class.java.name, waitFor { shadowOf(reached.launch).nextStartedActivity }.component!!.className)
        assertNull(SessionManager.userAppMetadata!!.licenseExpirationDate)
    }

    @Test
    fun linksRouteToTheirScreens() {
        AppStart.returningUser()
        assertEquals("ExamHistoryActivity", launchWith(Intent(Intent.ACTION_VIEW, Uri.parse("cyriro://exam-history"))))
        assertEquals("LoginActivity", launchWith(Intent(Intent.ACTION_VIEW, Uri.parse("cyriro://login"))))
        // A link path the router does not map, here link/offer, still ends on the dashboard.
        assertEquals("DashboardActivity", launchWith(Intent(Intent.ACTION_VIEW, Uri.parse("cyriro://link/offer"))))
    }

    @Test
    fun shortcutsOpenTheirScreensOverTheDashboard() {
        AppStart.returningUser()
        // A plus in the screen string means a stack: quick-10 and exam history open over the
        // dashboard, while the action_qotd shortcut opens PracticeActivity alone.
        assertEquals("DashboardActivity + LoadExamActivity", launchWith(Intent(app.getString(R.string.action_quick_10))))
        assertEquals("PracticeActivity", launchWith(Intent(app.getString(R.string.action_qotd))))
        assertEquals("DashboardActivity + ExamHistoryActivity", launchWith(Intent(app.getString(R.string.action_exam_history))))
    }
}
