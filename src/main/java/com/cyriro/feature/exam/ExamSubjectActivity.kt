/*
 * Shows one exam's result for a single knowledge area: a title date, the correct and total counts,
 * a rounded percentage coloured by score, an animated gauge, and a list of per-area stats.
 * createIntent puts the knowledge area in the Intent and hands the exam and answer records to the
 * App extras store. restoreState reads all three back into the lateinit fields, and onViewCreated
 * then builds every view from those fields. Tapping a list row opens category metrics, and the
 * all-questions entry opens the full exam metrics.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.commit451.viewtiful.Viewtiful
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.exam.Exam
import com.cyriro.feature.readiness.ReadinessAdapter
import com.cyriro.model.AnswerRecord
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.stats.KnowledgeAreaStats
import com.cyriro.support.DateFormats
import com.cyriro.support.RecordFilter
import com.cyriro.support.ScoreMath
import com.cyriro.support.ExamScoreCalculator
import com.cyriro.ui.DividerDecoration
import com.cyriro.ui.GaugeAnimator

class ExamSubjectActivity : BaseActivity() {

    /**
     * These are assigned only in restoreState. Because they are lateinit, reading any of them
     * before it succeeds throws UninitializedPropertyAccessException.
     */
    private lateinit var exam: Exam
    private lateinit var knowledgeAreaRecords: List<AnswerRecord>
    private lateinit var knowledgeArea: String
    private lateinit var adapter: ReadinessAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_subject, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.title = DateFormats.titleDateFormat().format(exam.examDate)
        toolbar.subtitle = knowledgeArea

        val examDate = findViewById<TextView>(R.id.textExamDate)
        examDate.text = DateFormats.titleDateFormat().format(exam.examDate)

        val dayOfWeek = findViewById<TextView>(R.id.textExamDate)
        dayOfWeek.text = DateFormats.examDateFormat().format(exam.examDate)

        // Only the correct and wrong counts of the result are used here. For example, 6 correct
        // and 2 wrong give a total of 8.
        val score = ExamScoreCalculator.getScoreResult(exam, knowledgeAreaRecords, knowledgeArea)

        val total = score.correct + score.wrong
        val pct = ScoreMath.calculatePercent(total, score.correct)

        // Size the gauge once the view has been laid out and its width is known
        val gauge = findViewById<View>(R.id.correctQuestionsGauge)
        Viewtiful.onPreDraw(gauge) {
            updateGauges(score.correct, total)
        }

        val textCorrect = findViewById<TextView>(R.id.textCorrect)
        textCorrect.text = score.correct.toString()

        val textTotal = findViewById<TextView>(R.id.textTotal)
        textTotal.text = total.toString()

        val textSubjectScore = findViewById<TextView>(R.id.textSubjectScore)
        // The percent value is scaled by 100 and rounded for display, so 0.75 shows as 75%. The
        // same unscaled value selects the text colour.
        textSubjectScore.text = Math.round(100 * pct).toString() + "%"
        textSubjectScore.setTextColor(ContextCompat.getColor(context, ScoreMath.percentColor(pct)))

        // Neither callback uses the tapped record. Every knowledge-area row opens category metrics
        // for this screen's own knowledgeArea.
        adapter = ReadinessAdapter(R.string.review_full_exam_results, object : ReadinessAdapter.ReadinessListener {
            override fun onKnowledgeAreaClick(record: ExamSummaryRecord) {
                openCategoryMetrics()
            }

            override fun onAllQuestionsClick() {
                openExamMetrics()
            }
        })
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        list.adapter = adapter

        // The list rows come from the same exam and records that produced the score above.
        val records = KnowledgeAreaStats.statsForExam(exam, knowledgeAreaRecords)
        adapter.setKnowledgeAreas(records)
    }

    override fun restoreState(args: Bundle?): Boolean {
        // Returns true only when all three values are present. The exam and records come from the
        // App extras under the keys that createIntent and onSaveInstanceState write, while the
        // knowledge area is read from the Intent itself.
        val exam = App.getInstance().takeExtra("exam") as Exam?
        val knowledgeAreaRecords = App.getInstance().takeExtra("knowledge_area_records") as List<AnswerRecord>?
        val knowledgeArea = intent.getStringExtra("knowledge_area")
        return if (exam != null && knowledgeAreaRecords != null && knowledgeArea != null) {
            this.exam = exam
            this.knowledgeAreaRecords = knowledgeAreaRecords
            this.knowledgeArea = knowledgeArea
            true
        } else {
            false
        }
    }

    /**
     * The correct gauge gets its share of the total gauge's laid-out width, with a floor of 50dp.
     * At density 2 on a 600px bar, 3 of 10 gives 180px, which stays above the 100px floor, while 1
     * of 10 gives 60px and is raised to 100px. When correctCount is 0 nothing animates, which also
     * skips a division by a zero total.
     */
    private fun updateGauges(correctCount: Int, totalCount: Int) {
        if (correctCount > 0) {
            val totalQuestionsGauge = findViewById<FrameLayout>(R.id.totalQuestionsGauge)
            var correctWidth = (correctCount.toFloat() / totalCount * totalQuestionsGauge.width).toInt()
            val min = (50 * resources.displayMetrics.density).toInt()
            if (correctWidth <= min) {
                correctWidth = (50 * resources.displayMetrics.density).toInt()
            }
            GaugeAnimator.animateGauge(findViewById(R.id.correctQuestionsGauge), correctWidth, 0)
        }
    }

    fun openExamMetrics() {
        startActivity(ExamMetricsDetailActivity.createIntent(this, exam, null))
    }

    fun openCategoryMetrics() {
        // Only the records that RecordFilter.filterByExam keeps for this exam are passed on.
        startActivity(ExamMetricsCategoryActivity.createIntent(
                this, exam, knowledgeArea,
                RecordFilter.filterByExam(knowledgeAreaRecords, exam)))
    }

    /**
     * Writes the exam and records back into the App extras so that restoreState finds them when
     * the activity is recreated. The knowledge area needs no copy because it already travels in
     * the Intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.getInstance().putExtra("exam", exam)
        App.getInstance().putExtra("knowledge_area_records", knowledgeAreaRecords)
    }

    companion object {

        /**
         * Only the knowledge area goes into the returned Intent. Starting it relies on the exam
         * and records still being held in the App extras store.
         */
        fun createIntent(context: Context, knowledgeArea: String,
                         exam: Exam, knowledgeAreaRecords: List<AnswerRecord>): Intent {
            val intent = Intent(context, ExamSubjectActivity::class.java)
            intent.putExtra("knowledge_area", knowledgeArea)
            App.getInstance().putExtra("exam", exam)
            App.getInstance().putExtra("knowledge_area_records", knowledgeAreaRecords)
            return intent
        }
    }
}
