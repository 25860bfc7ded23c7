/*
 * Follow-up screen for a user who passed. It offers a feedback message composer and, when the
 * brand config lists other apps, shows them in a list whose rows open the Play Store page for that
 * app. With no listed apps a fallback message is shown instead and the adapter is never created.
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
import com.cyriro.apps.OtherApps.OtherApp
import com.cyriro.base.BaseActivity
import com.cyriro.support.IntercomManager
import com.cyriro.support.PlayStoreHelper
import com.cyriro.viewholder.RelatedAppViewHolder
import kotlinx.android.synthetic.main.activity_pass_success.*

class PassSuccessActivity : BaseActivity() {

  // This is assigned only in the non-empty branch of onViewCreated. Row click handlers read it,
  // which works because rows exist only after it is set.
  private lateinit var adapter: com.commit451.aloy.AloyAdapter<OtherApp, RelatedAppViewHolder>

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_pass_success, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val otherApps = App.instance.brandConfig.otherApps

    buttonClose.setOnClickListener {
      onBackPressed()
    }
    buttonHowYouDid.setOnClickListener {
      EventTracker.logExitSurveyFeedback()
      IntercomManager.intercomClient?.displayMessageComposer()
      finish()
    }

    if (otherApps.isEmpty()) {
      textMessage.setText(R.string.pass_success_no_related)
    } else {

      adapter = com.commit451.aloy.AloyAdapter(
          { parent, i ->
            RelatedAppViewHolder.create(parent).apply {
              itemView.setOnClickListener {
                // The position is looked up when the row is clicked rather than captured at
                // creation, because one view holder is reused for different rows.
                val otherApp = adapter.items[com.commit451.adapterlayout.AdapterLayout.getAdapterPosition(this)]
                otherApp.apply {
                  // Apps without a package name do nothing when tapped, and the cross-sell event
                  // is logged only when a name is also present.
                  packageName?.let { packageName ->
                    name?.let { EventTracker.logCrossSell(it) }
                    PlayStoreHelper.openPlayStore(this@PassSuccessActivity, packageName)
                  }
                }
              }
            }
          },
          { holder, pos, otherApp ->
            holder.bind(otherApp)
          }
      )

      listOtherApps.setAdapter(adapter)
      adapter.addAll(otherApps)
    }
  }

  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
  }

  companion object {

    fun createIntent(context: Context): Intent {
      return Intent(context, PassSuccessActivity::class.java)
    }
  }
}
