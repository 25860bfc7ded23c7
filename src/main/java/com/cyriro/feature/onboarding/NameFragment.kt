/*
 * Collects the user's first name during onboarding and links out to the terms of service and the
 * privacy policy. Both the keyboard action and the Continue button go through saveNameAndContinue.
 * That method logs the event, hands the EditText text to the host, then asks the host to move on.
 * The two link buttons share one UrlOpener built from the base activity.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.support.UrlOpener
import kotlinx.android.synthetic.main.fragment_onboarding_name.*

class NameFragment : OnboardingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every editor action, not only Done, so any IME action saves the
        // name and advances; a hardware Enter does so on its key down only. If the layout has no
        // EditText, the listener is simply not set.
        textFirstName.editText?.setOnEditorActionListener { _, _, event ->
            if (event == null || event.action == KeyEvent.ACTION_DOWN) saveNameAndContinue()
            true
        }
        buttonContinue.setOnClickListener {
            saveNameAndContinue()
        }
        // One opener serves both link listeners, and a new one is built each time the view is
        // created.
        val urlOpener = UrlOpener(baseActivity)
        buttonTermsOfService.setOnClickListener(TermsClickListener(urlOpener))
        buttonPrivacyPolicy.setOnClickListener(PrivacyClickListener(urlOpener))
    }

    private fun saveNameAndContinue() {
        EventTracker.logFirstNameEntered()
        // The text goes to the host exactly as typed, with no trimming and no empty check, so an
        // empty field saves an empty string. The !! throws if textFirstName has no EditText.
        host.saveFirstName(textFirstName.editText!!.text.toString())
        host.navigateNext()
    }

    companion object {

        fun newInstance(): NameFragment {
            return NameFragment().apply {
                arguments = Bundle()
            }
        }
    }


    // Each listener holds only the opener and ignores which view was clicked, so these two classes
    // differ only in the UrlOpener method they call.
    private class TermsClickListener(private val opener: UrlOpener) : View.OnClickListener {

        override fun onClick(v: View) {
            opener.openTermsOfService()
        }

    }

    private class PrivacyClickListener(private val opener: UrlOpener) : View.OnClickListener {

        override fun onClick(v: View) {
            opener.openPrivacyPolicy()
        }

    }
}
