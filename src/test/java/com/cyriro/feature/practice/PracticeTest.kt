/*
 * Robolectric tests that drive the practice screen from a fresh install. They cover four paths:
 * the locked exam-builder tab for a free user, resuming an in-progress exam, building an exam
 * through the builder pager, and answering the question of the day. Every test starts from
 * firstLaunch. paid() upgrades the user by writing a purchase date into the shared
 * SessionManager.userAppMetadata, so it must run before the screen that reads it is opened. The
 * helpers open PracticeActivity, wait until a fragment has a view or a dialog is showing, and read
 * which activity was started next, so assertions never touch views that are not laid out.
 */
package com.cyriro.feature.practice

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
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
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.support.DateFormats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PracticeTest {

    /**
     * Runs before each test. freshInstall is called before launch, so the launch sees whatever
     * state freshInstall prepared.
     */
    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * The !! needs userAppMetadata to exist, which the tests rely on launch having done. The tests
     * treat this single date as enough to unlock paid features, such as the resume dialog and the
     * builder page.
     */
    private fun paid() {
        SessionManager.userAppMetadata!!.premiumPurchaseDate = Date()
    }

    /**
     * Builds the launch intent with the question-of-the-day flag and opens it through
     * AppStart.open, typed as PracticeActivity by the declared return type.
     */
    private fun practice(showQotd: Boolean): PracticeActivity = AppStart.open(PracticeActivity.createIntent(App.instance, showQotd))

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so two calls in a row see
     * two different starts. The result is the simple class name, for example "x.y.UpgradeActivity"
     * gives "UpgradeActivity", or null when nothing was started.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')

    /**
     * takeIf turns a fragment that exists but has no view yet into null, so the wait lasts until
     * the child is laid out. Because the declared return type is a non-null T, waitFor has to
     * yield the first non-null value. reified is needed for filterIsInstance<T>.
     */
    private inline fun <reified T : Fragment> Fragment.child(): T = waitFor { childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.takeIf { it.view != null } }

    /**
     * Same wait as child, but over the activity's own supportFragmentManager, for the pager pages
     * hosted directly by PracticeActivity.
     */
    private inline fun <reified T : Fragment> PracticeActivity.page(): T = waitFor { supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.takeIf { it.view != null } }

    /**
     * Yields null both when the latest dialog is not a MaterialDialog and when it is not showing
     * yet.
     */
    private fun dialog() = waitFor { (AppStart.latestDialog() as? MaterialDialog)?.takeIf { it.isShowing } }

    @Test
    fun freeUserMeetsTheLockedBuilderAndPaidUserResumesAnInterruptedExam() {
        // No paid() call here, so this screen is opened as a free user.
        val free = practice(showQotd = true)
        val tabs = free.findViewById<TabLayout>(R.id.tabLayout)
        // For a free user, tab 0 (the builder) is expected to carry an icon.
        assertNotNull(tabs.getTabAt(0)!!.icon)
        tabs.getTabAt(0)!!.select()
        // Selecting the locked tab starts the upgrade screen, and selection is expected to fall
        // back to position 1 rather than stay on tab 0.
        assertEquals("UpgradeActivity", free.next())
        assertEquals(1, tabs.selectedTabPosition)

        paid()
        // An ULTIMATE-tier exam of 3 questions. blockingGet waits for the Single, so the exam
        // exists before it is edited.
        val interrupted = ExamRepository.createExam(ExamConfig().apply { questionCount = 3 }, PremiumTier.ULTIMATE).blockingGet()
        // Only the first question gets an answer, which makes index 1 the expected resume point
        // checked below.
        interrupted.questions[0].answers = listOf("x")
        ExamRepository.saveInProgressExam(interrupted.exam, interrupted.questions)
        // Waits until the saved exam reads back with that answer, so the next screen finds a
        // resumable exam rather than racing the save.
        waitFor { ExamRepository.loadInProgressExam().blockingGet().value?.takeIf { it.questions[0].answers.isNotEmpty() } }
        val paid = practice(showQotd = false)
        dialog().apply { assertEquals("Resume Exam", titleView.text.toString()) }.getActionButton(DialogAction.POSITIVE).performClick()
        val resume = shadowOf(paid).nextStartedActivity
        assertEquals("ExamActivity", resume.component!!.className.substringAfterLast('.'))
        // startingIndex 1 is the first question after the one answered at index 0.
        assertEquals(1, Parcels.unwrap<ExamDisplayConfig>(resume.getParcelableExtra("examConfig")).startingIndex)
    }

    @Test
    fun builtExamStartsWithItsSettingsAndStoresThem() {
        paid()
        // Flags every question's metrics, so the flagged-only filter chosen later has questions to
        // draw on.
        val flagged = QuestionMetricsCache.getQuestionMetrics().blockingGet().values.onEach { it.isFlagged = true }.toList()
        QuestionMetricsCache.saveMetrics(flagged)
        val builder = practice(showQotd = false).page<CreateExamPagerFragment>()
        // Chooses the show-as-I-go test mode, which the assertions below expect to give examMode
        // 1.
        builder.child<TestModeFragment>().view!!.findViewById<View>(R.id.radioShowAsIGo).performClick()
        builder.view!!.findViewById<View>(R.id.buttonNext).performClick()
        val areas = builder.child<KnowledgeAreasFragment>().view!!.findViewById<RecyclerView>(R.id.list)
        val all = QuestionCache.fetchMetadata().blockingGet().knowledgeAreas
        // The adapter fills asynchronously. The wait ends only when it lists exactly as many rows
        // as there are knowledge areas.
        waitFor { areas.adapter!!.itemCount.takeIf { it == all.size } }
        // Tapping the first area deselects it. That is why the exam config below is expected to
        // include all areas but the first (all.drop(1)).
        rows(areas)[0].performClick()
        builder.view!!.findViewById<View>(R.id.buttonNext).performClick()
        val settings = builder.child<DetailedSettingsFragment>().view!!
        // The flagged switch is enabled only after something loads. The lambda yields null while
        // it is disabled, and the click happens only once it is enabled.
        settings.findViewById<View>(R.id.switchShowFlaggedQuestions).apply { waitFor<Boolean> { isEnabled.takeIf { it } } }.performClick()
        settings.findViewById<View>(R.id.switchTimer).performClick()
        // Progress 4 is expected to become a question count of 4 in both the started exam and the
        // stored builder settings.
        settings.findViewById<SeekBar>(R.id.seekBarQuestionCount).progress = 4
        // On the last builder page, the next button is expected to read START.
        assertEquals("START", builder.view!!.findViewById<TextView>(R.id.textNext).text.toString())
        builder.view!!.findViewById<View>(R.id.buttonNext).performClick()

        val start = shadowOf(builder.activity).nextStartedActivity
        val config = Parcels.unwrap<ExamConfig>(start.getParcelableExtra("exam_config"))
        // The three values come from the radio, seek bar and switch set above: mode 1, 4
        // questions, flagged only.
        assertEquals(listOf(1, 4, true), listOf(config.examMode, config.questionCount, config.flaggedQuestionsOnly))
        assertEquals(all.drop(1), config.includedKnowledgeAreas)
        assertTrue(Parcels.unwrap<ExamDisplayConfig>(start.getParcelableExtra("display_config")).showTimer)
        // The builder's choices are also written back to the local user metadata, so the builder
        // can reopen with them. The timer choice is stored as the fourth value.
        val stored = SessionManager.getLocalUserAppMetadata().blockingGet().value!!
        assertEquals(listOf(1, 4, true, true), listOf(stored.examBuilderTestMode, stored.examBuilderNumberOfQuestions, stored.examBuilderShowFlaggedQuestions, stored.examBuilderShowTimer))
    }

    @Test
    fun answeringTheQuestionOfTheDayRecordsItAndTheLockShowsPastTheFreeThreshold() {
        // Opened with showQotd true, so the question-of-the-day page is the one the wait finds.
        val qotd = practice(showQotd = true).page<QuestionOfTheDayFragment>()
        val question = qotd.child<QuestionFragment>()
        // Taps the first answer, then asks for the explanation. The test treats that pair of
        // actions as completing the day's question.
        rows(question.view!!.findViewById(R.id.listAnswers))[0].performClick()
        qotd.view!!.findViewById<View>(R.id.buttonShowExplanation).performClick()

        val metadata = SessionManager.userAppMetadata!!
        // qotdAnswerDate is set asynchronously, so the wait lasts until it is non-null.
        waitFor { metadata.qotdAnswerDate }
        // A fresh install starts from zero, so one answered question gives questionsSeen 1.
        assertEquals(1, metadata.questionsSeen)
        val record = waitFor { AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().firstOrNull { it.isQotDAnswer } }
        // The answer record leads to its question's metrics, whose qotdDate must fall on today's
        // calendar day.
        assertTrue(DateFormats.isSameDay(QuestionMetricsCache.getQuestionMetrics().blockingGet()[record.questionSerial]!!.qotdDate!!, Date()))
        // A new practice screen opened after answering shows the completed title instead of a
        // question.
        assertEquals(App.instance.getString(R.string.qotd_complete), practice(showQotd = true).page<QuestionOfTheDayFragment>().view!!.findViewById<TextView>(R.id.textTitleEmpty).text.toString())

        // Clearing the answer date makes today's question available again. Setting questionsSeen
        // to exactly the threshold value is expected to show the locked empty state with the
        // free-limit title.
        metadata.qotdAnswerDate = null
        metadata.questionsSeen = App.instance.brandConfig.promptAnswerThreshold()
        val locked = practice(showQotd = true).page<QuestionOfTheDayFragment>().view!!
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.rootEmpty).visibility)
        assertEquals(App.instance.getString(R.string.qotd_all_free_complete_title), locked.findViewById<TextView>(R.id.textTitleEmpty).text.toString())
    }

    @Test
    fun questionOfTheDayLeadsToAQuickExamAndToItsHistory() {
        val practice = practice(showQotd = true)
        val qotd = practice.page<QuestionOfTheDayFragment>().view!!
        qotd.findViewById<View>(R.id.buttonQotdHistory).performClick()
        // next() removes the history intent from Robolectric's list, so the following
        // nextStartedActivity sees only the intent from the practice-exam button.
        assertEquals("QuestionOfTheDayHistoryActivity", practice.next())
        qotd.findViewById<View>(R.id.buttonPracticeExam).performClick()
        // The practice-exam button first opens an intermediate activity, which in turn starts
        // ExamActivity once it is ready. Hence the second wait.
        val load = AppStart.open<Activity>(shadowOf(practice).nextStartedActivity)
        val exam = waitFor { shadowOf(load).nextStartedActivity }
        assertEquals("ExamActivity", exam.component!!.className.substringAfterLast('.'))
        // The quick exam is expected to carry the default ExamConfig.create() number of questions,
        // read back from the list kept on App.instance under "exam_questions".
        assertEquals(ExamConfig.create().questionCount, (App.instance.takeExtra<List<*>>("exam_questions"))!!.size)
    }
}
