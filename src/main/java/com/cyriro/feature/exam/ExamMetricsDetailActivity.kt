/*
 * Shows the results of one finished exam: score, date, time taken, a correct-answer gauge and a
 * per-knowledge-area breakdown, with options to drill into a category or retake the same
 * questions. The Exam and any already-built answer list do not travel in the Intent but through
 * App.instance's extra store under the PREF_ keys, and restoreState must assign exam before
 * onViewCreated reads it. When no answer list was handed over, loadExam fetches the answer
 * records, joins them with cached questions and metrics, and fills records, questions and
 * answerRecords. Category clicks and retakes both depend on records being non-null.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.data.Question
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.startActivityWithFade
import com.cyriro.feature.readiness.ReadinessAdapter
import com.cyriro.model.AnswerRecord as AnsweredQuestion
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.stats.KnowledgeAreaStats
import com.cyriro.exam.AnswerRecord
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.Exam
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetrics
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.ui.DividerDecoration
import com.cyriro.ui.GaugeAnimator
import com.cyriro.support.ExamScoreCalculator
import com.cyriro.support.MainThreadRunner
import com.cyriro.support.NetworkUtils
import com.cyriro.support.RecordFilter
import timber.log.Timber
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_exam_metrics_detail.*

class ExamMetricsDetailActivity : BaseActivity() {

    companion object Launcher {
        /**
         * The Intent itself carries no extras: both values are put into App.instance under the
         * PREF_ keys and read back by restoreState and onViewCreated.
         */
        fun createIntent(context: Context, exam: Exam, records: List<AnsweredQuestion>? = null): Intent {
            return Intent(context, ExamMetricsDetailActivity::class.java).apply {
                App.instance.putExtra(PREF_EXAM, exam)
                App.instance.putExtra(PREF_RECORDS, records)
            }
        }

        private const val PREF_EXAM = "ExamMetricsDetailActivity.exam"
        private const val PREF_RECORDS = "ExamMetricsDetailActivity.records"
    }

    // Assigned in restoreState and again in bindExam; reading it before either has run throws
    // UninitializedPropertyAccessException.
    private lateinit var exam: Exam
    // Joined answer list. It stays null until it is passed in or loadExam succeeds, and while it
    // is null, category navigation and retake do nothing useful.
    private var records: List<AnsweredQuestion>? = null
    private lateinit var adapter: ReadinessAdapter

    // Filled inside loadExam's flatMap before the summary is emitted, so that the success handler
    // can build knowledge-area stats from them.
    private var questions: Collection<Question>? = null
    private var questionMetrics: Collection<QuestionMetrics>? = null
    private var answerRecords: List<AnswerRecord>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_metrics_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.past_exam_metrics)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        listKnowledgeAreas.apply {
            layoutManager = LinearLayoutManager(this@ExamMetricsDetailActivity)
            addItemDecoration(DividerDecoration(this@ExamMetricsDetailActivity))
            isNestedScrollingEnabled = false

            // A null category from "review all questions" opens the category screen unfiltered,
            // and a knowledge-area row passes its own area name.
            adapter = ReadinessAdapter(R.string.review_all_questions, object : ReadinessAdapter.ReadinessListener {
                override fun onKnowledgeAreaClick(record: ExamSummaryRecord) = startCategory(record.knowledgeArea)
                override fun onAllQuestionsClick() = startCategory(null)
            }).also {
                this@ExamMetricsDetailActivity.adapter = it
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            loadExam(exam)
        }

        rootRetakeExam.setOnClickListener {
            retakeExam()
        }

        bindExam(exam)

        // A list handed over at launch, or saved in onSaveInstanceState, skips the network load
        // and feeds the knowledge-area stats directly.
        records = App.instance.takeExtra(PREF_RECORDS)
        if (records == null) {
            loadExam(exam)
        }
        else {
            showKnowledgeAreas(KnowledgeAreaStats.statsFromRecords(records!!))
        }
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        val exam = App.instance.takeExtra<Exam>(PREF_EXAM)
        return if (exam != null) {
            this.exam = exam
            true
        }
        else false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.instance.putExtra(PREF_EXAM, exam)
        App.instance.putExtra(PREF_RECORDS, records)
    }

    private fun loadExam(exam: Exam) {
        swipeRefreshLayout.isRefreshing = true

        AnswerRecordRepository.fetchExamAnswerRecords(exam)
                .flatMap(Function<List<AnswerRecord>, Single<List<AnsweredQuestion>>> { records ->
                    val serials = records.map { it.questionSerial }

                    // These fields are set before the summary is emitted, because the success
                    // handler reads questions and answerRecords with !!.
                    answerRecords = records
                    // These blocking gets wait on whatever thread the repository's Single emits
                    // on, so the flatMap step only finishes after both caches answer.
                    val questions = QuestionCache.getQuestions(serials).blockingGet()
                    val questionMetrics = QuestionMetricsCache.getMetricsByIds(serials).blockingGet()
                    this@ExamMetricsDetailActivity.questions = questions
                    this@ExamMetricsDetailActivity.questionMetrics = questionMetrics
                    val summaryRecords = RecordFilter.join(questions, records, questionMetrics)

                    Timber.d("Questions: " + questions.size)
                    Timber.d("Metrics: " + questionMetrics.size)
                    Timber.d("Answers: " + records.size)
                    // The exam counts as loaded only when the cache holds at least as many
                    // questions as were answered. For example, 8 correct and 2 wrong with 7 cached
                    // questions gives 7 < 10, so it is not loaded.
                    val isLoaded = questions.size >= exam.examQuestionsCorrect + exam.examQuestionsWrong

                    // A sync is tried only when data is incomplete and the device is online. The
                    // list emitted below was joined before this sync, and the Snackbar's Sync
                    // action reloads to pick up the new data.
                    if (!isLoaded && NetworkUtils.isConnected(this@ExamMetricsDetailActivity)) {
                        AnswerRecordRepository.syncAnswerRecords().blockingGet()
                    }

                    if (!isLoaded) {
                        // The Snackbar is posted through MainThreadRunner rather than built
                        // directly inside this operator.
                        MainThreadRunner.runOnMainThread(Runnable {
                            Snackbar.make(rootView, "Some questions are still being saved", Snackbar.LENGTH_LONG).apply {
                                setAction("Sync") {
                                    loadExam(exam)
                                    dismiss()
                                }
                            }.show()
                        })
                    }

                    Single.just(summaryRecords)
                })
                .bindSingleToActivity(this)
                .subscribe(Consumer<List<AnsweredQuestion>> { list ->
                    swipeRefreshLayout.isRefreshing = false

                    records = list
                    // Stats come from the questions and answerRecords fields set in the flatMap,
                    // not from list itself.
                    val knowledgeAreas = KnowledgeAreaStats.statsFromQuestions(questions!!, answerRecords!!)
                    showKnowledgeAreas(knowledgeAreas)
                }, Consumer<Throwable> { throwable ->
                    Timber.e(throwable)
                    Toast.makeText(this, "Unable to load exam", Toast.LENGTH_SHORT).show()
                    // Any failure in fetch, cache lookup or sync closes the screen after the
                    // toast.
                    finish()
                })
    }

    private fun startCategory(category: String?) {
        when {
            // The category screen receives the full answer list and filters it by category, where
            // null means all.
            records != null -> startActivity(ExamMetricsCategoryActivity.createIntent(this, exam, category, records!!))
            else -> Snackbar.make(rootView, "Cannot load exam categories", Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun showKnowledgeAreas(knowledgeAreas: List<ExamSummaryRecord>) {
        adapter.setKnowledgeAreas(knowledgeAreas.toList())
    }

    // Fills the header texts and defers the gauges until just before the next draw, because
    // updateSummary scales by totalQuestionsGauge.width, which is not measured before layout.
    private fun bindExam(exam: Exam) {
        this.exam = exam
        textExamDate.text = ExamScoreCalculator.formatExamDate(exam)
        textExamScore.text = ExamScoreCalculator.formatScore(exam)
        textTimeOnExam.text = ExamScoreCalculator.formatDuration(exam.examPeriodSecs)

        com.commit451.viewtiful.Viewtiful.onPreDraw(totalQuestionsGauge, Runnable {
            updateSummary()
        })
    }

    private fun retakeExam() {
        if (records != null) {
            // The retake uses the same question serials in the same order as the recorded answers,
            // starts at index 0 and shows the timer only if the original exam had a time limit.
            val serials = records!!.map { it.answer.questionSerial }
            val config = ExamConfig.create(exam.examMode, serials)
            val display = ExamDisplayConfig.create(
                    startingIndex = 0,
                    showTimer = exam.examPeriodSecs != null)
            val intent = LoadExamActivity.createRetakeIntent(this, config, display, true)
            startActivityWithFade(intent)
            finish()
        }
    }

    private fun updateSummary() {
        textTotalCount.text = (exam.examQuestionsCorrect + exam.examQuestionsWrong).toString()
        textCorrectCount.text = exam.examQuestionsCorrect.toString()

        // Update Gauges
        val correct = exam.examQuestionsCorrect.toFloat()
        val total = (exam.examQuestionsCorrect + exam.examQuestionsWrong).toFloat()
        // Only correct answers are checked here, because correct > 0 also makes total > 0, so the
        // division never sees zero. With no correct answers, the correct gauge is not animated.
        if (correct > 0) {
            var correctWidth = (totalQuestionsGauge.width * (correct / total)).toInt()
            // the correct gauge is never drawn narrower than 50dp
            val minWidthDp = 50f
            // Tiny fractions are widened to stay visible. For example, a 600px gauge at density 2
            // with 3 of 30 correct gives 60px, which is raised to the 100px minimum.
            if (correctWidth <= (resources.displayMetrics.density * minWidthDp).toInt()) {
                correctWidth = (minWidthDp * resources.displayMetrics.density).toInt()
            }
            GaugeAnimator.animateGauge(correctQuestionsGauge, correctWidth, 0)
        }
    }

}

/**
 * Property-style access for the correct and wrong counts used in loadExam and updateSummary.
 */
private val Exam.examQuestionsCorrect get() = getExamQuestionsCorrect()

private val Exam.examQuestionsWrong get() = getExamQuestionsWrong()
