/*
 * Runs a timed exam: question ids from the in-progress list are looked up in a cache, shown one
 * per page, and the user's answers, flags and submission state are written back into that list.
 * The exam and display config arrive in the intent, while the question list travels through App
 * extras. A Timer posts a tick each second to a Handler that redraws the timer text, and each
 * pause adds the seconds since the last resume to the exam's durationSeconds. After every page
 * change or answer, updateNavigation recomputes the buttons, title and progress bar. Submitting
 * grades the exam and opens the results screen, and onPause saves the exam as in progress until it
 * is finished.
 */
package com.cyriro.feature.exam

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.addendum.hide
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.getPercentComplete
import com.cyriro.extensions.isComplete
import com.cyriro.extensions.isMcr
import com.cyriro.feature.exam.QuestionFragment.Mode as ExamMode
import com.cyriro.model.AnswerRecord
import com.cyriro.model.ExamQuestion
import com.cyriro.model.QuestionRecord
import com.cyriro.model.ExamWithQuestions
import com.cyriro.scheduling.SyncAfterExamJob
import com.cyriro.state.ExamEvent
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.support.ExamFormatter
import com.cyriro.support.QuestionAnswers
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_exam.*
import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels
import timber.log.Timber
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Exam screen. Takes a
 * [com.cyriro.model.ExamWithQuestions] as input and displays the exam
 * questions to the user in a [com.cyriro.feature.exam.QuestionFragment].
 */

class ExamActivity : BaseActivity(), QuestionFragment.Listener {

    /**
     * Built in populatePager once questions load; methods that read currentFragment rely on
     * loading having succeeded.
     */
    private lateinit var questionPagerAdapter: ExamPagerAdapter

    /**
     * Set by restoreState, which must return true before onViewCreated runs, since almost every
     * method reads it.
     */
    private lateinit var examWithQuestions: ExamWithQuestions

    /** Maps question serial -> question instance */
    private var questionsById: Map<String, Question>? = null

    private lateinit var displayConfig: ExamDisplayConfig

    /**
     * Null while paused, because pauseTimer cancels and drops it; startTimer makes a new one, as a
     * cancelled java.util.Timer cannot schedule tasks again.
     */
    private var examTimer: Timer? = null

    /**
     * Guards durationSeconds so a second pause adds nothing, and keeps startTimer from scheduling
     * a second repeating task.
     */
    private var timerRunning = false

    private var isRetaking = false

    /**
     * Set when grading succeeds or loading fails; onPause then stops saving the exam as in
     * progress.
     */
    private var examFinished = false

    /**
     * Start of the current timing window; getElapsedSeconds measures from here.
     */
    private var resumeTime: Date? = null

    /**
     * Page index from saved state; when set it takes precedence over displayConfig.startingIndex.
     */
    private var savedIndex: Int? = null

    /**
     * Screen width in pixels, read once and used to scale the progress bar.
     */
    private val windowSize: Point by lazy {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        size
    }

