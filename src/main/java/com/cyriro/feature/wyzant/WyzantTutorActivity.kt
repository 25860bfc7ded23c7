/*
 * Shows a list of tutors loaded through the app's wyzantHelper, with pull-to-refresh and a retry
 * action when loading fails. onViewCreated sets up the toolbar, the list and its adapter, then
 * calls loadTutors. loadTutors shows the spinner, subscribes to fetchTutors and passes the result
 * to WyzantTutorAdapter.updateTutors. Tapping a tutor row opens WyzantTutorDetailActivity for that
 * tutor.
 */
package com.cyriro.feature.wyzant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.ui.DividerDecoration
import kotlinx.android.synthetic.main.activity_wyzant_tutor.*
import timber.log.Timber

class WyzantTutorActivity : BaseActivity() {
    private lateinit var adapter: WyzantTutorAdapter

    companion object {
        fun createIntent(context: Context) =
                Intent(context, WyzantTutorActivity::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.activity_wyzant_tutor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Logs the list view only on a fresh start, not when the activity is recreated from saved
        // state, such as after a rotation.
        if (savedInstanceState == null) {
            EventTracker.logViewedTutorList()
        }
        toolbar.setTitle(R.string.find_your_tutor)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        swipeRefreshLayout.setOnRefreshListener {
            // A pull-to-refresh first clears the helper's tutors, then reloads through the same
            // path as the first load.
            App.instance.wyzantHelper.clearTutors()
            loadTutors()
        }
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        adapter = WyzantTutorAdapter {
            startActivity(WyzantTutorDetailActivity.createIntent(this, it))
        }
        list.adapter = adapter
        loadTutors()
    }

    private fun loadTutors() {
        // Hides the empty text before each load so that an earlier empty result is not shown while
        // the spinner runs.
        textEmpty.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = true
        App.instance.wyzantHelper.fetchTutors()
                .bindSingleToActivity(this)
                .subscribe({
                    swipeRefreshLayout.isRefreshing = false
                    // An empty result shows the empty text but still updates the adapter, which
                    // then holds only its header row.
                    textEmpty.visibility = if (it.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    adapter.updateTutors(it)
                }, {
                    Timber.e(it)
                    swipeRefreshLayout.isRefreshing = false
                    // The indefinite snackbar stays until the user acts. Retry calls loadTutors
                    // again, and the number of retries is not limited.
                    Snackbar.make(contentView, R.string.unable_to_find_tutors, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry) {
                                loadTutors()
                            }
                            .show()
                })
    }

}
