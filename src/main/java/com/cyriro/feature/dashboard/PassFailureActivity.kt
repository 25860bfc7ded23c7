/*
 * Follow-up screen for a user who reports not passing. It offers going back to study, opening a
 * support message composer, or opening the helpful-info screen, and only the last two choices log
 * an analytics event. Background, close and back-to-studying taps all just go back.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.support.IntercomManager
import kotlinx.android.synthetic.main.activity_pass_failure.*

class PassFailureActivity : BaseActivity() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_pass_failure, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    viewBackground.setOnClickListener {
      onBackPressed()
    }
    buttonClose.setOnClickListener {
      onBackPressed()
    }
    buttonBackToStudying.setOnClickListener {
      onBackPressed()
    }
    buttonDropUsALine.setOnClickListener {
      EventTracker.logExitSurveyContact()
      // With a null client the composer call is skipped, but the screen still finishes.
      IntercomManager.intercomClient?.displayMessageComposer()
      finish()
    }
    buttonHelpfulStudyInformation.setOnClickListener {
      EventTracker.logExitSurveyHelpfulInfo()
      val intent = HelpfulInfoActivity.createIntent(this)
      // This uses a plain startActivity, unlike the fade used to reach this screen, and finish
      // still applies this class's fade-out.
      startActivity(intent)
      finish()
    }
  }

  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
  }

  companion object {

    fun createIntent(context: Context): Intent {
      return Intent(context, PassFailureActivity::class.java)
    }
  }
}
