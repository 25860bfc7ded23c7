/*
 * Asks when the user prefers to study, then whether to turn on notifications. Picking a time in
 * the adapter reveals the notifications section. The turn-on button saves the picked time to the
 * host, if there is one, then logs and advances. Maybe Later advances without saving anything. The
 * lateinit adapter is created in onViewCreated before the list is given it and filled with
 * TimeOfDay.all.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.addendum.show
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import kotlinx.android.synthetic.main.fragment_onboarding_study_time.*

class StudyTimeFragment : OnboardingFragment() {

    private lateinit var adapter: StudyTimeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_study_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every row click. The notifications section is revealed on the first pick only,
        // and the visibility check keeps show() from running on later picks.
        adapter = StudyTimeAdapter {
            rootNotifications.apply {
                if (visibility != View.VISIBLE) {
                    visibility = View.VISIBLE
                    show()
                }
            }
        }
        buttonTurnOnNotifications.setOnClickListener {
            // If no time has been picked, no preference is logged or saved, yet notifications are
            // still logged as enabled and the flow still advances.
            adapter.selected?.let {
                EventTracker.logStudyPreference(it)
                host.setStudyTime(it)
            }
            EventTracker.logNotificationsEnabled()
            host.navigateNext()
        }
        buttonMaybeLater.setOnClickListener {
            EventTracker.logNotificationsSkipped()
            host.navigateNext()
        }
        list.setAdapter(adapter)
        adapter.setItems(TimeOfDay.all)
    }

    companion object {

        fun newInstance(): StudyTimeFragment {
            return StudyTimeFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
