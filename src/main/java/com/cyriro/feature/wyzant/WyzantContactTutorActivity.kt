/*
 * Shows a form for contacting the tutor passed in through the intent, prefilled from the current
 * user, and submits it through the app's wyzant helper. onViewCreated unwraps the tutor, wires up
 * the toolbar and the contact button, and calls populateFieldsAndFocus. The button runs
 * sendRequest, which first validates the fields. It then blocks double submission with the sending
 * flag, shows a progress dialog and subscribes to the contact completable, bound to this activity.
 * On success it logs an event, sets RESULT_OK and finishes. On failure it clears the flag, hides
 * the dialog and shows the error in a Snackbar, and the form stays open for another try.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.setTextSafely
import com.cyriro.loading.LoadingDialog
import com.cyriro.model.WyzantTutor
import com.cyriro.ui.Dialogs
import kotlinx.android.synthetic.main.activity_wyzant_contact_tutor.*
import org.parceler.Parcels

class WyzantContactTutorActivity : BaseActivity() {

  companion object {

    /**
     * The tutor is wrapped under "contact_tutor", the key that onViewCreated unwraps.
     */
    fun createIntent(context: Context, tutor: WyzantTutor): Intent {
      return Intent(context, WyzantContactTutorActivity::class.java).apply {
        putExtra("contact_tutor", Parcels.wrap(tutor))
      }
    }
  }

  /**
   * Assigned in onViewCreated, before the contact button has a listener that could read it.
   */
  private lateinit var tutor: WyzantTutor
  /**
   * True from submission until the completable ends, whether it succeeds or fails.
   */
  private var sending = false
  private var progressDialog: LoadingDialog? = null

  private fun isValidEmail(email: CharSequence?): Boolean {
    // An empty or null value fails before the pattern is tried.
    return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
  }

  /**
   * Focus goes to the first of first name, last name and email that is still empty after
   * prefilling; the zip code, which is never prefilled, gets focus only when all three have text.
   */
  private fun populateFieldsAndFocus() {
    val user = currentUser()

    setTextSafely(this.textFirstName, user.firstName)
    setTextSafely(this.textLastName, user.lastName)
    setTextSafely(this.textEmail, user.email)

    if (this.textFirstName.editText!!.text.toString().isEmpty()) {
      this.textFirstName.requestFocus()
    } else if (this.textLastName.editText!!.text.toString().isEmpty()) {
      this.textLastName.requestFocus()
    } else if (this.textEmail.editText!!.text.toString().isEmpty()) {
      this.textEmail.requestFocus()
    } else {
      this.textZipCode.requestFocus()
    }
  }

  private fun validateFields(): Boolean {
    // Checks run in order and only the first failure is reported; for example, a blank last name
    // with a bad email shows only the last-name message.
    val errorMessage: String? = when {
      this.textFirstName.editText!!.text.toString().isBlank() -> "First name field required. Please update it and try again."
      this.textLastName.editText!!.text.toString().isBlank() -> "Last name field required. Please update it and try again."
      !isValidEmail(this.textEmail.editText!!.text.toString()) -> "A valid email address is required. Please update it and try again."
      // Only the length is checked, so "abcde" passes and any value of four or fewer characters
      // fails.
      this.textZipCode.editText!!.text.toString().length < 5 -> "A valid zip code is required. Please update it and try again."
      else -> null
    }

    if (errorMessage != null) {
      Snackbar.make(this.rootView(), errorMessage, Snackbar.LENGTH_LONG).show()
      return false
    } else {
      return true
    }
  }

  private fun showSendingDialog() {
    // Any earlier dialog is dismissed first, so that replacing the reference does not leave it on
    // screen with no way to close it.
    hideProgressDialog()
    progressDialog = Dialogs.showProgress(this, "Contacting your tutor", false)
  }

  private fun hideProgressDialog() {
    progressDialog?.dismiss()
  }

  private fun sendRequest() {
    if (!validateFields()) return

    // A second tap while a request is in flight is dropped, so the tutor is contacted only once
    // per submission.
    if (sending) {
      return
    }

    sending = true
    showSendingDialog()

    val helper = App.getInstance().wyzantHelper
    helper
        .contactTutor(this.tutor,
            this.textFirstName.editText!!.text.toString(),
            this.textLastName.editText!!.text.toString(),
            this.textEmail.editText!!.text.toString(),
            "0000000000",
            this.textZipCode.editText!!.text.toString()
        )
        .bindCompletableToActivity(this@WyzantContactTutorActivity)
        .subscribe({
          EventTracker.logSubmittedTutorForm()

          sending = false

          hideProgressDialog()

          // RESULT_OK lets the activity that launched this form know that the request was sent.
          setResult(Activity.RESULT_OK)
          finish()
        }, { error ->
          sending = false

          hideProgressDialog()

          // The error's own message is shown when it has one; otherwise the generic text is used.
          val message = error?.message ?: "Uh oh! Looks like there was an issue sending your request. Please try again later."
          Snackbar.make(this.rootView(), message, Snackbar.LENGTH_LONG).show()
        })
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_wyzant_contact_tutor, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    this.tutor = Parcels.unwrap<WyzantTutor>(this.intent.getParcelableExtra("contact_tutor"))!!

    this.toolbar.setTitle(R.string.get_in_touch)
    this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    this.toolbar.setNavigationOnClickListener { this.onBackPressed() }
    // Each view creation starts with no request in flight, so the button works at once.
    this.sending = false

    this.buttonContact.setOnClickListener {
      sendRequest()
    }

    populateFieldsAndFocus()
  }
}
