/*
 * Signs a user in by email, email sign-up, Facebook or Twitter, or lets them skip, then routes
 * them on. The mode extra set by createIntent decides the title, whether back and skip show, and
 * whether the flow counts as onboarding. Each path builds a Completable that signIn runs bound to
 * the activity, showing progress and turning failures into a message. On success, finishSignIn
 * opens the next screen as a new task. Social sign-in only knows after completion whether the
 * result is a new account, so signIn takes that answer as a lambda read on success.
 */
package com.cyriro.feature.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import bolts.Task
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.exceptions.NoConnectionException
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.support.LoginManager
import com.cyriro.ui.FormValidator
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import com.parse.twitter.ParseTwitterUtils
import io.reactivex.Completable
import kotlinx.android.synthetic.main.activity_login.*
import timber.log.Timber
import java.util.concurrent.CancellationException

class LoginActivity : BaseActivity() {

    companion object Navigator {
        private const val EXTRA_MODE = "mode"

        /**
         * Modes: 0 get started (onboarding), 1 from the drawer, profile, settings or an upgrade,
         * 3 "I already have an account" (onboarding), 4 after a log out.
         */
        fun createIntent(context: Context, mode: Int): Intent {
            return Intent(context, LoginActivity::class.java).putExtra(EXTRA_MODE, mode)
        }
    }

    /**
     * Read once on first use; a missing extra gives 0, the get-started mode.
     */
    private val mode by lazy(LazyThreadSafetyMode.NONE) { intent.getIntExtra(EXTRA_MODE, 0) }

    private val isOnboarding get() = mode == 0 || mode == 3

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret))
        // Only mode 3 shows the log-in title; modes 0, 1 and 4 show the create-account title.
        toolbar.setTitle(if (mode == 3) R.string.login_title_log_in else R.string.login_title_create_account)
        if (mode == 1) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
            toolbar.setNavigationOnClickListener { onBackPressed() }
            buttonSkip.visibility = View.GONE
        }

        buttonLogIn.setOnClickListener {
            if (validate()) {
                EventTracker.logEmailAuth(isOnboarding)
                // editText!! assumes the layout holds an EditText; the logged-in user is passed to
                // LoginManager.logIn, and false sends a successful log-in to the dashboard.
                signIn(SessionManager.login(this, email(), textPassword.editText!!.text.toString())
                        .flatMapCompletable { LoginManager.logIn(it, App.instance.versionChecker) }, false)
            }
        }
        buttonSignUp.setOnClickListener {
            if (validate()) {
                EventTracker.logSignUpEmail(!isOnboarding)
                // Signing up while the anonymous user is current turns that user into this account.
                val user = UserAccount()
                user.username = email()
                user.email = email()
                user.setPassword(textPassword.editText!!.text.toString())
                // defer delays the blocking signUp until signIn subscribes, so an exception it
                // throws reaches signIn's error handler instead of escaping the click listener.
                signIn(Completable.defer {
                    user.signUp()
                    LoginManager.signUp(user)
                }, true)
            }
        }
        buttonFacebook.setOnClickListener {
            EventTracker.logFacebookAuth(isOnboarding)
            signInSocial(ParseFacebookUtils.logInWithReadPermissionsInBackground(this, LoginManager.getFacebookPermissions()))
        }
        buttonTwitter.setOnClickListener {
            EventTracker.logTwitterAuth(isOnboarding)
            signInSocial(ParseTwitterUtils.logInInBackground(this))
        }
        buttonForgotPassword.setOnClickListener {
            EventTracker.logForgotPassword()
            startActivity(ResetPasswordActivity.createIntent(this, email()))
        }
        buttonSkip.setOnClickListener {
            if (isOnboarding) {
                EventTracker.logAnonymousOnboarding()
            }
            // Skipping counts as new, so from onboarding it continues to the onboarding pages.
            finishSignIn(true)
        }
    }

    /**
     * Trimmed and lowercased so differently typed forms of one address give the same username.
     */
    private fun email() = textEmail.editText!!.text.toString().trim().toLowerCase()

    private fun validate() = FormValidator.validateRequired(getString(R.string.required_field), textEmail, textPassword)

    /**
     * The anonymous user is linked to the social account, which makes it a new account; when the
     * account already exists Parse logs in to it instead, under another user id.
     */
    private fun signInSocial(task: Task<ParseUser>) {
        // Read before the task result is used, so it holds the id of the user who was current when
        // the button was tapped.
        val anonymousId = SessionManager.currentUser?.objectId
        var isNew = false
        signIn(Completable.defer {
            // Blocks until the Bolts task finishes; cancellation and failure become exceptions so
            // signIn handles them like any other error.
            task.waitForCompletion()
            if (task.isCancelled) throw CancellationException()
            if (task.isFaulted) throw task.error
            val user = task.result
            // Example: anonymous id abc and returned user id abc means the account was just
            // linked, so it signs up; any other id means an existing account, so it logs in.
            isNew = user.objectId == anonymousId
            if (isNew) LoginManager.signUp(user) else LoginManager.logIn(user, App.instance.versionChecker)
        }, { isNew })
    }

    private fun signIn(completable: Completable, isNew: Boolean) = signIn(completable, { isNew })

    private fun signIn(completable: Completable, isNew: () -> Boolean) {
        progress.visibility = View.VISIBLE
        completable.bindCompletableToActivity(this)
                .subscribe({
                    progress.visibility = View.GONE
                    finishSignIn(isNew())
                }, {
                    Timber.e(it)
                    progress.visibility = View.GONE
                    // A cancelled sign-in hides the progress without showing a message.
                    if (it !is CancellationException) {
                        // Checked in order: no connection first, then Parse codes for a missing
                        // account or email, then codes for a taken username or email, and
                        // otherwise a general failure.
                        showError(getString(when {
                            it is NoConnectionException -> R.string.login_failed_no_connection
                            it is ParseException && (it.code == ParseException.OBJECT_NOT_FOUND || it.code == ParseException.EMAIL_NOT_FOUND) -> R.string.login_failed_credentials
                            it is ParseException && (it.code == ParseException.USERNAME_TAKEN || it.code == ParseException.EMAIL_TAKEN) -> R.string.login_failed_taken
                            else -> R.string.login_failed
                        }))
                    }
                })
    }

    /**
     * A new account (or going on without one) from onboarding continues with the onboarding
     * pages; any other sign-in lands on the dashboard, with the screens before it cleared.
     */
    private fun finishSignIn(isNew: Boolean) {
        val intent = if (isNew && isOnboarding) OnboardingCreateAccountActivity.createIntent(this) else DashboardActivity.createIntent(this)
        intent.setNewTaskFlags()
        startActivity(intent)
        finish()
    }
}
