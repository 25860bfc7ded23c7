/*
 * Shows a help page from a bundled HTML asset under a toolbar whose back arrow closes the screen,
 * and other screens open it through createIntent. The viewed event is logged only on a fresh
 * start.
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
import com.cyriro.extensions.loadAsset
import kotlinx.android.synthetic.main.activity_helpful_info.*

class HelpfulInfoActivity : BaseActivity() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_helpful_info, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // A non-null bundle means the activity is being recreated, for example after rotation, so
    // skipping the log here keeps one event per visit.
    if (savedInstanceState == null) {
      EventTracker.logViewedHelpfulInfo()
    }

    toolbar.apply {
      setTitle(R.string.helpful_information)
      setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
      setNavigationOnClickListener {
        onBackPressed()
      }
    }

    // Load the help page into the web view
    webView.loadAsset("html/index.html")
  }

  companion object {

    fun createIntent(context: Context): Intent {
      return Intent(context, HelpfulInfoActivity::class.java)
    }
  }
}
