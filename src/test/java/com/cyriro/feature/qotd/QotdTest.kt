/*
 * Robolectric tests for the question-of-the-day history and detail screens. The @Before step
 * records three answers through QuestionOfTheDayRepository, dated today, one day ago and three
 * days ago, with only yesterday's wrong. The shared answered list keeps that order, so
 * questions(…) can turn indices into the question texts expected in each ordering. The tests wait
 * for the list to reach three rows before reading scores, order or a past answer's review.
 */
package com.cyriro.feature.qotd

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.R
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.QuestionOfTheDayRepository
import com.cyriro.extensions.isMcr
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.model.MetricQuestion
import com.cyriro.support.DateFormats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QotdTest {

    /**
     * Index 0 is today's answer, 1 is yesterday's (wrong) and 2 is from three days ago, following
     * the zip in answerThreeDays.
     */
    private lateinit var answered: List<MetricQuestion>

    /** Questions of the day answered today (right), yesterday (wrong) and three days ago (right). */
    @Before
    fun answerThreeDays() {
        AppStart.freshInstall()
        AppStart.launch()
        val questions = QuestionCache.getCachedQuestions().blockingGet()
        // Skips questions for which isMcr() holds, because the answer recorded below is the single
        // q.question.answer. take(3) then expects at least three remaining questions.
        answered = QuestionMetricsCache.getQuestionMetrics().blockingGet().values.filter { !questions[it.questionSerial]!!.isMcr() }.take(3)
                .map { MetricQuestion(questions[it.questionSerial]!!, it) }
        listOf(0, 1, 3).zip(answered).forEach { (daysAgo, q) ->
            val right = daysAgo != 1
            // A wrong answer is the first distractor. blockingAwait makes sure each record is
            // written before the screens open.
            QuestionOfTheDayRepository.recordAnswer(q, listOf(if (right) q.question.answer else q.question.distractors[0]), right,
                    Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo.toLong())), 0).blockingAwait()
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads each visible row's question text, in list order.
     */
    private fun shown(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.textQuestion).text.toString() }

    /**
     * Maps indices into answered to their question texts, for example questions(2, 1, 0) gives the
     * oldest first.
     */
    private fun questions(vararg order: Int) = order.map { answered[it].question.question }

    @Test
    fun historyShowsScoreAndStreakInEachSortOrder() {
        val history = AppStart.open<QuestionOfTheDayHistoryActivity>(QuestionOfTheDayHistoryActivity.createIntent(App.instance))
        val list = history.findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter!!.itemCount.takeIf { it == 3 } }
        // Two right out of three attempted is 66.67%, which is expected to show as "66%". The
        // streak is expected to read "2".
        assertEquals(listOf("2", "3", "66%", "2"), listOf(R.id.textCorrect, R.id.textAttempted, R.id.textPercentCorrect, R.id.textCurrentStreak).map { history.text(it) })
        // The default order follows answered: today, yesterday, three days ago.
        assertEquals(questions(0, 1, 2), shown(list))

        // For each sort choice, opens the filter dialog, selects the choice, confirms, and reads
        // the list only once the swipe refresh has stopped.
        val orders = (1..3).map { choice ->
            history.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
            (AppStart.latestDialog() as MaterialDialog).apply { selectedIndex = choice }.getActionButton(DialogAction.POSITIVE).performClick()
            waitFor { shown(list).takeIf { !history.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing } }
        }
        // Choice 1 reverses the default order. Choices 2 and 3 are expected to put yesterday's
        // wrong answer first and last, respectively.
        assertEquals(questions(2, 1, 0), orders[0])
        assertEquals(questions(1), orders[1].take(1))
        assertEquals(questions(1), orders[2].takeLast(1))
    }

    @Test
    fun pastAnswerOpensForReviewWithItsExplanation() {
        val history = AppStart.open<QuestionOfTheDayHistoryActivity>(QuestionOfTheDayHistoryActivity.createIntent(App.instance))
        val list = history.findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter!!.itemCount.takeIf { it == 3 } }
        // Row 1 in the default order is yesterday's wrong answer.
        rows(list)[1].performClick()
        val detail = AppStart.open<QuestionOfTheDayDetailActivity>(shadowOf(history).nextStartedActivity)
        val yesterday = answered[1]
        assertEquals(detail.getString(R.string.qotd_detail_attempted, DateFormats.dateFormat.format(yesterday.metrics.qotdDate!!)),
                detail.findViewById<Toolbar>(R.id.toolbar).subtitle.toString())
        val question = waitFor { detail.supportFragmentManager.findFragmentByTag("question_frag") as? QuestionFragment }
        // The answer icon is expected on two rows: the distractor that was chosen and the correct
        // answer.
        val marked = rows(question.view!!.findViewById(R.id.listAnswers)).filter { it.findViewById<View>(R.id.iconAnswer).visibility == View.VISIBLE }
        assertEquals(setOf(yesterday.question.distractors[0], yesterday.question.answer), marked.map { it.findViewById<TextView>(R.id.text).text.toString() }.toSet())
        detail.findViewById<View>(R.id.buttonShowExplanation).performClick()
        // Tapping the button makes the explanation visible, both in the fragment's state and on
        // screen.
        assertTrue(question.explanationVisible)
        assertEquals(View.VISIBLE, question.view!!.findViewById<View>(R.id.rootExplanation).visibility)
    }
}