    /** Handles timed execution of timer events */
    @SuppressLint("HandlerLeak")
    private val timerHandler = object : Handler() {
        // Runs on the main thread for each tick; once the activity is destroyed it cancels the
        // timer instead of touching views.
        override fun handleMessage(msg: Message) {
            if (isDestroyed) {
                examTimer?.cancel()
            } else {
                // Shows the exam's formatted timer for the seconds since the last resume.
                textExamTimer.text = ExamFormatter.formatTimer(examWithQuestions.exam, getElapsedSeconds())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.activity_exam, container, false)
    }

    /**
     * Returns false when either the exam extra or the question list is absent.
     */
    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        val exam = intent.getParcelableExtra<InProgressExam>(EXAM_KEY)
        // The question list comes from App extras rather than the intent; createIntent and
        // onSaveInstanceState store it there.
        val examQuestions = App.getInstance().takeExtra(EXAM_QUESTIONS_KEY) as List<InProgressExamQuestion>?

        return if(exam != null && examQuestions != null) {
            examWithQuestions = ExamWithQuestions(exam, examQuestions)
            true
        } else {
            false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        displayConfig = Parcels.unwrap(intent.getParcelableExtra(EXAM_CONFIG_KEY)) as ExamDisplayConfig
        isRetaking = intent.getBooleanExtra(RETAKE_KEY, false)

        // Only present on recreation, so a fresh launch starts at the configured index.
        if (savedInstanceState != null) {
            savedIndex = savedInstanceState.getInt(CURRENT_INDEX_KEY, 0)
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.view_all)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_view_all -> {
                    // Does nothing until loadQuestions has filled the map.
                    questionsById?.let { questionsById ->
                        val currentQuestionIndex = viewPager.currentItem
                        val questions = examWithQuestions.questions.map {
                            // Assumes every in-progress question was found in the cache.
                            val question = questionsById[it.questionId]!!
                            // Only submitted questions get a correctness value; null marks the
                            // rest as not yet graded.
                            val correct = if (it.isSubmitted) {
                                QuestionAnswers.hasCorrectAnswers(question, it.answers)
                            } else {
                                null
                            }
                            QuestionRecord(question, it.isFlagged, correct)
                        }
                        // Exam mode 1 is the show-as-I-go mode, passed to the list screen as
                        // practice mode.
                        val practiceMode = examWithQuestions.exam.examMode == 1
                        val intent = ExamQuestionListActivity.createIntent(this, questions, practiceMode, currentQuestionIndex)

                        // The picked index comes back through onActivityResult, which moves the
                        // pager there.
                        startActivityForResult(intent, QUESTION_LIST_REQUEST)
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing)
                    }
                    return@setOnMenuItemClickListener true
                }
            }

