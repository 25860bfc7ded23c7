/*
 * Lets the signed-in user change their password by entering the current one and then the new one
 * twice. All validation and submission live in the toolbar's save handler, which hides the
 * keyboard and checks the fields. If every check passes, it calls changePassword with the current
 * and new values while a progress dialog is shown. Success reports RESULT_OK and closes the
 * screen, while failure logs the error and leaves the form in place.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.teleprinter.Teleprinter
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.changePassword
import com.cyriro.support.NetworkUtils
import com.cyriro.ui.Dialogs
import timber.log.Timber
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ChangePasswordActivity::class.java)
        }
    }

    // Created in onViewCreated, so it must not be used before the view has been set up.
    private lateinit var teleprinter: Teleprinter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_change_password, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)
        toolbar.setTitle(R.string.change_password)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.save)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> {
                    teleprinter.hideKeyboard()
                    var valid = true
                    val error = getString(R.string.required_field)

                    // The required-field checks are nested: each later field is checked only if
                    // the earlier ones are filled, so one tap marks at most one field as missing.
                    val layoutCurrentPassword = findViewById<TextInputLayout>(R.id.textCurrentPassword)
                    if (layoutCurrentPassword.editText!!.text.isNullOrEmpty()) {
                        layoutCurrentPassword.error = error
                        valid = false
                    } else {
                        layoutCurrentPassword.error = null
                    }

                    if (valid) {
                        val layoutNewPassword = findViewById<TextInputLayout>(R.id.textNewPassword)
                        if (layoutNewPassword.editText!!.text.isNullOrEmpty()) {
                            layoutNewPassword.error = error
                            valid = false
                        } else {
                            layoutNewPassword.error = null
                        }

                        if (valid) {
                            val layoutConfirmNewPassword = findViewById<TextInputLayout>(R.id.textConfirmNewPassword)
                            if (layoutConfirmNewPassword.editText!!.text.isNullOrEmpty()) {
                                layoutConfirmNewPassword.error = error
                                valid = false
                            } else {
                                layoutConfirmNewPassword.error = null
                            }
                        }
                    }

                    // These reads and the mismatch check run whether or not the required-field
                    // checks passed, so empty new and confirm fields compare equal and add no
                    // mismatch message.
                    val newPassword = findViewById<TextInputLayout>(R.id.textNewPassword).editText!!.text.toString()
                    val confirmNewPassword = findViewById<TextInputLayout>(R.id.textConfirmNewPassword).editText!!.text.toString()

                    if (newPassword != confirmNewPassword) {
                        showError("Passwords do not match")
                        valid = false
                    }

                    // The connectivity check also runs regardless of earlier results, so a failed
                    // field check can still be followed by a no-internet message.
                    if (!NetworkUtils.isConnected(this)) {
                        showError(getString(R.string.no_internet_error), Snackbar.LENGTH_LONG)
                        valid = false
                    }

                    if (valid) {
                        // The dialog is shown before the request starts and is dismissed in both
                        // callbacks, so neither outcome leaves it on screen.
                        val dialog = Dialogs.showProgress(this)
                        // The current password is read only once all checks pass and is sent
                        // together with the new password.
                        val currentPassword = findViewById<TextInputLayout>(R.id.textCurrentPassword).editText!!.text.toString()
                        currentUser().changePassword(currentPassword, newPassword)
                                .bindCompletableToActivity(this)
                                .subscribe({
                                    dialog.dismiss()
                                    showMessage(getString(R.string.password_updated))
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }, { error ->
                                    Timber.e(error)
                                    dialog.dismiss()
                                    showError(getString(R.string.change_password_error))
                                })
                    }

                    // Save is consumed whether or not the form was valid.
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener false
        }
    }
}
