/*
 * Shows every given subject, sorted by best or worst through a toggle group. Tapping a subject
 * opens its details. The list does not travel in the Intent: newIntent and onSaveInstanceState
 * store it in App under "subjects", and restoreState takes it back. Because subjects is lateinit
 * and read in onViewCreated, restoreState must have set it before then.
 */
package com.cyriro.feature.readiness

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.model.Subject
import com.cyriro.ui.DividerDecoration
import kotlinx.android.synthetic.main.activity_subject_progress.*

class SubjectProgressActivity : BaseActivity() {

    private lateinit var adapter: SubjectAdapter
    private lateinit var subjects: List<Subject>

    companion object {

        // The returned Intent carries no extras. The list is reachable only through App's
        // "subjects" slot.
        fun newIntent(context: Context, subjects: List<Subject>): Intent {
            val intent = Intent(context, SubjectProgressActivity::class.java)
            App.instance.putExtra("subjects", subjects)
            return intent
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_subject_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.subject_progress_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Disabled because the list comes in ready-made and this screen has no load to refresh.
        swipeRefreshLayout.isEnabled = false

        list.isNestedScrollingEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        adapter = SubjectAdapter(limited = false, listener = object : SubjectAdapter.SubjectListener {
            // Left empty, so selecting subjects here does nothing.
            override fun onSubjectsSelected(subjects: List<Subject>) {
            }

            override fun onSubjectClick(subject: Subject) {
                startActivity(SubjectProgressDetailsActivity.newIntent(this@SubjectProgressActivity, subject))
            }
        })
        list.adapter = adapter
        adapter.setItems(subjects)
        // The initial toggle and sort match the listener's mapping: the worst toggle means
        // isBestToWorst = true.
        toggleSort.setToggled(R.id.toggle_worst_subject, true)
        adapter.sortItems(isBestToWorst = true)
        toggleSort.setOnToggledListener { toggle, _ ->
            when (toggle.id) {
                R.id.toggle_best_subject -> adapter.sortItems(isBestToWorst = false)
                R.id.toggle_worst_subject -> adapter.sortItems(isBestToWorst = true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the list again so that restoreState can take it back after the activity is
        // recreated.
        App.instance.putExtra("subjects", subjects)
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        // If the slot holds nothing, this returns false before subjects is assigned. The value is
        // cast to List<Subject> without checking its element type.
        subjects = App.instance.takeExtra("subjects") as List<Subject>? ?: return false
        return true
    }

}