            return@setOnMenuItemClickListener false
        }

        textExamTimer.visibility = if (examWithQuestions.exam.showTimer) View.VISIBLE else View.GONE
        // Created up front; startTimer reuses it unless pauseTimer has dropped it.
        examTimer = Timer("Exam Timer")

        buttonNext.setOnClickListener { advanceOrSubmit() }
        buttonPrev.setOnClickListener { goToPreviousQuestion() }
        buttonShowExplanation.setOnClickListener { toggleExplanation() }
        buttonFlagQuestion.setOnClickListener { toggleFlag() }
        buttonSubmit.setOnClickListener { completeCurrentQuestion() }

        // Loads asynchronously; the pager is filled only on success.
        loadQuestions()
    }

    public override fun onAnswersChanged(answers: Set<String>) {
        // Called by the fragment for the shown page, so the current index is assumed to be in
        // range.
        val currentQuestion = getCurrentQuestion()!!
        currentQuestion.answers = answers.toList()

        val question = questionsById?.get(currentQuestion.questionId)
        // Answers count as submitted at once, except for an MCR question in show-as-I-go mode,
        // where the user must press the submit button (completeCurrentQuestion) before it is
        // locked.
        if (question == null || !question.isMcr() || getExamMode() != ExamMode.SHOW_AS_I_GO) {
            currentQuestion.isSubmitted = true
        }

        updateNavigation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == QUESTION_LIST_REQUEST && resultCode == Activity.RESULT_OK) {
            // -1 is the fallback when no index is returned, and then the page stays put.
            val index = intent!!.getIntExtra("index", -1)
            if (index > -1) {
                viewPager.setCurrentItem(index, true)
            }
        }
    }

    public override fun onBackPressed() {
        // The timer stops while the dialog is open; cancel resumes it, and quit finishes, after
        // which onPause saves progress.
        pauseTimer()
        MaterialDialog.Builder(this).title(R.string.exam_in_progress)
                .content(R.string.confirm_quit_exam)
                .positiveText(R.string.quit)
                .onPositive({ _, _ -> finish() })
                .negativeText(R.string.cancel)
                .onNegative({ _, _ -> resumeTimer() })
                .show()
    }

    override fun onPause() {
        // Pausing first folds the running seconds into durationSeconds, so the saved exam has the
        // time up to now.
        pauseTimer()
        if (!examFinished) {
            ExamRepository.saveInProgressExam(examWithQuestions.exam, examWithQuestions.questions)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumeTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_INDEX_KEY, viewPager.currentItem)
        // Puts the questions back into App extras so restoreState finds them again when the
        // activity is recreated.
        App.getInstance().putExtra(EXAM_QUESTIONS_KEY, examWithQuestions.questions)
    }

    // Exam mode 1 shows the answers as the user goes
    private fun getExamMode() = if (examWithQuestions.exam.examMode != 1) {
        ExamMode.NORMAL
    } else {
        ExamMode.SHOW_AS_I_GO
    }

    /**
     * In show-as-I-go mode the explanation is offered once the question has answers (an MCR
     * question only after submission); otherwise only in IS_COMPLETE mode.
     */
    private fun canShowExplanation(): Boolean {
        val currentQuestion = getCurrentQuestion()!!
        val question = currentQuestion.let{ questionsById?.get(it.questionId) }
        return when {
            currentQuestion.answers.isNotEmpty() && getExamMode() == ExamMode.SHOW_AS_I_GO ->
                if (question != null && question.isMcr()) currentQuestion.isSubmitted else true
            else -> getExamMode() == ExamMode.IS_COMPLETE
        }
    }

    private fun populatePager(questionsById: Map<String, Question>) {
        val questions = examWithQuestions.questions
                .map {
                    val question = questionsById[it.questionId]!!
                    ExamQuestion(it, question)
                }

        // The adapter asks this for each page's mode: a submitted MCR question is shown as
        // complete, and any other question uses the exam mode.
        questionPagerAdapter = ExamPagerAdapter(supportFragmentManager, questions) { examQuestion ->
            if (examQuestion.question.isMcr() && examQuestion.inProgress.isSubmitted) {
                ExamMode.IS_COMPLETE
            } else {
                getExamMode()
            }
        }

        viewPager.adapter = questionPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                updateNavigation()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Sized from the restored answers before any page change.
        updateProgressBar()

        // If savedIndex set (during a configuration change), we should use it
        val startingIndex = savedIndex ?: displayConfig.startingIndex
        // Jumps without animation to the restored or configured page.
        viewPager.setCurrentItem(startingIndex, false)
        // Called directly so the controls match the first page even if no page-change callback
        // fires.
        updateNavigation()
    }

    private fun advanceOrSubmit() {
        // On the last page this button submits instead of advancing.
        if (viewPager.currentItem == examWithQuestions.questions.size - 1) {
            pauseTimer()
            // The timer is paused in both cases; an unfinished exam needs confirmation, and cancel
            // resumes the timer.
            if (!examWithQuestions.isComplete()) {
                MaterialDialog.Builder(this).title(R.string.exam_in_progress)
                        .content(R.string.confirm_unfinished_exam_submission)
                        .positiveText(R.string.submit_test)
                        .onPositive({ _, _ -> submitExam() })
                        .negativeText(R.string.cancel)
                        .onNegative({ _, _ -> resumeTimer() })
                        .show()
            } else {
                submitExam()
            }
        } else {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    private fun goToPreviousQuestion() {
        // The button is hidden on the first page, so the index does not go below zero from here.
        viewPager.setCurrentItem(viewPager.currentItem - 1, true)
    }

    private fun toggleExplanation() {
        // Toggles the explanation, then pauses or resumes the timer to match.
        updateTimerState()
    }

    private fun toggleFlag() {
        // With no current question both sides are null and nothing changes.
        getCurrentQuestion()?.isFlagged = !(getCurrentQuestion()?.isFlagged ?: false)
        updateFlagButton()
    }

    private fun completeCurrentQuestion() {
        // Locks the answer and switches the fragment to IS_COMPLETE so it shows the result.
        getCurrentQuestion()?.isSubmitted = true

        updateNavigation()

        questionPagerAdapter.currentFragment?.setMode(ExamMode.IS_COMPLETE)
    }

    private fun submitExam() {
        // The progress dialog is dismissed on success and on failure.
        val loadingDialog = Dialogs.showProgress(this, getString(R.string.grading_exam), false)

        // Premium status is handed to the grader along with the exam and its questions.
        ExamRepository.gradeExam(examWithQuestions.exam,
                        examWithQuestions.questions,
                        UpgradeRouter.premiumStatus)
                .bindSingleToActivity(this)
                .subscribe({
                    // Set before finish so onPause does not save the graded exam back as in
                    // progress.
                    examFinished = true
                    loadingDialog.dismiss()

                    trackExamEvent()
                    SyncAfterExamJob.schedule()

                    // launchResultsScreen finishes too; the later finish is a repeat call.
                    launchResultsScreen(it.exam, it.records)
                    EventBus.getDefault()
                            .post(ExamEvent())

                    finish()
                }, { error ->
                    loadingDialog.dismiss()

                    Timber.e(error, "couldn't store exam")

                    // The snackbar stays until acted on, and retry calls submitExam again with the
                    // same questions.
                    Snackbar.make(rootView, R.string.unable_to_save_exam, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, { submitExam() })
                            .show()
                })
    }

    private fun trackExamEvent() {

        EventTracker.logExamSubmission()
    }

    private fun pauseTimer() {
        // Example: resumed at 10:00:00 and paused at 10:00:45, this adds 45 to durationSeconds.
        if (timerRunning) examWithQuestions.exam.durationSeconds += getElapsedSeconds()

        // Fades the pause icon in; resumeTimer fades it out.
        iconPause.animate().alpha(1f)
        if (examTimer != null) {
            examTimer?.cancel()
            examTimer?.purge()
        }
        examTimer = null

        timerRunning = false
    }

    private fun getElapsedSeconds(): Long {
        val startTime = resumeTime
        // Truncates to whole seconds, so 2,999 ms gives 2; with no resume time yet it returns 0.
        return startTime?.let { TimeUnit.MILLISECONDS.toSeconds(Date().time - startTime.time) } ?: 0
    }

    private fun resumeTimer() {
        // Starts a new timing window; durationSeconds already holds the time from earlier windows.
        resumeTime = Date()

        if (!timerRunning) {
            startTimer()
        }

        iconPause.animate().alpha(0f)
    }

    private fun startTimer() {
        Timber.d("Starting timer")
        timerRunning = true

        if (examTimer == null) {
            examTimer = Timer("Exam Timer")
        }

        // First tick at once, then every 1000 ms on the timer thread; the message hands the redraw
        // to the main-thread handler.
        examTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                timerHandler.obtainMessage(1).sendToTarget()
            }
        }, 0, 1000)
    }

    private fun updateTimerState() {
        val currentFragment = questionPagerAdapter.currentFragment
        currentFragment?.toggleExplanation()

        // Pause the timer if explanation is visible
        if (currentFragment != null && currentFragment.explanationVisible) {
            // The timer stops while the explanation is visible and restarts once it is hidden.
            pauseTimer()
        } else {
            resumeTimer()
        }

        updateExplanationButton()
    }

    private fun updateNavigation() {
        updateFlagButton()

        // The last page relabels the next button as the score action.
        if (viewPager.currentItem == examWithQuestions.questions.size - 1) {
            textNext.text = "SCORE"
            textNext.setTextColor(ContextCompat.getColor(this, R.color.primary))
        } else {
            textNext.setText(R.string.next)
            textNext.setTextColor(ContextCompat.getColor(this, R.color.slate))
        }

        // Hidden on the first page; leaving it fades the button back in from zero alpha.
        if (viewPager.currentItem == 0) {
            Timber.d("Hiding back button since on first item")
            buttonPrev.hide()
        } else if (buttonPrev.visibility == View.GONE) {
            buttonPrev.alpha = 0f
            buttonPrev.visibility = View.VISIBLE
            buttonPrev.animate()
                    .alpha(1f)
        }

        val questionCount = examWithQuestions.questions.size
        // One-based for display: index 4 of 10 questions gives "5/10".
        val questionNumber = viewPager.currentItem + 1
        toolbar.title = "$questionNumber/$questionCount"

        updateProgressBar()

        if (canShowExplanation()) {
            buttonShowExplanation.visibility = View.VISIBLE
        } else {
            buttonShowExplanation.visibility = View.GONE
        }

        val currentQuestion = getCurrentQuestion()
        val question = currentQuestion?.let { questionsById?.get(it.questionId) }
        // Submit appears only for an answered, unsubmitted MCR question in show-as-I-go mode.
        val showSubmitButton = question != null
                && question.isMcr()
                && getExamMode() == ExamMode.SHOW_AS_I_GO
                && currentQuestion != null
                && currentQuestion.answers.isNotEmpty()
                && !currentQuestion.isSubmitted
        if (showSubmitButton) {
            buttonSubmit.visibility = View.VISIBLE
        } else {
            buttonSubmit.visibility = View.GONE
        }

        updateExplanationButton()

        // Restarts a paused timer on page change, so moving on ends a pause left by an open
        // explanation.
        if (!timerRunning) {
            resumeTimer()
        }
    }

    private fun updateExplanationButton() {
        if (!isExplanationShown()) {
            buttonShowExplanation.setText(R.string.show_explanation)
        } else {
            buttonShowExplanation.setText(R.string.hide_explanation)
        }
    }

    private fun updateFlagButton() {
        val textRes = if (getCurrentQuestion()?.isFlagged ?: false)
            R.string.unflag_question
        else
            R.string.flag_question
        buttonFlagQuestion.setText(textRes)
    }

    private fun updateProgressBar() {
        val params = progressBar.layoutParams
        // Width is screen width times percent complete, e.g. 1080 px at 40% gives 432 px.
        params.width = (windowSize.x.toDouble() * (examWithQuestions.getPercentComplete() / 100.0)).toInt()
        progressBar.requestLayout()
    }

    private fun getCurrentQuestion(): InProgressExamQuestion? {
        // Null when the pager index is outside the question list.
        return examWithQuestions.questions.getOrNull(viewPager.currentItem)
    }

    private fun isExplanationShown(): Boolean {
        return questionPagerAdapter.currentFragment?.explanationVisible ?: false
    }

    private fun launchResultsScreen(exam: Exam, records: List<AnswerRecord>) {
        val intent = ExamMetricsDetailActivity.createIntent(this, exam, records)
        startActivity(intent)
        finish()
    }

    private fun loadQuestions() {
        // The cache call runs only when subscribed, and blockingGet waits for its result inside
        // that subscription.
        Single.defer(Callable {
            val questionSerials = examWithQuestions.questions.map(InProgressExamQuestion::questionId)
            Single.just(QuestionCache.getQuestions(questionSerials).blockingGet())
        })
                .bindSingleToActivity(this)
                .subscribe({ questions ->
                    val questionsById = questions.fold(mutableMapOf<String, Question>()) { map, question ->
                        map[question.serial] = question
                        map
                    }
                    this.questionsById = questionsById
                    // An empty result ends the exam without showing pages and without saving it as
                    // in progress.
                    if (questions.isEmpty()) {
                        showToast("Unable to take exam")
                        finishExam()
                    } else {
                        populatePager(questionsById)
                    }
                }, {
                    Timber.e(it)
                    showToast("Unable to take exam")
                    finishExam()
                })
    }

    override fun getSelectedAnswers(question: Question): Set<String> {
        // Answers of the first in-progress entry whose id matches the serial; the !! throws if
        // none matches.
        return examWithQuestions.questions.firstOrNull { it.questionId == question.serial }!!.answers.toSet()
    }

    private fun finishExam() {
        // Set before finish so onPause skips saving the exam.
        examFinished = true
        finish()
    }

    companion object {

        private const val EXAM_KEY = "exam"

        private const val EXAM_CONFIG_KEY = "examConfig"

        private const val EXAM_QUESTIONS_KEY = "exam_questions"

        private const val RETAKE_KEY = "examIsRetaking"

        private const val CURRENT_INDEX_KEY = "current_index"

        /**
         * Request code tying the question list screen's result to onActivityResult.
         */
        private const val QUESTION_LIST_REQUEST = 1

        /**
         * The question list goes into App extras rather than the intent, so restoreState takes it
         * from there; the exam and wrapped config travel as extras.
         */
        fun createIntent(context: Context, exam: InProgressExam, examQuestions: List<InProgressExamQuestion>, displayConfig: ExamDisplayConfig, isRetaking: Boolean?): Intent {
            return Intent(context, ExamActivity::class.java).apply {
                putExtra(EXAM_KEY, exam)
                App.getInstance().putExtra(EXAM_QUESTIONS_KEY, examQuestions)
                putExtra(EXAM_CONFIG_KEY, Parcels.wrap(displayConfig))
                putExtra(RETAKE_KEY, isRetaking)
            }
        }
    }
}
