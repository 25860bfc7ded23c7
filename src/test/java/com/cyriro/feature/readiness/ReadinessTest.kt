/*
 * Robolectric tests for the exam-readiness screen and its subject drill-downs. In @Before, a free
 * user takes and grades one exam with a fixed pattern of right and wrong answers per subject. The
 * tests then check the weakest-first ranking, the tutor promotion, the all-subjects list sorted
 * both ways, a subject's counts and the exams that covered it, and how a higher tier changes the
 * remaining count. readiness() builds the screen and waits until its list has rows, so each test
 * can tap rows straight away.
 */
package com.cyriro.feature.readiness

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.wyzant.WyzantTutorActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReadinessTest {

    /**
     * Subscribes on the io scheduler and then blocks, so the Single's work runs on a background
     * thread while the test waits.
     */
    private fun <T> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()

    /** A free user's exam over the 10 free questions (2 per subject): Physiology all wrong, one Nutrition wrong, the rest right. */
    @Before
    fun takeAnExam() {
        AppStart.freshInstall()
        AppStart.launch()
        val questions = QuestionCache.getCachedQuestions().get()
        // 100 questions are requested, but at the FREE tier the exam is expected to hold only the
        // 10 free questions.
        val created = ExamRepository.createExam(ExamConfig().apply { questionCount = 100 }, PremiumTier.FREE).get()
        var nutrition = 0
        created.questions.forEach {
            val question = questions.getValue(it.questionId)
            // Physiology is always wrong. For Nutrition, the first question checks 0 > 0 (wrong)
            // and the second checks 1 > 0 (right), giving 50%. Every other subject is right.
            val right = when (question.knowledgeArea) { "Physiology" -> false; "Nutrition" -> nutrition++ > 0; else -> true }
            // A right answer copies all of question.answers. A wrong one takes only the first
            // distractor.
            it.answers = if (right) question.answers else question.distractors.take(1)
        }
        ExamRepository.gradeExam(created.exam, created.questions, PremiumTier.FREE).get()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Joins subject and percent, for example "Nutrition 50%", so one equality check covers both
     * views of a row.
     */
    private fun scores(rows: List<View>) = rows.map { "${it.text(R.id.textSubject)} ${it.text(R.id.textPercent)}" }

    private fun Activity.next() = shadowOf(this).nextStartedActivity

    private fun readiness(): Pair<ExamReadinessActivity, List<View>> {
        val readiness = Robolectric.buildActivity(ExamReadinessActivity::class.java).setup().get()
        // The list fills in asynchronously. The wait ends at the first non-empty set of rows.
        return readiness to waitFor { rows(readiness.findViewById(R.id.list)).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun readinessShowsTheWeakestSubjectsAndTheTutorPromotion() {
        val (readiness, rows) = readiness()
        // The two weakest subjects come first, lowest percent first. The third row is one of the
        // all-right subjects.
        assertEquals(listOf("Physiology 0%", "Nutrition 50%"), scores(rows.take(2)))
        assertEquals("100%", rows[2].text(R.id.textPercent))
        // Row 3 has no subject text. Tapping it opens the full subject list.
        assertEquals(null, rows[3].text(R.id.textSubject))
        waitFor { readiness.findViewById<View>(R.id.rootFindTutor).takeIf { it.visibility == View.VISIBLE } }
        readiness.findViewById<View>(R.id.buttonFindYourTutor).performClick()
        assertEquals(WyzantTutorActivity::class.java.name, readiness.next().component!!.className)
        // The test also waits for the exam-history-loaded preference to become true.
        waitFor { App.instance.prefs.examHistoryLoaded.takeIf { it } }
    }

    @Test
    fun allSubjectsRankWorstOrBestFirst() {
        val (readiness, rows) = readiness()
        rows[3].performClick()
        val all = AppStart.open<SubjectProgressActivity>(readiness.next())
        val list = all.findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf("Physiology 0%", "Nutrition 50%"), scores(rows(list).take(2)))
        // Five subjects, matching the ten free questions at two per subject.
        assertEquals(5, rows(list).size)
        all.findViewById<View>(R.id.toggle_best_subject).performClick()
        // Ranking best first moves the two weak subjects to the end, Physiology last.
        assertEquals(listOf("Nutrition 50%", "Physiology 0%"), scores(rows(list).takeLast(2)))
        assertEquals("100%", rows(list)[0].text(R.id.textPercent))
    }

    @Test
    fun subjectDetailsShowItsCountsAndTheExamsThatCoveredIt() {
        val (readiness, rows) = readiness()
        rows[1].performClick()
        val details = AppStart.open<SubjectProgressDetailsActivity>(readiness.next())
        // Nutrition: 1 correct of 2 attempted, 0 remaining, 50% average, over 1 exam.
        assertEquals(listOf("Nutrition", "1", "2", "0", "50%", "1"), listOf(R.id.textSubject, R.id.textCorrect, R.id.textAttempted,
                R.id.textRemaining, R.id.textAverageScore, R.id.textExamsTaken).map { details.window.decorView.text(it) })
        val exams = rows(details.findViewById(R.id.list))
        // The single exam row shows that exam's Nutrition score.
        assertEquals(listOf("50%"), exams.map { it.text(R.id.textPercent) })
        exams[0].performClick()
        assertEquals("ExamSubjectActivity", details.next().component!!.className.substringAfterLast('.'))
    }

    @Test
    fun subjectsCountOnlyTheQuestionsTheTierMaySee() {
        // With a classic purchase, the remaining Nutrition count is expected to rise from 0 to 2,
        // while attempted stays 2.
        SessionManager.userAppMetadata!!.classicPurchaseDate = Date()
        val (readiness, rows) = readiness()
        rows[1].performClick()
        val details = AppStart.open<SubjectProgressDetailsActivity>(readiness.next())
        assertEquals(listOf("Nutrition", "2", "2"), listOf(R.id.textSubject, R.id.textAttempted, R.id.textRemaining).map { details.window.decorView.text(it) })
    }
}
