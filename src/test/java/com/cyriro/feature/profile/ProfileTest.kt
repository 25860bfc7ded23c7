/*
 * Robolectric tests for the profile screen and the screens it leads to: plan and expiry details,
 * upgrade entry points, photo upload and delete, email and password changes, and sign-up or
 * logout. Accounts are created on a Parse server through createUser, and server state is checked
 * with ParseUser queries inside eventually, because saves reach the server asynchronously. signIn
 * creates the account, then logs in through LoginActivity, so profile() must come after it
 * whenever a test needs a signed-in user. The small Activity extensions type into
 * TextInputLayouts, tap views, trigger the toolbar save action and wait for text, keeping each
 * test a straight sequence of user actions.
 */
package com.cyriro.feature.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.R
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.isAnonymous
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.settings.ChangeEmailActivity
import com.cyriro.feature.settings.ChangePasswordActivity
import com.cyriro.loading.LoadingDialog
import com.parse.ParseException
import com.parse.ParseUser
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val id = System.nanoTime().toString(36)
    private val email = "pr$id@example.com"

    @Before
    fun anonymousUser() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /** Signs in through the login screen as a new email account. */
    private fun signIn(): String {
        // The account is created on the server first. The returned object id is kept for later
        // server-side checks.
        val userId = createUser(email, email, "secret")
        val login = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 3)).setup().get()
        login.type(R.id.textEmail, email)
        login.type(R.id.textPassword, "secret")
        login.tap(R.id.buttonLogIn)
        // The login screen starting its next activity is taken as the sign-in having finished.
        waitFor { shadowOf(login).nextStartedActivity }
        return userId
    }

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    /**
     * The ids name TextInputLayouts, so the text goes into the inner EditText. The !! fails the
     * test if the layout has none.
     */
    private fun Activity.type(field: Int, text: String) = findViewById<TextInputLayout>(field).editText!!.setText(text)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.next() = waitFor { shadowOf(this).nextStartedActivity }

    /**
     * Runs the toolbar's save menu item as though the user had selected it.
     */
    private fun Activity.save() = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)

    /**
     * The lambda yields null until AppStart.shows finds the text under the window's decor view, so
     * a missing message makes the wait run out rather than pass.
     */
    private fun Activity.shows(text: String) = waitFor { AppStart.shows(window.decorView, text).takeIf { it } }

    /**
     * The cast fails when the latest dialog is not a MaterialDialog. item is a zero-based row
     * index into its list.
     */
    private fun pick(item: Int) = rows((AppStart.latestDialog() as MaterialDialog).recyclerView!!)[item].performClick()

    @Test
    fun profileShowsTheAccountPlanAndDaysLeftByTheServersTime() {
        signIn()
        // Expiry is placed five days after the server's clock, not the device's, so the days-left
        // figure is measured against that same clock.
        val expiry = Date(ServerTimeCache.fetchServerTime().blockingGet().time + TimeUnit.DAYS.toMillis(5))
        SessionManager.userAppMetadata!!.apply { classicPurchaseDate = Date(); licenseExpirationDate = expiry }
        val profile = profile()
        waitFor { profile.findViewById<View>(R.id.rootExpires).takeIf { it.visibility == View.VISIBLE } }
        // The pattern gives an abbreviated month, an unpadded day and a four-digit year in US
        // English. The days-left text is expected to count the 5 days added above.
        assertEquals(listOf("Classic", "Email", email, "Expires: " + SimpleDateFormat("MMM d, yyyy", Locale.US).format(expiry), "5 days left"),
                listOf(R.id.textAccountStatus, R.id.textAccountType, R.id.textUsername, R.id.textExpires, R.id.textDaysLeft).map { profile.text(it) })
        // Five days left is expected to use the lipstick colour.
        assertEquals(ContextCompat.getColor(profile, R.color.lipstick), profile.findViewById<TextView>(R.id.textDaysLeft).currentTextColor)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.rootAccountInformation).visibility)
    }

    @Test
    fun upgradeAndThePlanSheetLeadToThePlans() {
        // No sign-in here, so this is the anonymous free user.
        val profile = profile()
        profile.tap(R.id.buttonRestoreOrUpgrade)
        // profile.next() waits for and removes each started intent, so every upgrade entry point
        // is checked separately.
        assertEquals("UpgradeActivity", profile.next().component!!.className.substringAfterLast('.'))
        profile.tap(R.id.rootUpgrade)
        assertEquals("UpgradeActivity", profile.next().component!!.className.substringAfterLast('.'))

        profile.tap(R.id.buttonAccountStatus)
        val sheet = waitFor { profile.supportFragmentManager.findFragmentByTag("premiumPath") as PremiumPathDialogFragment? }
        val view = sheet.dialog!!.window!!.decorView
        // The plan sheet fills in after it opens. The wait lasts until its question count reads
        // "10".
        waitFor { view.findViewById<TextView>(R.id.textQuestions).text.toString().takeIf { it == "10" } }
        assertEquals("Free", view.findViewById<TextView>(R.id.textType).text.toString())
        view.findViewById<View>(R.id.buttonPurchase).performClick()
        assertEquals("UpgradeActivity", profile.next().component!!.className.substringAfterLast('.'))

        SessionManager.userAppMetadata!!.premiumPurchaseDate = Date()
        // After the premium purchase date is set, a newly built profile is expected to hide the
        // upgrade row.
        assertEquals(View.GONE, profile().findViewById<View>(R.id.rootUpgrade).visibility)
    }

    @Test
    fun photoIsUploadedAsAParseFileAndCanBeDeleted() {
        val userId = signIn()
        val profile = profile()
        profile.tap(R.id.profileLayout)
        // Row 1 of the photo dialog starts an activity for a picture. Its result is handed back
        // with a 4×4 bitmap under "data".
        pick(1)
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(profile).receiveResult(profile.next(), Activity.RESULT_OK, Intent().putExtra("data", photo))
        val url = waitFor { SessionManager.currentUser!!.avatarUrl }
        // The server's avatarImage file must end up with the same URL the session user reports.
        eventually { ParseUser.getQuery().get(userId).getParseFile("avatarImage")?.url?.takeIf { it == url } }
        // single() fails unless exactly one LoadingDialog was shown during the upload.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().single()
        waitFor { progress.isShowing.not().takeIf { it } }

        // Deleted while the uploaded photo is still loading into the profile picture.
        profile.tap(R.id.profileLayout)
        // Row 2 removes the photo, and the session user's file is expected to be cleared at once.
        pick(2)
        assertEquals(null, SessionManager.currentUser!!.avatarImageFile)
        // Runs the main looper and sleeps about two seconds in total, so any late load of the
        // removed photo can finish. The colour placeholder must still be showing afterwards.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profileLayout).findViewById<View>(R.id.color).visibility)
        // The server copy of the user loses its avatarImage once the delete reaches it.
        eventually { ParseUser.getQuery().get(userId).takeIf { it.getParseFile("avatarImage") == null } }
    }

    @Test
    fun changeEmailNeedsMatchingFieldsAndRenamesTheAccount() {
        val userId = signIn()
        val profile = profile()
        profile.tap(R.id.buttonChangeEmail)
        val request = profile.next()
        val change = AppStart.open<ChangeEmailActivity>(request)
        // The two addresses differ only in letter case, and they are expected to count as not
        // matching.
        change.type(R.id.textNewEmail, "New$id@Example.com")
        change.type(R.id.textConfirmNewEmail, "new$id@example.com")
        change.save()
        change.shows("Email addresses do not match")
        // A mismatch keeps the screen open.
        assertFalse(change.isFinishing)

        change.type(R.id.textConfirmNewEmail, "New$id@Example.com")
        change.save()
        // Finishing with RESULT_OK is the success signal. The server is expected to hold the
        // lowercased address as both email and username.
        waitFor { change.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
        val stored = ParseUser.getQuery().get(userId)
        assertEquals(listOf("new$id@example.com", "new$id@example.com"), listOf(stored.email, stored.username))
        // The result is fed back by hand, so the profile refreshes and shows the new username.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("new$id@example.com", profile.text(R.id.textUsername))
    }

    @Test
    fun changePasswordChecksTheCurrentPassword() {
        // Signs up from the anonymous start ("Get started"): the anonymous user becomes this account.
        val signUp = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get()
        // Typing the email and password, then tapping sign up, turns the anonymous session into
        // this account.
        signUp.type(R.id.textEmail, email)
        signUp.type(R.id.textPassword, "secret")
        signUp.tap(R.id.buttonSignUp)
        signUp.next()
        val profile = profile()
        profile.tap(R.id.buttonChangePassword)
        val change = AppStart.open<ChangePasswordActivity>(profile.next())
        change.type(R.id.textCurrentPassword, "wrong")
        change.type(R.id.textNewPassword, "newsecret")
        change.type(R.id.textConfirmNewPassword, "newsecret")
        change.save()
        // A wrong current password shows the error and does not change the password.
        change.shows(change.getString(R.string.change_password_error))

        change.type(R.id.textCurrentPassword, "secret")
        change.save()
        waitFor { change.isFinishing.takeIf { it } }
        // The new password logs in on the server.
        assertEquals(email, ParseUser.logIn(email, "newsecret").username)
        // The old password is expected to fail with OBJECT_NOT_FOUND. If no exception were thrown,
        // the cast of null would fail the test.
        assertEquals(ParseException.OBJECT_NOT_FOUND, runCatching { ParseUser.logIn(email, "secret") }.exceptionOrNull().let { (it as ParseException).code })
        // The session stays on the same account after the change.
        assertEquals(email, SessionManager.currentUser!!.username)
    }

    @Test
    fun signUpForAnonymousUsersAndLogOutForSignedInOnes() {
        val anonymous = profile()
        anonymous.tap(R.id.buttonSignUp)
        // For an anonymous user, sign-up is expected to open login with mode 1.
        assertEquals(1, anonymous.next().getIntExtra("mode", -1))

        val userId = signIn()
        val profile = profile()
        profile.tap(R.id.buttonLogoutCreateAccount)
        (AppStart.latestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val login = profile.next()
        // Logout is expected to open login in mode 1 as a new task, finish the profile and leave a
        // fresh anonymous user whose object id differs from the signed-out account.
        assertEquals(listOf("LoginActivity", "1"), listOf(login.component!!.className.substringAfterLast('.'), login.getIntExtra("mode", -1).toString()))
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(profile.isFinishing)
        assertTrue(SessionManager.currentUser!!.isAnonymous())
        assertNotEquals(userId, SessionManager.currentUser!!.objectId)
    }
}
