/*
 * Shows one exam's answer records in tabs built by ReviewTabsAdapter, optionally limited to a
 * knowledge area, and opens ReviewExamActivity for a selected record. Only the knowledge area
 * travels in the Intent. The exam and the records are handed over through App.instance with
 * putExtra and takeExtra. restoreState takes them back and reports whether both were present.
 * onSaveInstanceState puts them again so that a recreated instance can take them.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.exam.Exam
import com.cyriro.model.AnswerRecord
import kotlinx.android.synthetic.main.activity_exam_metrics_category.*

class ExamMetricsCategoryActivity : BaseActivity(), ExamQuestionsFragment.Listener {

    lateinit var exam: Exam
    lateinit var records: List<AnswerRecord>

    private var knowledgeArea: String? = null

    private lateinit var pagerAdapter: ReviewTabsAdapter

    companion object {
        fun createIntent(context: Context, exam: Exam, knowledgeArea: String?, records: List<AnswerRecord>): Intent {
            val intent = Intent(context, ExamMetricsCategoryActivity::class.java)
            // These keys must match the ones read in restoreState and written in
            // onSaveInstanceState.
            App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
            intent.putExtra("exam_knowledge_area", knowledgeArea)
            App.instance.putExtra("ExamMetricsDetailActivity.records", records)
            return intent
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_metrics_category, container, false)
    }

    override fun onRecordSelected(index: Int, records: List<AnswerRecord>, record: AnswerRecord) {
        startActivity(ReviewExamActivity.createIntent(this, exam, records, index))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.detailed_question_review)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.subtitle = knowledgeArea
        // records and knowledgeArea are filled in restoreState. If records has not been set yet,
        // this lateinit read throws.
        pagerAdapter = ReviewTabsAdapter(supportFragmentManager, this, this.records, this.knowledgeArea)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        this.knowledgeArea = intent.getStringExtra("exam_knowledge_area")
        // A safe cast yields null for a missing value or one of the wrong type. For the List cast
        // only the List type itself is checked, not its element type. If either value is null, the
        // method returns false.
        val exam = App.instance.takeExtra("ExamMetricsDetailActivity.exam") as? Exam?
        val records = App.instance.takeExtra("ExamMetricsDetailActivity.records") as? List<AnswerRecord>?
        if (exam != null && records != null) {
            this.exam = exam
            this.records = records
            return true
        } else {
            return false
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including on return from ReviewExamActivity, so all tabs are
        // invalidated each time.
        refreshAdapter()
    }

    private fun refreshAdapter() {
        pagerAdapter.invalidateAll()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            super.onSaveInstanceState(outState)
        }
        // Putting both values back lets a later restoreState take them again after the activity is
        // recreated.
        App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
        App.instance.putExtra("ExamMetricsDetailActivity.records", records)
    }
}
