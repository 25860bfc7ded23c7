/*
 * Lets the user set the question count, flagged-only mode and timer for a generated exam, saving
 * each change straight to userAppMetadata. onCreate copies the saved values into fields,
 * onViewCreated applies them to the switches before attaching listeners, and loadQuestionCounts
 * fetches the totals for the selected knowledge areas. When the totals arrive,
 * updateFlaggedControls sets the slider's range and restoreSeekBarProgress turns the saved count
 * back into a slider step. The step-to-count mapping depends on flagged mode, so
 * progressToQuestionCount, sliderMax and restoreSeekBarProgress must stay in agreement.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.cyriro.R
import com.cyriro.base.BaseFragment
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.extensions.bindSingleToSupportFragment
import com.cyriro.model.QuestionCounts
import timber.log.Timber
import kotlinx.android.synthetic.main.fragment_create_exam_detailed_settings.*

class DetailedSettingsFragment : BaseFragment() {

    // Working copies of the saved exam-builder settings, read in onCreate and written back to the
    // metadata by the view listeners.
    private var showFlagged: Boolean = false
    private var questionCount: Int = 0
    private var timerEnabled: Boolean = false
    private val selectedKnowledgeAreas = mutableListOf<String>()
    // Both counts start at zero, so sliderMax and maxQuestionCount are 0 until loadQuestionCounts
    // succeeds.
    private var questionCounts = QuestionCounts(0, 0)

    // Reads the switch view, so it can only be used while the view exists.
    private val isFlaggedSwitchChecked: Boolean
        get() = switchShowFlaggedQuestions.isChecked

    // Number of slider steps. With 73 questions and flagged mode off this is min(20, 73 / 5) = 14.
    // With 200 questions it caps at 20. In flagged mode with 30 flagged it is 30, one step per
    // question.
    private val sliderMax: Int
        get() = if (showFlagged) Math.min(100, questionCounts.flaggedCount) else Math.min(20, questionCounts.totalCount / 5)


    // Upper bound on a selectable count, capped at 100 in both modes; the last unflagged step maps
    // to this value.
    private val maxQuestionCount: Int
        get() = if (showFlagged) Math.min(100, questionCounts.flaggedCount) else Math.min(100, questionCounts.totalCount)

    // Flagged mode counts one question per slider step; otherwise each step is five
    // questions and the last step selects every available question.
    private fun progressToQuestionCount(progress: Int): Int {
        if (isFlaggedSwitchChecked) {
            if (progress == 0) {
                return 1
            }
            return progress
        } else {
            // Checked before the zero case: with 3 questions sliderMax is 0, so step 0 yields all
            // 3 rather than 5.
            if (progress == seekBarQuestionCount.max) {
                return maxQuestionCount
            }
            if (progress == 0) {
                return 5
            }
            return progress * 5
        }
    }

    private fun loadSelectedKnowledgeAreas() {
        selectedKnowledgeAreas.clear()
        selectedKnowledgeAreas.addAll(userAppMetadata.examBuilderKnowledgeAreas)
    }

    private fun loadQuestionCounts() {
        swipeRefreshLayout.isRefreshing = true
        // Runs on each refresh, retry and page show; the slider stays disabled until the first
        // successful result enables it.
        QuestionMetricsCache.getKnowledgeAreaCount(selectedKnowledgeAreas)
                .bindSingleToSupportFragment(this)
                .subscribe({
                    Timber.d("Knowledge area question count: %d", it.totalCount)
                    Timber.d("Flagged Knowledge area question count: %d", it.flaggedCount)
                    questionCounts = it
                    swipeRefreshLayout.isRefreshing = false
                    seekBarQuestionCount.isEnabled = true
                    // The max must be updated before progress is restored, otherwise the saved
                    // step would be clamped to the previous, possibly zero, max.
                    updateFlaggedControls()
                    restoreSeekBarProgress()
                }, {
                    Timber.e(it)
                    swipeRefreshLayout.isRefreshing = false
                    Snackbar.make(swipeRefreshLayout, "Unable to load questions", Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry) { loadQuestionCounts() }
                            .show()
                })
    }

    private fun updateFlaggedControls() {
        if (questionCounts.flaggedCount <= 0) {
            // If the switch was on, unchecking it fires its listener, which also clears
            // showFlagged and the metadata value.
            switchShowFlaggedQuestions.isChecked = false
            switchShowFlaggedQuestions.isEnabled = false
            textShowFlaggedQuestions.alpha = 0.6f
        } else {
            switchShowFlaggedQuestions.isChecked = showFlagged
            switchShowFlaggedQuestions.isEnabled = true
            textShowFlaggedQuestions.alpha = 1f
        }
        textNumberOfQuestions.text = "${progressToQuestionCount(seekBarQuestionCount.progress)}"

        updateSeekBarMax()
        updateAvailableText()
    }

    private fun updateSeekBarMax() {
        seekBarQuestionCount.max = sliderMax
    }

    // Restoring can change the stored count: 73 saved with 200 questions available gives step 14,
    // which maps back to 70 rather than 73.
    private fun restoreSeekBarProgress() {
        if (isFlaggedSwitchChecked) {
            // Flagged mode uses one step per question, so the count is the step.
            seekBarQuestionCount.progress = questionCount
        } else {
            // This is the inverse of progressToQuestionCount: 73 questions becomes step 14. When
            // the progress changes, onProgressChanged writes the step's count back to the
            // metadata.
            seekBarQuestionCount.progress = questionCount / 5
        }
    }

    // Shows maxQuestionCount, not sliderMax, so the text gives a question count rather than a step
    // count.
    private fun updateAvailableText() {
        val template = this.getString(R.string.question_count_slider_description_unlocked)
        val text = String.format(template, maxQuestionCount)
        textQuestionsAvailable.text = text
    }

    // Reads settings before the view exists; onViewCreated depends on these fields being filled.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSelectedKnowledgeAreas()
        showFlagged = userAppMetadata.examBuilderShowFlaggedQuestions
        questionCount = userAppMetadata.examBuilderNumberOfQuestions
        timerEnabled = userAppMetadata.examBuilderShowTimer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_create_exam_detailed_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disabled until loadQuestionCounts succeeds and sets a real range.
        seekBarQuestionCount.isEnabled = false
        swipeRefreshLayout.setOnRefreshListener { loadQuestionCounts() }
        // This is set before the listeners are attached, so restoring state does not write back to
        // the metadata.
        switchShowFlaggedQuestions.isChecked = showFlagged
        switchTimer.isChecked = timerEnabled
        switchShowFlaggedQuestions
                .setOnCheckedChangeListener({ _, isChecked ->
                    showFlagged = isChecked
                    updateFlaggedControls()
                    userAppMetadata.examBuilderShowFlaggedQuestions = showFlagged
                })
        switchTimer
                .setOnCheckedChangeListener({ _, isChecked ->
                    timerEnabled = isChecked
                    userAppMetadata.examBuilderShowTimer = timerEnabled
                })
        seekBarQuestionCount
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // fromUser is ignored, so programmatic changes such as restoreSeekBarProgress
                    // also overwrite the saved count.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        val value = progressToQuestionCount(progress)
                        textNumberOfQuestions.text = String.format("%d", value)
                        questionCount = value
                        userAppMetadata.examBuilderNumberOfQuestions = questionCount
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }
                })
        loadQuestionCounts()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads each time the page is shown, because the metadata's knowledge areas may have
        // changed while it was hidden.
        if (isVisibleToUser) {
            loadSelectedKnowledgeAreas()
            loadQuestionCounts()
        }
    }

    companion object {

        fun create(): DetailedSettingsFragment {
            return DetailedSettingsFragment()
        }
    }
}
