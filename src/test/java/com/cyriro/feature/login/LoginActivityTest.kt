/*
 * Checks sign-in, sign-up, password reset and log-out on the login screens against the Parse
 * server the tests run with. Each test starts from a fresh install with a launched anonymous user.
 * It creates accounts and metadata rows through createUser and rest, then drives LoginActivity by
 * typing into fields and tapping buttons. Server effects that land later are polled with
 * eventually and device effects with waitFor, while serverMetadata reads back one user's
 * TEUserAppMetadata row. A random id per test instance keeps the accounts of separate tests and
 * runs apart.
 */
package com.cyriro.feature.login

import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.ParseStandIn.mails
import com.cyriro.ParseStandIn.rest
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.debug.DebugActivity
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.isAnonymous
import com.cyriro.feature.settings.SettingsActivity
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import com.parse.twitter.ParseTwitterUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Eight characters of a random UUID, added to every email and identity so that repeated runs
     * against the same server never reuse an existing account.
     */
    private val id = UUID.randomUUID().toString().take(8)

    @Before
    fun anonymousUser() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * mode chooses the login variant: these tests use 3 for email sign-in, and 0 and 1 for the
     * Twitter and Facebook buttons.
     */
    private fun login(mode: Int) = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(RuntimeEnvironment.getApplication(), mode)).setup().get()

    private fun LoginActivity.type(field: Int, text: String) = findViewById<TextInputLayout>(field).editText!!.setText(text)

    /**
     * Clicks, then polls for the activity this one starts and returns its class name without the
     * package, such as DashboardActivity. Robolectric removes an intent from the queue once
     * nextStartedActivity returns it, so each tap sees only what it caused.
     */
    private fun LoginActivity.tap(button: Int): String {
        findViewById<View>(button).performClick()
        return waitFor { shadowOf(this).nextStartedActivity }.component!!.className.substringAfterLast('.')
    }

    /**
     * Searches the view tree depth first and is true when any TextView at any depth shows exactly
     * the text; a view that is neither a TextView nor a ViewGroup counts as false.
     */
    private fun shows(root: View, text: String): Boolean =
            (root as? TextView)?.text?.toString() == text || (root as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true

    @Test
    fun emailSignInRestoresTheMetadataFromTheServer() {
        val userId = createUser("restore$id@example.com", "restore$id@example.com", "secret")
        rest("POST", "parse/classes/TEUserAppMetadata", JSONObject(mapOf("userId" to userId, "appId" to "cyriro", "questionsSeen" to 12)))
        val activity = login(3)
        // The email is typed with a capital R although the account was created lower case, so
        // sign-in must match the email regardless of case.
        activity.type(R.id.textEmail, "Restore$id@example.com")
        activity.type(R.id.textPassword, "secret")

        assertEquals("DashboardActivity", activity.tap(R.id.buttonLogIn))
        assertEquals(userId, SessionManager.currentUser!!.objectId)
        // questionsSeen 12 can only have come from the server row created above, so the metadata
        // was restored rather than kept from the anonymous user.
        assertEquals(12, SessionManager.userAppMetadata!!.questionsSeen)
    }

    private fun signIn(email: String) = login(3).run {
        type(R.id.textEmail, email)
        type(R.id.textPassword, "secret")
        tap(R.id.buttonLogIn)
    }

    /**
     * A POST with _method GET sends the where clause in the body; the first result is returned, or
     * null when the user has no row.
     */
    private fun serverMetadata(userId: String): JSONObject? =
            rest("POST", "parse/classes/TEUserAppMetadata", JSONObject(mapOf("_method" to "GET", "where" to JSONObject(mapOf("userId" to userId)))))
                    .getJSONArray("results").optJSONObject(0)

    @Test
    fun signingInToAnAccountOnAnotherContentVersionSwitchesToItAndTheAppStillSyncs() {
        val email = "v2$id@example.com"
        val userId = createUser(email, email, "secret")
        rest("POST", "parse/classes/TEUserAppMetadata", JSONObject(mapOf("userId" to userId, "appId" to "cyriro", "currentContentVersion" to "2.0.0")))
        assertEquals("DashboardActivity", signIn(email))
        // After switching to version 2.0.0 the question cache holds 14 questions.
        assertEquals(14, QuestionCache.getCachedQuestions().blockingGet().size)

        AppStart.coldStart()
        assertEquals("DashboardActivity", AppStart.launch().screen)
        // A local change pinned after a cold start on the switched version must still reach the
        // server row, which shows that syncing keeps working.
        SessionManager.userAppMetadata!!.let { it.questionsSeen = 3; SessionManager.pinUserAppMetadata(it) }
        eventually { serverMetadata(userId)?.takeIf { it.optInt("questionsSeen") == 3 } }
    }

    @Test
    fun signingInToAnAccountOnAVersionTheStoreLacksKeepsTheInstalledQuestionsWorking() {
        val email = "v100$id@example.com"
        val userId = createUser(email, email, "secret")
        signIn(email)
        // The debug button makes the account's server row name version 100.0.0, and the test polls
        // for that before signing in again.
        AppStart.open<DebugActivity>(Intent(App.instance, DebugActivity::class.java)).findViewById<View>(R.id.buttonDoSomething).performClick()
        eventually { serverMetadata(userId)?.takeIf { it.optString("currentContentVersion") == "100.0.0" } }

        assertEquals("DashboardActivity", signIn(email))
        // Reads the version actually installed on the device after the second sign-in.
        val installed = QuestionCache.fetchMetadata().blockingGet().version
        // A two-question free exam must still be created and graded on the installed questions.
        // Afterwards the server row must carry the installed version in place of 100.0.0.
        val exam = ExamRepository.createExam(ExamConfig().apply { questionCount = 2 }, PremiumTier.FREE).blockingGet()
        ExamRepository.gradeExam(exam.exam, exam.questions, PremiumTier.FREE).blockingGet()
        eventually { serverMetadata(userId)?.takeIf { it.optString("currentContentVersion") == installed } }
    }

    @Test
    fun twitterAndFacebookSignUpsTakeTheProfileFromTheStandIns() {
        // The identity is registered with the server's stub endpoint, and the same id and screen
        // name are set on the client, so both sides agree on the account.
        rest("POST", "stub/identity", JSONObject(mapOf("provider" to "twitter", "id" to "t$id", "screen_name" to "ada$id", "name" to "Ada Twitter")))
        ParseTwitterUtils.testSetIdentity("t$id", "ada$id", "token", "secret")
        // A new Twitter account goes to the onboarding create-account screen, while the Facebook
        // account below goes straight to the dashboard.
        assertEquals("OnboardingCreateAccountActivity", login(0).tap(R.id.buttonTwitter))
        val twitterUser = SessionManager.currentUser!!.objectId
        // displayName reaches the server only after the screen has opened, so it is polled.
        eventually { ParseUser.getQuery().get(twitterUser).getString("displayName")?.takeIf { it == "Ada Twitter" } }
        // Cleared so that later sign-ins do not use this Twitter identity.
        ParseTwitterUtils.testClearIdentity()

        // Returns to a fresh anonymous user before the second provider, since the Twitter user is
        // still signed in.
        anonymousUser()
        rest("POST", "stub/identity", JSONObject(mapOf("provider" to "facebook", "id" to "f$id", "access_token" to "fb$id",
                "first_name" to "Ada", "last_name" to "Lovelace", "name" to "Ada Lovelace", "email" to "Ada$id@example.com")))
        ParseFacebookUtils.testSetIdentity("f$id", "fb$id")
        assertEquals("DashboardActivity", login(1).tap(R.id.buttonFacebook))
        // Polled until lastName is set, because the profile fields are saved after the login
        // itself returns.
        val facebookUser = eventually { ParseUser.getQuery().get(SessionManager.currentUser!!.objectId).takeIf { it.getString("lastName") != null } }
        // The stored email is lower-cased, although the profile sends it with a capital A.
        assertEquals("ada$id@example.com", facebookUser.email)
        assertEquals("f$id", facebookUser.getString("facebookId"))
        ParseFacebookUtils.testClearIdentity()
    }

    @Test
    fun resetPasswordNeedsAnEmailOfAnEmailAccount() {
        // The username is not the email, yet the last reset below succeeds when given the email.
        createUser("reset$id", "reset$id@example.com", "secret")
        val activity = login(3)
        activity.type(R.id.textEmail, "nobody$id@example.com")
        activity.findViewById<View>(R.id.buttonForgotPassword).performClick()
        // The unknown email typed on the login screen is carried over to the reset screen, and the
        // first attempt fails with a message that names it.
        val reset = AppStart.open<ResetPasswordActivity>(shadowOf(activity).nextStartedActivity)
        val field = reset.findViewById<TextInputLayout>(R.id.textEmail)

        reset.findViewById<View>(R.id.buttonReset).performClick()
        waitFor { shows(reset.window.decorView, reset.getString(R.string.reset_failed_no_user, "nobody$id@example.com")).takeIf { it } }
        field.editText!!.setText("")
        reset.findViewById<View>(R.id.buttonReset).performClick()
        // An emptied field is rejected with the required-field error set on the input layout.
        assertEquals(reset.getString(R.string.required_field), field.error)
        field.editText!!.setText("reset$id@example.com")
        reset.findViewById<View>(R.id.buttonReset).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == reset.getString(R.string.reset_success, "reset$id@example.com") } }
        // The reset mail is confirmed by polling the captured mails, one JSON object per line, for
        // one sent to the account.
        eventually { mails.readLines().firstOrNull { JSONObject(it).getString("to") == "reset$id@example.com" } }
    }

    /** A cold start without a network: the user and its app metadata come from the device. */
    private fun offlineStart(): AppUserMetadata {
        val connectivity = App.instance.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // The active network is removed only for the cold start and launch, then restored, so the
        // server calls later in the test still work.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        AppStart.coldStart()
        AppStart.launch()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        return SessionManager.userAppMetadata!!
    }

    @Test
    fun logOutLeavesANewAnonymousUserAndAnOfflineStartReadsOnlyTheSessionUsersMetadata() {
        val email = "logout$id@example.com"
        val userId = createUser(email, email, "secret")
        // The server row holds questionsSeen 7 and a classic purchase date in Parse's Date object
        // format.
        rest("POST", "parse/classes/TEUserAppMetadata", JSONObject(mapOf("userId" to userId, "appId" to "cyriro", "questionsSeen" to 7,
                "classicPurchaseDate" to JSONObject(mapOf("__type" to "Date", "iso" to "2026-01-02T03:04:05.000Z")))))
        signIn(email)
        val signedIn = SessionManager.currentUser!!.objectId
        // Offline, the signed-in user must get its own metadata, with the count 7 and the purchase
        // date.
        offlineStart().let { assertEquals(listOf(signedIn, 7, true), listOf(it.userId, it.questionsSeen, it.classicPurchaseDate != null)) }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.buttonLogoutCreateAccount).performClick()
        (AppStart.latestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

        val next = waitFor { shadowOf(settings).nextStartedActivity }
        // Confirming the log-out starts the next activity with mode 4.
        assertEquals(4, next.getIntExtra("mode", -1))
        val user = SessionManager.currentUser!!
        assertTrue(user.isAnonymous())
        assertNotEquals(signedIn, user.objectId)
        // Checks the Parse SDK's own current user as well as the one SessionManager holds.
        assertFalse(ParseUser.getCurrentUser().objectId == signedIn)
        // A second offline start must read the new anonymous user's metadata, with no purchase
        // date, and never the row of the account that logged out.
        offlineStart().let { assertEquals(listOf(user.objectId, null), listOf(it.userId, it.classicPurchaseDate)) }
    }
}
