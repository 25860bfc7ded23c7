/*
 * Shows a summary of past exams, a graph of recent scores and a list of past exams, and reloads on
 * pull-to-refresh or whenever an ExamEvent is posted on the event bus. onViewCreated sets up the
 * toolbar, the graph's marker overlay and the refresh listener, then calls loadSummary.
 * loadSummary fetches the history summary and, only on success, chains into loadExams. loadExams
 * sorts the exams with DescendingDateComparator and hands them to bindExams, which feeds the graph
 * and rebuilds the list adapter. Registration with EventBusRegistry here is paired with
 * unregistration in onDestroy.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamHistory
import com.cyriro.exam.ExamRepository
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.sort.DescendingDateComparator
import com.cyriro.state.ExamEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.ExamScoreCalculator
import com.cyriro.ui.DividerDecoration
import com.cyriro.view.ScoreMarkerView
import kotlinx.android.synthetic.main.activity_exam_history.*
import org.greenrobot.eventbus.Subscribe

class ExamHistoryActivity : BaseActivity() {

    companion object Launcher {
        fun createIntent(context: Context) = Intent(context, ExamHistoryActivity::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_exam_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Logging only when there is no saved state keeps a recreated screen, such as after
        // rotation, from counting as another view.
        if (savedInstanceState == null) {
            EventTracker.logViewedExamHistory()
        }
        EventBusRegistry.register(this)
        toolbar.setTitle(R.string.past_exam_metrics)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Each callback replaces the whole overlay: every existing ScoreMarkerView child of
        // rootGraph is removed, then one marker is added per point.
        graphView.setListener { points ->
            // Collect the markers first so the children are not removed while they are iterated
            rootGraph.children.filterIsInstance<ScoreMarkerView>().toList().forEach {
                rootGraph.removeView(it)
            }

            points.forEach { point ->
                val marker = ScoreMarkerView(this@ExamHistoryActivity)

                marker.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                marker.scoreTextView.text = String.format("%d%%", point.score)
                rootGraph.addView(marker)

                // A marker's size is unknown until it is laid out, so positioning waits for the
                // first layout pass. The listener then removes itself so later layouts do not move
                // the marker again.
                marker.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        marker.pivotY = marker.height.toFloat()
                        marker.pivotX = (marker.width / 2).toFloat()
                        // Centres the marker on the point horizontally: for point.x = 200 and
                        // width 80, marker.x = 160.
                        marker.x = point.x - marker.width / 2f
                        // Puts the marker's bottom edge on point.y, then shifts it down by 60dp.
                        // At density 2 that is 120px, so point.y = 300 with height 50 gives y =
                        // 370.
                        marker.y = point.y - (marker.height) + (resources.displayMetrics.density * 60).toInt()
                        marker.removeOnLayoutChangeListener(this)
                    }
                })
            }
        }
        swipeRefreshLayout.setOnRefreshListener { loadExams() }
        loadSummary()
    }

    override fun onDestroy() {
        EventBusRegistry.unregister(this)
        super.onDestroy()
    }

    /**
     * Any ExamEvent reloads only the exam list and graph, not the summary.
     */
    @Subscribe
    fun onEvent(event: ExamEvent) {
        loadExams()
    }

    private fun loadSummary() {
        swipeRefreshLayout.isRefreshing = true
        ExamRepository.loadExamHistory().bindSingleToActivity(this).subscribe({
            // On a failed result the spinner is cleared here and exams are not loaded. On success
            // the spinner stays on until loadExams finishes.
            if (it.isSuccess) {
                bindSummary(it.value)
                loadExams()
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
        }, {
            timber.log.Timber.e(it)
            swipeRefreshLayout.isRefreshing = false
        })
    }

    private fun loadExams() {
        ExamRepository.loadExams().bindSingleToActivity(this).subscribe({
            swipeRefreshLayout.isRefreshing = false
            bindExams(it.sortedWith(DescendingDateComparator()))
        }, {
            timber.log.Timber.e(it)
            swipeRefreshLayout.isRefreshing = false
        })
    }

    private fun bindSummary(summary: ExamHistory) {
        textExamsTakenCount.text = summary.examsTaken.toString()
        val percentage = summary.examOverallPercentage

        // A null percentage leaves the average text unchanged. The value is a fraction, so 0.873
        // becomes 87.
        if (percentage != null) {
            val value = Math.round(percentage * 100).toInt()
            textAverageScoreNumber.text = "$value%"
        }
    }

    private fun bindExams(exams: List<Exam>) {
        timber.log.Timber.d("binding the %d exams", exams.size)
        // The exams arrive newest first, so these are at most the five most recent, and reverse
        // puts the oldest first on the graph. Each score fraction is scaled and truncated, so
        // 0.876 becomes 87.
        val scores = exams.subList(0, Math.min(5, exams.size)).map { exam -> (ExamScoreCalculator.calculateScore(exam) * 100).toInt() }.toMutableList()
        scores.reverse()
        graphView.setExamScores(scores)
        rootPastExams.visibility = if (exams.isEmpty()) View.GONE else View.VISIBLE
        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        list.adapter = PastExamAdapter(exams) { startActivity(ExamMetricsDetailActivity.createIntent(this, it)) }
        // bindExams runs on every reload, so this guard keeps dividers from stacking.
        if (list.itemDecorationCount == 0) list.addItemDecoration(DividerDecoration(this))
    }
}
