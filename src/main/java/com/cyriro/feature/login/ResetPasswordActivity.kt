/*
 * Lets the user request a password-reset email. The screen is prefilled with an address passed in
 * the launching intent. The reset button validates the field, calls
 * SessionManager.requestPasswordReset with the typed address and shows a progress indicator while
 * waiting. On success a toast names the address and the screen closes; on failure the error is
 * logged and a snackbar shows text that depends on the exception type. The keyboard helper is
 * created in onViewCreated, which is also where the button listener is set, so submitReset never
 * runs before it exists.
 */
package com.cyriro.feature.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.commit451.addendum.hide
import com.commit451.addendum.show
import com.commit451.teleprinter.Teleprinter
import com.parse.ParseException
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.exam.PasswordResetException
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.ui.FormValidator
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPasswordActivity : BaseActivity() {

    companion object {

        /**
         * The email may be null. It is stored under the "email" extra, which the email property
         * below reads back.
         */
        fun createIntent(context: Context, email: String?): Intent {
            return Intent(context, ResetPasswordActivity::class.java).apply {
                putExtra("email", email)
            }
        }

    }

    // Read once, on first use. The cast to String? lets a null extra through, and onViewCreated
    // then leaves the field empty.
    private val email by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("email") as String? }

    private fun submitReset() {
        teleprinter.hideKeyboard()
        val emailField = findViewById<TextInputLayout>(R.id.textEmail)
        // Returns here with no network call when the field is empty; the validator is given the
        // required_field text to show.
        val isValid = FormValidator.validateRequired(getString(R.string.required_field), emailField)
        if (!isValid) return

        // Uses the text currently in the field, not the email extra, so an address the user edited
        // is what gets sent.
        val email = findViewById<TextInputLayout>(R.id.textEmail).editText!!.text.toString()
        progress.show()
        SessionManager.requestPasswordReset(email).bindCompletableToActivity(this).subscribe({
            progress.hide()
            showSuccessAndFinish()
        }, { e ->
            progress.hide()
            showErrorSnackbar(e)
        })
    }

    private fun showSuccessAndFinish() {
        val input = findViewById<TextInputLayout>(R.id.textEmail)
        // The address is read again from the field, so the toast names the same text that was
        // submitted.
        val email = input.editText!!.text.toString()
        val message = String.format(getString(R.string.reset_success), email)
        Toast.makeText(this@ResetPasswordActivity, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun showErrorSnackbar(e: Throwable) {
        timber.log.Timber.e(e)
        // A ParseException with code EMAIL_NOT_FOUND and any PasswordResetException both produce
        // the reset_failed_no_user text with the typed address. Other ParseException codes and all
        // other errors leave this null, which falls back to the generic reset_failed text.
        val emailString =
                if (e is ParseException) {
                    if (e.code == ParseException.EMAIL_NOT_FOUND) {
                        val input = findViewById<TextInputLayout>(R.id.textEmail)
                        val email = input.editText!!.text.toString()
                        String.format(getString(R.string.reset_failed_no_user), email)
                    } else null
                } else if (e is PasswordResetException) {
                    val input = findViewById<TextInputLayout>(R.id.textEmail)
                    val email = input.editText!!.text.toString()
                    String.format(getString(R.string.reset_failed_no_user), email)
                } else null

        Snackbar.make(rootView(), emailString ?: getString(R.string.reset_failed), Snackbar.LENGTH_LONG).show()
    }

    private lateinit var teleprinter: Teleprinter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)

        toolbar.setTitle(R.string.reset_password)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (email != null) {
            textEmail.editText?.setText(email)
        }

        buttonReset.setOnClickListener { submitReset() }
    }

}
