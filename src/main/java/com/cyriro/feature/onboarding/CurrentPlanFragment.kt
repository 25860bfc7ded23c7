/*
 * Shows the onboarding screen offering a premium or a free plan, with a label filled from the
 * question counts in QuestionCache. Each button logs an event and asks the host to navigate.
 * Premium logs before navigating, while free navigates before logging. The counts are requested
 * each time the view is created, after both listeners are set.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.exam.QuestionCache
import com.cyriro.extensions.bindSingleToSupportFragment
import com.cyriro.extensions.format
import timber.log.Timber
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_onboarding_current_plan.*

class CurrentPlanFragment : OnboardingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_current_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonPremium.setOnClickListener {
            EventTracker.logExplorePremium()
            host.navigatePremium()
        }
        buttonFree.setOnClickListener {
            host.navigateNext()
            EventTracker.logContinueWithFreePlan()
        }
        // This runs after the buttons are wired, so the buttons already respond while the counts
        // load. On failure the label keeps whatever text the layout gives it.
        loadPracticeQuestions()
    }

    // The text shows the total of the question counts, formatted; errors go to Timber::e instead of
    // reaching the view.
    private fun loadPracticeQuestions() {
        QuestionCache.getQuestionCounts()
                .bindSingleToSupportFragment(this)
                .subscribe(Consumer {
                    textPracticeQuestions.text = it.total.format()
                }, Timber::e)
    }

    companion object {

        /**
         * Arguments start as an empty Bundle, and nothing in this class reads them back.
         */
        fun newInstance(): CurrentPlanFragment {
            return CurrentPlanFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
