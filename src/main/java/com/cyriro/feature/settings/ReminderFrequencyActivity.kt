/*
 * Shows a list of reminder frequencies, in hours, for the user to choose from. The caller passes
 * the current value in the intent. Picking a row sends that value back with RESULT_OK under the
 * same extra key and closes the screen, while the close icon only calls onBackPressed and sets no
 * result here.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.ui.DividerDecoration
import kotlinx.android.synthetic.main.activity_reminder_frequency.*

class ReminderFrequencyActivity : BaseActivity() {

    companion object {

        private const val EXTRA_FREQUENCY_HOURS = "reminder_frequency"

        fun newIntent(context: Context, frequencyHours: Int): Intent {
            return Intent(context, ReminderFrequencyActivity::class.java).apply {
                putExtra(EXTRA_FREQUENCY_HOURS, frequencyHours)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_reminder_frequency, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.reminder_frequency)
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Defaults to 0 when the caller passed no value; the adapter marks as selected the row
        // whose value equals this one.
        val initialFrequencyHours = intent.getIntExtra(EXTRA_FREQUENCY_HOURS, 0)
        val adapter = ReminderFrequencyAdapter(initialFrequencyHours) { frequencyHours ->
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FREQUENCY_HOURS, frequencyHours))
            finish()
        }
        val context = this@ReminderFrequencyActivity
        list.apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerDecoration(context))
            // With nested scrolling turned off, the list does not pass its scroll events to an
            // enclosing scrolling parent.
            isNestedScrollingEnabled = false
            setAdapter(adapter)
        }
    }
}
