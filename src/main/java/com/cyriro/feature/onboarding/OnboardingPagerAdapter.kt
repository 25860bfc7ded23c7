/*
 * Supplies the onboarding pages by position: name, study time and, only when includeCurrentPlan is
 * true, current plan.
 */
package com.cyriro.feature.onboarding

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class OnboardingPagerAdapter(fm: FragmentManager, private val includeCurrentPlan: Boolean) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Each call builds a new fragment; position 3 or above throws IllegalStateException
        // through error.
        return when (position) {
            0 -> NameFragment.newInstance()
            1 -> StudyTimeFragment.newInstance()
            2 -> CurrentPlanFragment.newInstance()
            else -> error("Position exceeded on view pager")
        }
    }

    /**
     * Without the current plan page the count is 2, so only positions 0 and 1 are reachable.
     */
    override fun getCount(): Int {
        return if (includeCurrentPlan) {
            3
        } else {
            2
        }
    }
}
