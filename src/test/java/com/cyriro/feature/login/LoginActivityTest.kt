package com.cyriro.feature.login

import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.ParseStandIn.mails
import com.cyriro.ParseStandIn.rest
import com.cyriro.R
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

    private val id = UUID.randomUUID().toString().take(8)

    @Before
    fun anonymousUser() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    private fun login(mode: Int) = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(RuntimeEnvironment.getApplication(), mode)).setup().get()

    private fun LoginActivity.type(field: Int, text: String) = findViewById<TextInputLayout>(field).editText!!.setText(text)

    private fun LoginActivity.tap(button: Int): String {
        findViewById<View>(button).performClick()
        return waitFor { shadowOf(this).nextStartedActivity }.component!!.className.substringAfterLast('.')
    }

    private fun shows(root: View, text: String): Boolean =
            (root as? TextView)?.text?.toString() == text || (root as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true

    @Test
    fun emailSignInRestoresTheMetadataFromTheServer() {
        val userId = createUser("g1$id@example.com", "g1$id@example.com", "secret")
        rest("POST", "parse/classes/TEUserAppMetadata", JSONObject(mapOf("userId" to userId, "appId" to "cyriro", "questionsSeen" to 12)))
        val activity = login(3)
        activity.type(R.id.textEmail, "G1$id@example.com")
        activity.type(R.id.textPassword, "secret")

        assertEquals("DashboardActivity", activity.tap(R.id.buttonLogIn))
        assertEquals(userId, SessionManager.currentUser!!.objectId)
        assertEquals(12, SessionManager.userAppMetadata!!.questionsSeen)
    }

    @Test
    fun twitterAndFacebookSignUpsTakeTheProfileFromTheStandIns() {
        rest("POST", "stub/identity", JSONObject(mapOf("provider" to "twitter", "id" to "t$id", "screen_name" to "ada$id", "name" to "Ada Twitter")))
        ParseTwitterUtils.testSetIdentity("t$id", "ada$id", "token", "secret")
        assertEquals("OnboardingCreateAccountActivity", login(0).tap(R.id.buttonTwitter))
        val twitterUser = SessionManager.currentUser!!.objectId
        eventually { ParseUser.getQuery().get(twitterUser).getString("displayName")?.takeIf { it == "Ada Twitter" } }
        ParseTwitterUtils.testClearIdentity()

        anonymousUser()
        rest("POST", "stub/identity", JSONObject(mapOf("provider" to "facebook", "id" to "f$id", "access_token" to "fb$id",
                "first_name" to "Ada", "last_name" to "Lovelace", "name" to "Ada Lovelace", "email" to "Ada$id@example.com")))
        ParseFacebookUtils.testSetIdentity("f$id", "fb$id")
        assertEquals("DashboardActivity", login(1).tap(R.id.buttonFacebook))
        val facebookUser = eventually { ParseUser.getQuery().get(SessionManager.currentUser!!.objectId).takeIf { it.getString("lastName") != null } }
        assertEquals("ada$id@example.com", facebookUser.email)
        assertEquals("f$id", facebookUser.getString("facebookId"))
        ParseFacebookUtils.testClearIdentity()
    }

    @Test
    fun resetPasswordNeedsAnEmailOfAnEmailAccount() {
        createUser("g3$id", "g3$id@example.com", "secret")
        val activity = login(3)
        activity.type(R.id.textEmail, "nobody$id@example.com")
        activity.findViewById<View>(R.id.buttonForgotPassword).performClick()
        val reset = AppStart.open<ResetPasswordActivity>(shadowOf(activity).nextStartedActivity)
        val field = reset.findViewById<TextInputLayout>(R.id.textEmail)

        reset.findViewById<View>(R.id.buttonReset).performClick()
        waitFor { shows(reset.window.decorView, reset.getString(R.string.reset_failed_no_user, "nobody$id@example.com")).takeIf { it } }
        field.editText!!.setText("")
        reset.findViewById<View>(R.id.buttonReset).performClick()
        assertEquals(reset.getString(R.string.required_field), field.error)
        field.editText!!.setText("g3$id@example.com")
        reset.findViewById<View>(R.id.buttonReset).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == reset.getString(R.string.reset_success, "g3$id@example.com") } }
        eventually { mails.readLines().firstOrNull { JSONObject(it).getString("to") == "g3$id@example.com" } }
    }

    @Test
    fun logOutLeavesANewAnonymousUser() {
        val email = "g4$id@example.com"
        createUser(email, email, "secret")
        val activity = login(3)
        activity.type(R.id.textEmail, email)
        activity.type(R.id.textPassword, "secret")
        activity.tap(R.id.buttonLogIn)
        val signedIn = SessionManager.currentUser!!.objectId

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.buttonLogoutCreateAccount).performClick()
        (AppStart.latestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

        val next = waitFor { shadowOf(settings).nextStartedActivity }
        assertEquals(4, next.getIntExtra("mode", -1))
        val user = SessionManager.currentUser!!
        assertTrue(user.isAnonymous())
        assertNotEquals(signedIn, user.objectId)
        assertFalse(ParseUser.getCurrentUser().objectId == signedIn)
    }
}
