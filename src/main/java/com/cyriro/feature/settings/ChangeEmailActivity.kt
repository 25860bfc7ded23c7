/*
 * Lets the signed-in user replace their email address. The toolbar's save action runs
 * validateAndSubmit, which checks the form and sends the lowercased address through updateEmail
 * only if every check passes. On success it posts a UserUpdatedEvent, reports RESULT_OK to the
 * caller and closes the screen. On failure it logs the error and shows a message while the screen
 * stays open.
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
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.updateEmail
import com.cyriro.state.UserUpdatedEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.NetworkUtils
import timber.log.Timber
import kotlinx.android.synthetic.main.activity_change_email.*

class ChangeEmailActivity : BaseActivity() {

    companion object {

        /**
         * Carries no extras, so the screen needs nothing from the caller and starts with an empty
         * form.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ChangeEmailActivity::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_change_email, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.change_email)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.save)
        // Only the save item is handled and consumed here; any other item id returns false and
        // falls through to default handling.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> {
                    validateAndSubmit()
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener false
        }
    }

    // Every check runs even after an earlier one fails, so one tap can produce the field error,
    // the mismatch message and the connectivity message together; valid stays true only if none of
    // them trips.
    private fun validateAndSubmit() {
        val layoutNewEmail = findViewById<TextInputLayout>(R.id.textNewEmail)
        val error = getString(R.string.required_field)
        var valid = true

        if (layoutNewEmail.editText!!.text.isNullOrEmpty()) {
            layoutNewEmail.error = error
            valid = false
        } else {
            layoutNewEmail.error = null
        }

        val newEmail = layoutNewEmail.editText!!.text.toString()
        val confirmNewEmail = findViewById<TextInputLayout>(R.id.textConfirmNewEmail).editText!!.text.toString()

        if (newEmail != confirmNewEmail) {
            showError("Email addresses do not match")
            valid = false
        }

        if (!NetworkUtils.isConnected(this)) {
            showError(getString(R.string.no_internet_error), Snackbar.LENGTH_LONG)
            valid = false
        }

        if (valid) {
            val email = layoutNewEmail.editText!!.text.toString().toLowerCase()
            currentUser().updateEmail(email)
                    .bindCompletableToActivity(this)
                    .subscribe({
                        EventBusRegistry.post(UserUpdatedEvent())
                        showMessage("Email updated")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }, { error ->
                        Timber.e(error)
                        showError("Unable to change email")
                    })
        }
    }
}
