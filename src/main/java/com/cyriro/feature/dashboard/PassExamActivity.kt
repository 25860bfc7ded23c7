/*
 * Asks the user how their exam went and routes the answer. "Not great" and "passed" each log an
 * event and open their own follow-up screen with a fade, while "not sure" schedules a later
 * reminder and closes. Close and background taps just go back. Every finish call plays this
 * class's fade-out transition.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.startActivityWithFade
import com.cyriro.scheduling.PromptPassFailJob
import kotlinx.android.synthetic.main.activity_pass_exam.*
import java.util.concurrent.TimeUnit

class PassExamActivity : BaseActivity() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_pass_exam, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    buttonClose.setOnClickListener {
      onBackPressed()
    }
    viewBackground.setOnClickListener {
      onBackPressed()
    }
    buttonNotGreat.setOnClickListener {
      EventTracker.logExitSurveyFailed()
      val intent = PassFailureActivity.createIntent(this)
      startActivityWithFade(intent)
      // Finishing right after starting the follow-up screen removes this survey from the back
      // stack, so going back from the follow-up does not return here.
      finish()
    }
    buttonPassed.setOnClickListener {
      EventTracker.logExitSurveyPassed()
      val intent = PassSuccessActivity.createIntent(this)
      startActivityWithFade(intent)
      finish()
    }
    buttonNotSure.setOnClickListener {
      EventTracker.logExitSurveyNotSure()
      // The brand config gives the wait in whole days, so 3 days becomes 259,200,000 ms passed to
      // the reminder job.
      val intervalDays = App.instance.brandConfig.promptIntervalDays
      val intervalMillis = TimeUnit.DAYS.toMillis(intervalDays.toLong())
      PromptPassFailJob.schedule(intervalMillis)
      finish()
    }
  }

  /**
   * The transition is set after super.finish so the closing screen uses the fade_out animation,
   * paired with do_nothing for the screen underneath.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
  }

  companion object {

    fun createIntent(context: Context): Intent {
      return Intent(context, PassExamActivity::class.java)
    }
  }
}
