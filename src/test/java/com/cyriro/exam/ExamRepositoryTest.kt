/*
 * Tests ExamRepository and QuestionOfTheDayRepository against the bundled questions. It checks
 * which questions an exam may hold for a premium tier and how flags narrow the choice. It also
 * checks how grading scores answers and updates metrics and the server's history, and how the
 * question of the day is kept and answered. Each test begins with a logged-out user, cleared
 * caches and unpinned metrics before the bundle is loaded again.
 */
package com.cyriro.exam

import com.cyriro.ParseStandIn.eventually
import com.cyriro.ParseStandIn.grantNetwork
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.parse.ParseQuery
import com.parse.ParseUser
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExamRepositoryTest {

    /**
     * Subscribes on the io scheduler before blocking, so the work runs off the test's main thread.
     */
    private fun <T> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()

    private val questions get() = QuestionCache.getCachedQuestions().get().values

    /** A new anonymous user with the bundled questions and fresh metrics. */
    @Before
    fun loadBundledQuestions() {
        grantNetwork()
        ParseUser.logOut()
        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
        // Each of these caches and repositories is cleared, so nothing from an earlier test
        // carries over.
        listOf(QuestionCache, QuestionMetricsCache, ExamRepository, AnswerRecordRepository).forEach { it.clear() }
        QuestionMetricsCache.unpinMetrics()
        QuestionCache.loadAndSaveMetadata(RuntimeEnvironment.getApplication()).get()
    }

    @Test
    fun createExamKeepsOnlyWhatTheTierMaySeeUpToTheCount() {
        // 100 is more than the free pool holds, so the free exam must hold every free question and
        // nothing else.
        val free = ExamRepository.createExam(ExamConfig().apply { questionCount = 100 }, PremiumTier.FREE).get()
        assertEquals(questions.filter { it.isFree }.map { it.serial }.toSet(), free.questions.map { it.questionId }.toSet())

        val classic = ExamRepository.createExam(ExamConfig().apply { questionCount = 5 }, PremiumTier.CLASSIC).get()
        // Five distinct serials: no question repeats within the requested count.
        assertEquals(5, classic.questions.map { it.questionId }.distinct().size)
        val byId = questions.associateBy { it.serial }
        assertTrue(classic.questions.all { byId[it.questionId]!!.run { isFree || isClassic } })
    }

    @Test
    fun createExamWithFlaggedOnlyTakesTheFlaggedQuestions() {
        val metrics = QuestionMetricsCache.getQuestionMetrics().get().values
        // Flags two free questions and one that is neither free nor classic; a FREE exam must take
        // only the two free ones.
        val flagged = metrics.filter { it.isFree }.take(2) + metrics.filter { !it.isFree && !it.isClassic }.take(1)
        flagged.forEach { it.isFlagged = true }
        QuestionMetricsCache.saveMetrics(flagged)

        val exam = ExamRepository.createExam(ExamConfig().apply { flaggedQuestionsOnly = true }, PremiumTier.FREE).get()
        assertEquals(flagged.take(2).map { it.questionSerial }.toSet(), exam.questions.map { it.questionId }.toSet())
        assertTrue(exam.questions.all { it.isFlagged })
    }

    @Test
    fun gradeExamScoresAndUpdatesMetricsAndHistory() {
        val created = ExamRepository.createExam(ExamConfig().apply { questionCount = 3 }, PremiumTier.FREE).get()
        // Destructures the first three questions. The first gets the real answers, the second one
        // distractor, and the third is left as created.
        val (right, wrong, skipped) = created.questions.map { q -> q to questions.first { it.serial == q.questionId } }
        right.first.answers = right.second.answers
        wrong.first.answers = wrong.second.distractors.take(1)

        val graded = ExamRepository.gradeExam(created.exam, created.questions, PremiumTier.FREE).get()

        assertEquals(1, graded.exam.getExamQuestionsCorrect())
        assertEquals(1, graded.exam.getExamQuestionsWrong())
        // Only the two answered questions get records, in exam order; the skipped one has none.
        assertEquals(listOf(right.second.serial, wrong.second.serial), graded.records.map { it.serial })
        val metrics = QuestionMetricsCache.getQuestionMetrics().get()
        // The correct answer leaves experienceCount at 2 and the wrong one at 1, and only the
        // correct one is marked hasAnsweredCorrectly.
        metrics[right.second.serial]!!.run { assertTrue(isAnswered && hasAnsweredCorrectly && lastSeen != null); assertEquals(2, experienceCount) }
        metrics[wrong.second.serial]!!.run { assertTrue(isAnswered && !hasAnsweredCorrectly); assertEquals(1, experienceCount) }
        assertFalse(metrics[skipped.second.serial]!!.isAnswered)

        val user = SessionManager.getCurrentUser()!!
        // Polled with eventually until the server holds this user's history with one exam taken.
        val history = eventually {
            ParseQuery.getQuery<ExamHistory>("TEPExamHistory").whereEqualTo("user", user).whereEqualTo("examsTaken", 1).find().firstOrNull()
        }
        assertEquals(2, history.questionsAnswered)
        assertEquals(1, history.correctAnswers)
        // 1 correct of 2 answered gives 0.5; the skipped question counts neither way.
        assertEquals(0.5, history.examOverallPercentage!!, 0.0)
        eventually { ParseQuery.getQuery<Exam>("TEPExam").whereEqualTo("user", user).whereEqualTo("examQuestionsCorrect", 1).find().firstOrNull() }
    }

    @Test
    fun questionOfTheDayStaysForTheDayAndRecordsItsAnswer() {
        val qotd = QuestionOfTheDayRepository.getQuestionOfTheDay(PremiumTier.FREE).get()
        assertTrue(qotd.metrics.isFree)
        QuestionOfTheDayRepository.recordAnswer(qotd, qotd.question.answers, true, Date(), 0).blockingAwait()

        // A second call on the same day returns the same question.
        assertEquals(qotd.serial, QuestionOfTheDayRepository.getQuestionOfTheDay(PremiumTier.FREE).get().serial)
        // Polled until the summary holds the record written above.
        val summary = eventually { QuestionOfTheDayRepository.getProgressSummary(0).get().takeIf { it.records.isNotEmpty() } }
        assertEquals(listOf(qotd.serial), summary.records.map { it.serial })
        assertTrue(summary.records[0].answer.isCorrectAnswer && summary.attempts.single().isQotdAttempted)
    }
}
