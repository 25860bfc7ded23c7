/*
 * A screen showing one Subject's progress: its counts, average score and colour, two animated
 * width gauges, and a list of its exams. The subject is passed through App.instance under
 * "subject" rather than through Intent extras. restoreState takes it out and assigns the lateinit
 * field, which onViewCreated and onSaveInstanceState read, so restoreState must succeed first. The
 * gauges are sized in a pre-draw pass from the width of totalQuestionsGauge. Tapping an exam opens
 * ExamSubjectActivity.
 */
package com.cyriro.feature.readiness

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.viewtiful.Viewtiful
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.feature.exam.ExamSubjectActivity
import com.cyriro.feature.exam.SortedRecordAdapter
import com.cyriro.model.Subject
import com.cyriro.support.ScoreMath
import com.cyriro.ui.DividerDecoration
import com.cyriro.ui.GaugeAnimator
import kotlinx.android.synthetic.main.activity_subject_progress_details.*

class SubjectProgressDetailsActivity : BaseActivity() {

    companion object {

        /**
         * The subject travels through App.instance under the "subject" key, not through the
         * Intent's own extras. restoreState reads it back under that same key.
         */
        fun newIntent(context: Context, subject: Subject): Intent {
            return Intent(context, SubjectProgressDetailsActivity::class.java).apply {
                // The apply block leaves the Intent itself unchanged; only the App-level store
                // receives the subject.
                App.instance.putExtra("subject", subject)
            }
        }
    }

    // Reading this before restoreState assigns it throws UninitializedPropertyAccessException.
    private lateinit var subject: Subject

    private lateinit var adapter: SortedRecordAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_subject_progress_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.subject_progress_detail_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)

        swipeRefreshLayout.isEnabled = false
        textSubject.text = subject.name
        textCorrect.text = "" + subject.correctQuestions
        textAttempted.text = "" + subject.attemptedQuestions
        // For example, 120 total and 45 attempted shows 75 remaining.
        textRemaining.text = "" + (subject.totalQuestions - subject.attemptedQuestions)
        // Sizes the gauges from the container's width once the view is ready
        Viewtiful.onPreDraw(totalQuestionsGauge) {
            updateGauges(subject.correctQuestions, subject.attemptedQuestions, subject.totalQuestions)
        }

        // The result is treated as a fraction. For example, 0.736 becomes Math.round(73.6) = 74,
        // shown as "74%".
        val averageScore = ScoreMath.calculatePercent(subject.attemptedQuestions, subject.correctQuestions)
        val averageScoreText = "${Math.round(averageScore * 100)}%"
        textAverageScore.text = averageScoreText
        // percentColor returns a colour resource id, which is then resolved against the context.
        textAverageScore.setTextColor(ContextCompat.getColor(context, ScoreMath.percentColor(averageScore)))

        textExamsTaken.text = "" + subject.exams.size

        // Each tapped exam is opened along with the subject's name and all of its answers.
        adapter = SortedRecordAdapter(subject.answers, subject.name) { exam ->
            startActivity(ExamSubjectActivity.createIntent(this, subject.name, exam, subject.answers))
        }
        list.isNestedScrollingEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerDecoration(this))
        list.adapter = adapter
        // The exams are supplied after the adapter is attached to the list.
        adapter.setItems(subject.exams)
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        // A missing or null subject makes this return false and leaves the field unassigned.
        subject = App.instance.takeExtra("subject") as Subject? ?: return false
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the subject again under "subject" so restoreState can take it back when the
        // activity is recreated.
        App.instance.putExtra("subject", subject)
    }

    // Counts are capped at the total so that no gauge is wider than the container.
    private fun updateGauges(correctCount: Int, attemptCount: Int, totalCount: Int) {
        val cappedCorrect = Math.min(correctCount, totalCount)
        val cappedAttempt = Math.min(attemptCount, totalCount)

        val containerWidth = totalQuestionsGauge.width
        correctQuestionsGauge.alpha = 0f

        attemptedQuestionsGauge.alpha = 0f

        var withAttempt = cappedAttempt
        var withCorrect = cappedCorrect

        if (withCorrect >= totalCount) {
            withCorrect = totalCount
        }

        if (withAttempt >= totalCount) {
            withAttempt = totalCount
        }

        // A width of -1 marks a gauge with a count of 0, and that gauge is never animated.
        var attemptWidth = -1
        var correctWidth = -1

        if (withAttempt > 0) {
            // For example, 30 of 120 attempted with a 1080 px container gives 0.25 * 1080 = 270
            // px. At density 3 the minimum is 150 px.
            attemptWidth = (withAttempt / totalCount.toFloat() * containerWidth).toInt()
            if (attemptWidth <= (50 * resources.displayMetrics.density).toInt()) {
                // Set a minimum width of 50dp for visibility
                attemptWidth = (50 * resources.displayMetrics.density).toInt()
            }
        }

        if (withCorrect > 0) {
            correctWidth = (withCorrect / totalCount.toFloat() * containerWidth).toInt()
            if (correctWidth <= (50 * resources.displayMetrics.density).toInt()) {
                // Set a minimum width of 50dp for visibility
                correctWidth = (50 * resources.displayMetrics.density).toInt()
            }
        }

        var delay = 0

        if (attemptWidth > 0) {
            // The attempted gauge can be no wider than the correct one, for example when both are
            // raised to the 50dp minimum. Correct 10 of attempted 20 adds (1 - 0.5) * 100 = 50 px,
            // and equal counts add 0.
            if (correctWidth > 0 && attemptWidth <= correctWidth && attemptWidth < containerWidth) {
                // Widen the attempted gauge by the share of attempted questions that
                // were not correct, so it still shows beside the correct gauge.
                attemptWidth += ((1 - withCorrect / withAttempt.toFloat()) * 100).toInt()

                if (attemptWidth >= containerWidth) {
                    // Don't let the width exceed the max width
                    attemptWidth = containerWidth
                }
            }

            // The attempted gauge is always given a third argument of 100. After it is animated,
            // delay becomes 150.
            GaugeAnimator.animateGauge(attemptedQuestionsGauge, attemptWidth, 100)
            delay += 150
        }

        if (correctWidth > 0) {
            // The correct gauge's delay is 150 when the attempted gauge was animated, and 0
            // otherwise.
            GaugeAnimator.animateGauge(correctQuestionsGauge, correctWidth, delay)
        }
    }
}
