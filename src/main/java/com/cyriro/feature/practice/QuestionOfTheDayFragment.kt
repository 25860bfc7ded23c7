/*
 * Shows the question of the day. Based on stored progress, it shows a completed or locked empty
 * state, or it loads the question and embeds a QuestionFragment. QuestionFragment reports choices
 * through the Listener methods, which copy them into selectedAnswers and make
 * buttonShowExplanation submit. Submitting saves the result, logs the attempt, switches the
 * embedded question to its completed mode and sets the activity result to OK, after which the same
 * button toggles the explanation. question stays null until a load succeeds, and every read uses
 * !!, so those paths assume a loaded question.
 */
package com.cyriro.feature.practice

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseFragment
import com.cyriro.data.Question
import com.cyriro.exam.QuestionOfTheDayRepository
import com.cyriro.extensions.bindCompletableToFragment
import com.cyriro.extensions.bindSingleToSupportFragment
import com.cyriro.extensions.isEligibleForBrandPrompt
import com.cyriro.extensions.startActivityWithFade
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.model.MetricQuestion
import com.cyriro.support.QuestionAnswers
import com.cyriro.support.StreakHelper
import com.cyriro.support.UpgradeRouter
import com.cyriro.state.QuestionOfTheDayAnsweredEvent
import timber.log.Timber
import kotlinx.android.synthetic.main.fragment_question_of_the_day.*
import org.greenrobot.eventbus.EventBus
import java.util.Date

class QuestionOfTheDayFragment : BaseFragment(), QuestionFragment.Listener {

    private lateinit var questionFragment: QuestionFragment
    private var question: MetricQuestion? = null
    /**
     * getSelectedAnswers returns this same set, so QuestionFragment sees the live selection, not a
     * snapshot.
     */
    private val selectedAnswers = mutableSetOf<String>()

    companion object Factory {
        fun create(): QuestionOfTheDayFragment {
            return QuestionOfTheDayFragment()
        }
    }

    private fun loadQuestionOfTheDay() {
        progress.visibility = View.VISIBLE

        Timber.d("Loading question of the day")
        // Premium status is read when the call is made. Both callbacks hide the spinner, but on
        // error no question fragment is added and question stays null.
        QuestionOfTheDayRepository.getQuestionOfTheDay(hasPremium = UpgradeRouter.getPremiumStatus())
            .bindSingleToSupportFragment(this)
            .subscribe({
                question = it
                progress.visibility = View.GONE
                ensureQuestionFragment()
            }, {
                Timber.e(it)
                progress.visibility = View.GONE
                Toast.makeText(activity, "Unable to load question of the day", Toast.LENGTH_SHORT).show()
            })
    }

    // Reuses the question fragment that is already attached, if any
    private fun ensureQuestionFragment() {
        // A new fragment starts in NORMAL mode with questionTime. The transaction is committed,
        // not executed at once, but the field below is assigned straight away.
        val fragment = (childFragmentManager.findFragmentByTag("question_frag") as? QuestionFragment)
                ?: QuestionFragment.newInstance(question!!.question, QuestionFragment.Mode.NORMAL, questionTime)
                        .also {
                            childFragmentManager.beginTransaction()
                                    .replace(R.id.questionFragment, it, "question_frag")
                                    .commit()

                        }
        this.questionFragment = fragment
    }

    private fun toggleExplanation() {
        questionFragment.toggleExplanation()
        updateExplanationButton()
    }

    private fun updateExplanationButton() {
        if (!questionFragment.explanationVisible) {
            buttonShowExplanation.setText(R.string.show_explanation)
        } else {
            buttonShowExplanation.setText(R.string.hide_explanation)
        }
    }

    /**
     * The result is recorded from selectedAnswers before the mode switch, and RESULT_OK is set
     * without waiting for the save to finish.
     */
    private fun finishQuestion() {
        saveQuestionResult()
        EventTracker.logQotdAttempt()
        showCompletedState()
        activity?.setResult(Activity.RESULT_OK)
    }

    private fun saveQuestionResult() {
        // Each call, retries included, recomputes correctness and stamps a new Date(), so a
        // retried save records the retry time.
        val isCorrect = QuestionAnswers.hasCorrectAnswers(question!!.question, selectedAnswers.toList())
        QuestionOfTheDayRepository.recordAnswer(question!!, selectedAnswers.toList(), isCorrect, Date(), questionTime)
                .bindCompletableToFragment(this)
                .subscribe({
                    // The streak is counted and QuestionOfTheDayAnsweredEvent posted only after the answer is stored.
                    StreakHelper.recordQuestionCompleted(appMetadata, brandConfigHelper)
                    EventBus.getDefault().post(QuestionOfTheDayAnsweredEvent())
                }, {
                    Timber.e(it)
                    // The snackbar stays until the user acts, and Retry calls this method again as
                    // many times as saves fail.
                    Snackbar.make(root, "Unable to save question of the day", Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry) { saveQuestionResult() }
                            .show()
                })
    }

    private fun showCompletedState() {
        questionFragment.setMode(QuestionFragment.Mode.IS_COMPLETE)
        updateExplanationButton()
        // Replaces the submit listener set in onAnswersChanged, so later taps toggle the
        // explanation instead of resubmitting.
        buttonShowExplanation.setOnClickListener {
            toggleExplanation()
        }
    }

    private val questionTime: Long
        get() {
            // Throws if question or its qotdDate is null. The milliseconds go both to the new
            // QuestionFragment and to recordAnswer.
            return question!!.metrics.qotdDate!!.time
        }

    override fun onAnswersChanged(answers: Set<String>) {
        selectedAnswers.clear()
        selectedAnswers.addAll(answers)
        // Runs on every change, fading the button to full opacity and setting it to submit.
        buttonShowExplanation.animate().alpha(1f)
        buttonShowExplanation.setOnClickListener {
            finishQuestion()
        }
    }

    override fun getSelectedAnswers(question: Question): Set<String> {
        return selectedAnswers
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question_of_the_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when {
            // The completed check is tested before the brand prompt check. In either empty state
            // no load starts, so question stays null and the explanation button gets no listener.
            StreakHelper.isQuestionOfTheDayComplete(appMetadata) -> {
                rootEmpty.visibility = View.VISIBLE
                progress.visibility = View.GONE
                iconEmpty.setImageResource(R.drawable.ic_circle_check)
                textTitleEmpty.setText(R.string.qotd_complete)
                textMessageEmpty.setText(R.string.qotd_complete_message)
            }
            appMetadata.isEligibleForBrandPrompt(brandConfigHelper) -> {
                rootEmpty.visibility = View.VISIBLE
                progress.visibility = View.GONE
                iconEmpty.setImageResource(R.drawable.ic_lock_outline_white_96dp)
                textTitleEmpty.setText(R.string.qotd_all_free_complete_title)
                textMessageEmpty.setText(R.string.qotd_all_free_complete_message)
            }
            else -> loadQuestionOfTheDay()
        }

        buttonPracticeExam.setOnClickListener {
            val intent = LoadExamActivity.createIntent(baseActivity)
            startActivityWithFade(intent)
        }
        buttonQotdHistory.setOnClickListener {
            val intent = QuestionOfTheDayHistoryActivity.createIntent(baseActivity)
            startActivity(intent)
        }
    }
}
