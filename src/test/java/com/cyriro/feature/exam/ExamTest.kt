/*
 * Drives the exam screens end to end after a fresh first launch. It covers loading, answering,
 * flagging, explaining, timing, quitting and scoring an exam, then the result, review, navigator,
 * image, history and subject screens. created builds exams through ExamRepository at ULTIMATE,
 * optionally from given serials. graded answers single-answer questions with the real answer or
 * the first distractor before grading, so each screen's scores are known in advance. take starts
 * ExamActivity with the timer on and waits for its pager adapter, and page, choose and rows reach
 * into the current question and its answer list.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.getFirstIncompleteIndex
import com.cyriro.extensions.isMcr
import com.cyriro.model.ExamWithQuestions
import com.cyriro.model.ExamWithRecords
import com.cyriro.view.ScoreMarkerView
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExamTest {

    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * Read afresh on every use, keyed by serial.
     */
    private val bank get() = QuestionCache.getCachedQuestions().blockingGet()

    /** Single-answer questions, so one tap answers them. */
    private val singleAnswer get() = bank.values.filter { !it.isMcr() }.map { it.serial }.sorted()

    /**
     * Given serials, the config comes from ExamConfig.create with them; otherwise count and mode
     * are set on a new config. ULTIMATE keeps any question from being excluded by tier.
     */
    private fun created(count: Int = 3, mode: Int = 0, serials: List<String>? = null): ExamWithQuestions =
            ExamRepository.createExam(serials?.let { ExamConfig.create(mode, it) } ?: ExamConfig().apply { questionCount = count; examMode = mode }, PremiumTier.ULTIMATE).blockingGet()

    /** An exam of [count] questions graded with the first [right] of them answered correctly and the rest wrongly. */
    private fun graded(count: Int, right: Int): ExamWithRecords {
        val created = created(serials = singleAnswer.take(count))
        // graded(4, 2) gives questions 0 and 1 their answer and questions 2 and 3 their first
        // distractor, so the exam scores 50%.
        created.questions.forEachIndexed { i, q -> bank[q.questionId]!!.let { q.answers = listOf(if (i < right) it.answer else it.distractors[0]) } }
        return ExamRepository.gradeExam(created.exam, created.questions, PremiumTier.ULTIMATE).blockingGet()
    }

    /**
     * The timer is forced on before the intent is built. Waiting for the pager's adapter ensures
     * the first question page exists before a test touches it.
     */
    private fun take(exam: ExamWithQuestions) = Robolectric.buildActivity(ExamActivity::class.java, exam.exam.apply { showTimer = true }
            .let { ExamActivity.createIntent(App.instance, it, exam.questions, ExamDisplayConfig.create(0, true), false) }).setup()
            .also { controller -> waitFor<Any> { controller.get().pager.adapter } }

    private val Activity.pager get() = findViewById<ViewPager>(R.id.viewPager)

    /**
     * The fragment the pager currently shows; the !! fails if there is none.
     */
    private fun ExamActivity.page() = (pager.adapter as ExamPagerAdapter).currentFragment!!

    /**
     * Clicks the answer row whose text equals the given answer.
     */
    private fun QuestionFragment.choose(answer: String) =
            rows(view!!.findViewById(R.id.listAnswers)).first { it.findViewById<TextView>(R.id.textView).text.toString() == answer }.performClick()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')

    /**
     * Waits for a showing MaterialDialog whose title is the given string resource.
     */
    private fun dialog(title: Int) = waitFor { (AppStart.latestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.titleView.text.toString() == App.instance.getString(title) } }

    private fun Activity.list(id: Int = R.id.list) = findViewById<RecyclerView>(id)

    @Test
    fun freeUserWhoAnsweredEveryFreeQuestionIsAskedToUpgradeAndTheExamKeepsToTheFreePool() {
        val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet()
        // With every question marked answered, loading an exam shows the time_to_upgrade dialog.
        QuestionMetricsCache.saveMetrics(metrics.values.onEach { it.isAnswered = true }.toList())
        val upgrade = AppStart.open<LoadExamActivity>(LoadExamActivity.createIntent(App.instance))
        dialog(R.string.time_to_upgrade).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("UpgradeActivity", upgrade.next())

        val notNow = AppStart.open<LoadExamActivity>(LoadExamActivity.createIntent(App.instance))
        dialog(R.string.time_to_upgrade).getActionButton(DialogAction.NEGATIVE).performClick()
        // Declining the upgrade still starts an exam.
        assertEquals("ExamActivity", waitFor { notNow.next() })
        val questions = App.instance.takeExtra<List<InProgressExamQuestion>>("exam_questions")!!
        // It holds the free questions up to ten: with 12 free ones it holds 10, with 7 it holds
        // all 7.
        assertEquals(metrics.values.count { it.isFree }.coerceAtMost(10), questions.size)
        assertTrue(questions.all { metrics[it.questionId]!!.isFree })
    }

    @Test
    fun takingAnExamAnswersFlagsExplainsTimesAndResumesAfterQuitting() {
        // Mode 1 over the first three single-answer serials in sorted order.
        val created = created(mode = 1, serials = singleAnswer.take(3))
        // Taken before the screen opens, as the upper bound for the seconds saved below.
        val started = System.currentTimeMillis()
        val controller = take(created)
        val exam = controller.get()
        // The toolbar title is position over count.
        assertEquals("1/3", exam.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val first = bank[created.questions[0].questionId]!!
        // A wrong answer, so the saved exam can be checked for it below.
        exam.page().choose(first.distractors[0])
        exam.tap(R.id.buttonFlagQuestion)
        // Once flagged, the button offers to unflag.
        assertEquals(exam.getString(R.string.unflag_question), exam.text(R.id.buttonFlagQuestion))
        exam.tap(R.id.buttonShowExplanation)
        assertEquals(View.VISIBLE, exam.page().view!!.findViewById<View>(R.id.rootExplanation).visibility)
        // A second tap hides the explanation again.
        exam.tap(R.id.buttonShowExplanation)
        // A timer reading between 0:01 and 0:09 shows that it runs.
        waitFor { exam.text(R.id.textExamTimer).takeIf { it.matches(Regex("0:0[1-9]")) } }

        exam.tap(R.id.buttonNext)
        waitFor { exam.pager.currentItem.takeIf { it == 1 } }
        exam.onBackPressed()
        // Back asks through the exam_in_progress dialog, and confirming finishes the screen.
        dialog(R.string.exam_in_progress).getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(exam.isFinishing)
        // The saved exam is read only after the activity has gone through pause, stop and destroy.
        controller.pause().stop().destroy()
        // Polls until the stored in-progress exam carries the flag set above.
        val saved = waitFor { ExamRepository.loadInProgressExam().blockingGet().value?.takeIf { it.questions.any { q -> q.isFlagged } } }
        assertEquals(created.exam.id, saved.exam.id)
        assertEquals(listOf(first.distractors[0]), saved.questions.first { it.questionId == first.serial }.answers)
        // Only the first question was answered, so index 1 is the first incomplete one.
        assertEquals(1, saved.getFirstIncompleteIndex())
        // The back dialog, the quit and leaving the screen each pause the timer: the time counts once.
        assertTrue(saved.exam.durationSeconds in 1..TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - started))
    }

    @Test
    fun scoringTheLastQuestionGradesTheExamAndSavesIt() {
        val created = created(serials = singleAnswer.take(2))
        val exam = take(created).get()
        val first = bank[created.questions[0].questionId]!!
        exam.page().choose(first.answer)
        exam.tap(R.id.buttonNext)
        waitFor { exam.pager.currentItem.takeIf { it == 1 } }
        // On the last question the next button reads SCORE.
        assertEquals("SCORE", exam.text(R.id.textNext))
        exam.tap(R.id.buttonNext)
        // Scoring also asks through the exam_in_progress dialog, and confirming grades the exam.
        dialog(R.string.exam_in_progress).getActionButton(DialogAction.POSITIVE).performClick()

        // One right and the second unanswered gives 100%, because the unanswered question isn't
        // scored.
        val detail = AppStart.open<ExamMetricsDetailActivity>(waitFor { shadowOf(exam).nextStartedActivity })
        assertEquals("100%", detail.text(R.id.textExamScore))
        val user = SessionManager.getCurrentUser()!!
        // The graded exam is pinned locally under Exam for this user.
        val saved = waitFor { ParseQuery.getQuery<Exam>("TEPExam").fromPin("Exam").whereEqualTo("user", user).find().firstOrNull() }
        assertEquals(listOf(1, 0), listOf(saved.getExamQuestionsCorrect(), saved.getExamQuestionsWrong()))
        // The repository is cleared first, so the check reads the records that grading stored.
        AnswerRecordRepository.clear()
        assertEquals(listOf(first.serial), AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().map { it.questionSerial })
        assertTrue(QuestionMetricsCache.getQuestionMetrics().blockingGet()[first.serial]!!.hasAnsweredCorrectly)
        assertEquals(1, ExamRepository.loadExamHistory().blockingGet().value!!.examsTaken)
        // Grading removes the in-progress exam, so loading it no longer succeeds.
        assertFalse(ExamRepository.loadInProgressExam().blockingGet().isSuccess)
    }

    @Test
    fun resultSummaryListsTheKnowledgeAreasAndRetakesTheSameQuestions() {
        // Four questions with two right: the detail shows 50%, 4 and 2.
        val graded = graded(4, 2)
        val detail = AppStart.open<ExamMetricsDetailActivity>(ExamMetricsDetailActivity.createIntent(App.instance, graded.exam, graded.records))
        assertEquals(listOf("50%", "4", "2"), listOf(R.id.textExamScore, R.id.textTotalCount, R.id.textCorrectCount).map { detail.text(it) })
        val rows = rows(detail.list(R.id.listKnowledgeAreas))
        // One row per distinct knowledge area in the records plus one more; row 1 opens an area
        // that the records hold.
        assertEquals(1 + graded.records.map { it.question.knowledgeArea }.distinct().size, rows.size)
        rows[1].performClick()
        val area = shadowOf(detail).nextStartedActivity.getStringExtra("exam_knowledge_area")
        assertTrue(graded.records.any { it.question.knowledgeArea == area })

        detail.tap(R.id.rootRetakeExam)
        val retake = shadowOf(detail).nextStartedActivity
        // Retaking passes the same serials, in order, inside the ExamConfig.
        assertEquals(graded.records.map { it.serial }, Parcels.unwrap<ExamConfig>(retake.getParcelableExtra("exam_config")).questionSerials)
        val load = AppStart.open<LoadExamActivity>(retake)
        val exam = waitFor { shadowOf(load).nextStartedActivity }
        // LoadExamActivity opened with the retake intent starts an exam marked as retaking, over
        // the same questions.
        assertTrue(exam.getBooleanExtra("examIsRetaking", false))
        assertEquals(graded.records.map { it.serial }.toSet(), App.instance.takeExtra<List<InProgressExamQuestion>>("exam_questions")!!.map { it.questionId }.toSet())
    }

    @Test
    fun reviewTabsSortTheAnswersIntoAllCorrectIncorrectAndFlagged() {
        // Four questions with one right and the last one flagged: the All, Correct, Incorrect and
        // Flagged tabs count 4, 1, 3 and 1.
        val graded = graded(4, 1)
        graded.records[3].metrics.isFlagged = true
        val category = AppStart.open<ExamMetricsCategoryActivity>(ExamMetricsCategoryActivity.createIntent(App.instance, graded.exam, null, graded.records))
        val counts = (0 until 4).map { tab ->
            category.pager.currentItem = tab
            // Waits for the tab's fragment, found by its index argument, to have a view.
            waitFor { category.supportFragmentManager.fragments.firstOrNull { it.arguments?.getInt("index") == tab && it.view != null } }
                    .view!!.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount
        }
        assertEquals(listOf(4, 1, 3, 1), counts)

        category.pager.currentItem = 2
        val incorrect = category.supportFragmentManager.fragments.first { it.arguments?.getInt("index") == 2 }.view!!
        // Row 1 of the incorrect tab is the third record overall. The review therefore starts at
        // index 1 of the incorrect records, which are records 1 to 3.
        rows(incorrect.findViewById(R.id.list))[1].performClick()
        val review = shadowOf(category).nextStartedActivity
        assertEquals(1, review.getIntExtra("starting_index", -1))
        assertEquals(graded.records.drop(1), App.instance.takeExtra<List<*>>("records"))
    }

    @Test
    fun reviewStepsThroughTheAnswersAndStoresTheFlag() {
        val graded = graded(2, 1)
        val review = AppStart.open<ReviewExamActivity>(ReviewExamActivity.createIntent(App.instance, graded.exam, graded.records, 0))
        val toolbar = review.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("1/2", toolbar.title.toString())
        review.tap(R.id.buttonFlagQuestion)
        assertEquals(review.getString(R.string.unflag_question), review.text(R.id.buttonFlagQuestion))
        // The metrics cache is cleared so the flag has to be read back after a reload.
        QuestionMetricsCache.clear()
        assertTrue(waitFor { QuestionMetricsCache.getQuestionMetrics().blockingGet()[graded.records[0].serial]!!.isFlagged.takeIf { it } })
        review.tap(R.id.buttonShowExplanation)
        assertEquals(review.getString(R.string.hide_explanation), review.text(R.id.buttonShowExplanation))

        review.tap(R.id.textNext)
        waitFor { toolbar.title.toString().takeIf { it == "2/2" } }
        // On the second and last question, next reads DONE and the button offers to flag again,
        // since that question isn't flagged.
        assertEquals(listOf("DONE", review.getString(R.string.flag_question)), listOf(review.text(R.id.textNext), review.text(R.id.buttonFlagQuestion)))
        review.tap(R.id.textNext)
        assertTrue(review.isFinishing)
    }

    @Test
    fun navigatorJumpsToThePickedQuestion() {
        val exam = take(created(count = 3)).get()
        // View all opens the navigator for a result, which the test delivers back to the exam
        // below.
        exam.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_view_all, 0)
        val request = shadowOf(exam).nextStartedActivityForResult
        val navigator = AppStart.open<ExamQuestionListActivity>(request.intent)
        rows(navigator.list())[2].performClick()
        assertTrue(navigator.isFinishing)
        shadowOf(exam).receiveResult(request.intent, shadowOf(navigator).resultCode, shadowOf(navigator).resultIntent)
        // Picking row 2 moves the pager to the third question.
        waitFor { exam.pager.currentItem.takeIf { it == 2 } }
        assertEquals("3/3", exam.findViewById<Toolbar>(R.id.toolbar).title.toString())
    }

    @Test
    fun questionImageIsShownAndOpensZoomed() {
        val withImage = bank.values.first { it.questionImage != null }
        // The bundled asset and its copy under filesDir must match byte for byte.
        val bundled = App.instance.assets.open(withImage.questionImage!!).readBytes()
        assertTrue(bundled.contentEquals(File(App.instance.filesDir, withImage.questionImage!!).readBytes()))
        val exam = take(created(serials = listOf(withImage.serial))).get()
        val image = exam.page().view!!.findViewById<ImageView>(R.id.imageQuestion)
        // Waits until the image has loaded as a bitmap before tapping it.
        waitFor { image.drawable as? BitmapDrawable }
        image.performClick()
        val viewer = shadowOf(exam).nextStartedActivity
        assertEquals(withImage.questionImage, viewer.getStringExtra("image_path"))
        val zoomed = AppStart.open<ImageViewerActivity>(viewer)
        waitFor { zoomed.findViewById<ImageView>(R.id.photoView).drawable as? BitmapDrawable }
    }

    @Test
    fun historyShowsTheCountAverageGraphAndOpensAnExam() {
        // The first exam scores 100%.
        graded(2, 2)
        // The next exam is taken after the app starts again, before anything loaded the stored exams.
        AppStart.coldStart()
        AppStart.launch()
        // The second scores 50%, so the two average 75%.
        val latest = graded(2, 1)
        val history = AppStart.open<ExamHistoryActivity>(ExamHistoryActivity.createIntent(App.instance))
        waitFor { history.list().adapter?.itemCount?.takeIf { it == 2 } }
        assertEquals(listOf("2", "75%"), listOf(history.text(R.id.textExamsTakenCount), history.text(R.id.textAverageScoreNumber)))
        // The graph's markers are its ScoreMarkerView children, listed in the order the exams were
        // taken.
        val markers = history.findViewById<android.view.ViewGroup>(R.id.rootGraph).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<ScoreMarkerView>() }
        assertEquals(listOf("100%", "50%"), markers.map { it.scoreTextView.text.toString() })

        // Row 0 is the latest exam, the one scoring 50%.
        rows(history.list())[0].performClick()
        val detail = AppStart.open<ExamMetricsDetailActivity>(shadowOf(history).nextStartedActivity)
        assertEquals("50%", detail.text(R.id.textExamScore))
        waitFor { detail.list(R.id.listKnowledgeAreas).adapter!!.itemCount.takeIf { it == 1 + latest.records.map { r -> r.question.knowledgeArea }.distinct().size } }
    }

    @Test
    fun subjectScreenScoresOneAreaOfOneExam() {
        // Six questions with three right; the subject screen scores only the first record's area.
        val graded = graded(6, 3)
        val area = graded.records[0].question.knowledgeArea
        val inArea = graded.records.filter { it.question.knowledgeArea == area }
        val right = inArea.count { it.answer.isCorrectAnswer }
        val subject = AppStart.open<ExamSubjectActivity>(ExamSubjectActivity.createIntent(App.instance, area, graded.exam, graded.records))
        // If the area held 2 records with 1 right, the screen would show 1, 2 and 50%.
        assertEquals(listOf("$right", "${inArea.size}", "${Math.round(100f * right / inArea.size)}%"),
                listOf(R.id.textCorrect, R.id.textTotal, R.id.textSubjectScore).map { subject.text(it) })
        val rows = rows(subject.list())
        // Row 0 opens the exam's detail and row 1 its category list, which receives all the
        // records.
        rows[0].performClick()
        assertEquals("ExamMetricsDetailActivity", subject.next())
        rows[1].performClick()
        assertEquals("ExamMetricsCategoryActivity", subject.next())
        assertEquals(graded.records, App.instance.takeExtra<List<*>>("ExamMetricsDetailActivity.records"))
    }
}
