/*
 * Shows the first onboarding screen, which offers two ways into LoginActivity. Each way passes its
 * own integer to LoginActivity.createIntent and logs its own analytics event.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.feature.login.LoginActivity
import kotlinx.android.synthetic.main.activity_onboarding_splash.*

class OnboardingSplashActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, OnboardingSplashActivity::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The event is logged after startActivity. This screen is not finished, so pressing back
        // on the login screen returns here.
        buttonGetStarted.setOnClickListener {
            val intent = LoginActivity.createIntent(this, 0)
            startActivity(intent)
            EventTracker.logGetStarted()
        }
        rootAlreadyHaveAccount.setOnClickListener {
            val intent = LoginActivity.createIntent(this, 3)
            startActivity(intent)
            EventTracker.logLogIn()
        }
    }

}
