/*
 * Lists an exam's questions so the user can jump to one, returning the chosen index to the caller.
 * The question records pass through App.instance's extra store, while the answer-status flag and
 * starting index ride on the Intent. A row click puts "index" into an RESULT_OK result and closes
 * the screen with a slide animation.
 */
package com.cyriro.feature.exam

import android.app.Activity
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
import com.cyriro.model.QuestionRecord
import com.cyriro.ui.DividerDecoration
import kotlinx.android.synthetic.main.activity_exam_question_list.*

class ExamQuestionListActivity : BaseActivity() {

    companion object Launcher {
        fun createIntent(context: Context, records: List<QuestionRecord>, showAnswerStatus: Boolean, currentIndex: Int): Intent {
            return Intent(context, ExamQuestionListActivity::class.java).apply {
                // Only the records go through App.instance. The two primitives are ordinary Intent
                // extras, read back in onViewCreated.
                App.instance.putExtra(PREF_RECORDS, records)
                putExtra(KEY_SHOW_ANSWER_STATUS, showAnswerStatus)
                putExtra(KEY_CURRENT_INDEX, currentIndex)
            }
        }

        private const val PREF_RECORDS = "ExamQuestionListActivity.records"

        private const val KEY_SHOW_ANSWER_STATUS = "show_answer_status"
        private const val KEY_CURRENT_INDEX = "current_index"
    }

    private lateinit var adapterQuestions: RecordNavigatorAdapter
    // Assigned in restoreState, which must run before onViewCreated builds the adapter from it.
    private lateinit var records: List<QuestionRecord>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_question_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Without the extras, answer status is shown and the list starts at position 0.
        val showAnswerStatus = intent.getBooleanExtra(KEY_SHOW_ANSWER_STATUS, true)
        val currentIndex = intent.getIntExtra(KEY_CURRENT_INDEX, 0)
        adapterQuestions = RecordNavigatorAdapter(records, showAnswerStatus, currentIndex) { index ->
            val data = Intent().apply {
                // The caller reads the chosen position from the "index" extra of an RESULT_OK
                // result.
                putExtra("index", index)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapterQuestions
        list.addItemDecoration(DividerDecoration(this))
        list.scrollToPosition(currentIndex)
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        val records = App.instance.takeExtra<List<QuestionRecord>>(PREF_RECORDS)
        return if (records != null) {
            this.records = records
            true
        } else false
    }

    override fun finish() {
        super.finish()
        // The transition is set after super.finish so it applies to this closing, including the
        // close after a row click.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_from_top)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The records are stored again so restoreState can find them when the activity is
        // recreated.
        App.instance.putExtra(PREF_RECORDS, records)
    }
}
