/*
 * Shows the question-of-the-day answer history with a correct/attempted score, a percentage, a
 * gauge and a streak. onViewCreated wires up the sort menu, pull-to-refresh and the list, then
 * calls loadHistory, which also runs on refresh, on a new sort choice and on retry. loadHistory
 * fetches a summary for the current sortOrder's id. On success it fills the adapter and derives
 * the score and streak from the summary; on failure it shows a retry snackbar.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.exam.QuestionOfTheDayRepository
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.setTextColorRes
import com.cyriro.model.AnswerRecord
import com.cyriro.model.ProgressSummary
import com.cyriro.model.SortOrder
import com.cyriro.support.ScoreMath
import com.cyriro.support.StreakHelper
import com.cyriro.ui.DividerDecoration
import com.cyriro.ui.GaugeAnimator
import timber.log.Timber
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_question_of_the_day_history.*

class QuestionOfTheDayHistoryActivity : BaseActivity() {
    private lateinit var sortOrder: SortOrder
    private val sortOptions = mutableListOf<SortOrder>()
    private lateinit var adapter: QuestionOfTheDayAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_question_of_the_day_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Logs the view only on a fresh start, not when the activity is rebuilt from saved state.
        if (savedInstanceState == null) {
            EventTracker.logViewedQotdHistory()
        }

        // The list order sets the dialog order while each id goes to the repository, so ids 0, 1,
        // 3, 2 appear in that order; the first entry is the default.
        sortOptions.add(SortOrder(0, getString(R.string.qotd_history_date_descending)))
        sortOptions.add(SortOrder(1, getString(R.string.qotd_history_date_ascending)))
        sortOptions.add(SortOrder(3, getString(R.string.qotd_history_incorrect_answers)))
        sortOptions.add(SortOrder(2, getString(R.string.qotd_history_correct_answers)))
        sortOrder = sortOptions.first()

        toolbar.setTitle(R.string.qotd_history_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        toolbar.inflateMenu(R.menu.filter)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean =
                when (item?.itemId) {
                    R.id.action_filter -> {
                        // sortOrder is always taken from sortOptions, so this index pre-checks the
                        // current choice in the dialog.
                        val checkedOrdinal = sortOptions.indexOf(sortOrder)

                        MaterialDialog.Builder(this@QuestionOfTheDayHistoryActivity)
                            .title(getString(R.string.qotd_history_sort_questions))
                            .content(R.string.qotd_history_sort_questions_message)
                            .items(sortOptions)
                            .itemsCallbackSingleChoice(checkedOrdinal, object : MaterialDialog.ListCallbackSingleChoice {
                                override fun onSelection(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?): Boolean {
                                    // which is -1 when nothing is checked; the current order is
                                    // then kept and no reload starts. Returning true accepts the
                                    // selection.
                                    if (which != -1) {
                                        sortOrder = sortOptions[which]
                                        loadHistory()
                                    }
                                    return true
                                }
                            })
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .show()
                        true
                    }
                    else -> false
                }
        })

        swipeRefreshLayout.setOnRefreshListener {
            loadHistory()
        }

        // The row position is ignored; only the tapped record is handed to the detail screen.
        adapter = QuestionOfTheDayAdapter { _: Int, questionRecord: AnswerRecord ->
            startActivity(QuestionOfTheDayDetailActivity.createIntent(this, questionRecord))
        }
        list.setLayoutManager(LinearLayoutManager(this))
        list.addItemDecoration(DividerDecoration(this))
        list.setNestedScrollingEnabled(false)
        list.setAdapter(adapter)

        loadHistory()
    }

    private fun loadHistory() {
        // The spinner turns on before the request; both the success and error callbacks turn it
        // off.
        swipeRefreshLayout.setRefreshing(true)
        QuestionOfTheDayRepository.getProgressSummary(sortOrder.id)
            .bindSingleToActivity(this)
            .subscribe(object : Consumer<ProgressSummary> {
                override fun accept(summary: ProgressSummary) {
                    swipeRefreshLayout.setRefreshing(false)
                    // The list block is only made visible here, never hidden, so an empty reload
                    // after a non-empty one leaves it shown.
                    if (summary.records.isNotEmpty()) {
                        rootQuestions.visibility = View.VISIBLE
                    }
                    adapter.setRecords(summary.records)
                    // correct counts records whose answer is correct, and attempted counts summary
                    // attempts; min caps correct at attempted, so 7 correct records with 5
                    // attempts show 5 of 5.
                    val correct = summary.records.count { it.answer.isCorrectAnswer }
                    val attempted = summary.attempts.count()
                    showScore(Math.min(correct, attempted), attempted)
                    showStreak(summary.records)
                }
            }, object : Consumer<Throwable> {
                override fun accept(err: Throwable) {
                    Timber.e(err)
                    swipeRefreshLayout.setRefreshing(false)
                    Snackbar.make(contentView, R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, View.OnClickListener {
                            loadHistory()
                        })
                        .show()
                }
            })
    }

    private fun showScore(correct: Int, total: Int) {
        textCorrect.setText(correct.toString())
        textAttempted.setText(total.toString())

        val attempted = total.toFloat()
        // With no attempts the ratio is -1 and the percentage is -100, which the check below
        // skips, leaving the text unchanged. For 2 of 3 the ratio is 0.667, truncated to 66.
        val ratio = if (attempted > 0) correct / attempted else -1f
        val percentCorrect = (100 * ratio).toInt()
        Timber.d("Correct percentage: $percentCorrect")
        if (percentCorrect >= 0) {
            textPercentCorrect.text = "$percentCorrect%"
            textPercentCorrect.setTextColorRes(ScoreMath.percentColor(ratio))
        }

        // The gauge only moves when something was answered correctly; with zero correct it is left
        // as it was.
        if (correct > 0) {
            var gaugeSize = (totalQuestionsGauge.getWidth() * ratio).toInt()
            // Keep the gauge at least 50dp wide
            val minSizeDp = 50f
            // Widths at or below 50dp in pixels are raised to exactly 50dp; at density 2 with a
            // 600px track and ratio 0.05, 30px becomes 100px.
            if (gaugeSize <= (resources.displayMetrics.density * minSizeDp).toInt()) {
                gaugeSize = (minSizeDp * resources.displayMetrics.density).toInt()
            }
            GaugeAnimator.animateGauge(correctQuestionsGauge, gaugeSize, 0)
        }
    }

    private fun showStreak(records: List<AnswerRecord>) {
        val streak = StreakHelper.countConsecutiveDays(records)
        // A zero streak leaves the text as it was rather than showing 0.
        if (streak > 0) {
            textCurrentStreak.text = streak.toString()
        }
    }

    companion object {

        fun createIntent(context: Context): Intent =
            Intent(context, QuestionOfTheDayHistoryActivity::class.java)
    }
}
