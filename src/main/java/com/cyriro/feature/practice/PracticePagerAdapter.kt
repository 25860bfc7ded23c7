/*
 * Supplies the two practice tabs, exam setup and question of the day. It records whichever tab
 * fragment the pager reports as primary, so callers can reach the visible page through
 * currentFragment.
 */
package com.cyriro.feature.practice

import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class PracticePagerAdapter(fm: android.support.v4.app.FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Null until the pager first calls setPrimaryItem, and only this adapter can set it.
     */
    var currentFragment: android.support.v4.app.Fragment? = null
        private set

    override fun getItem(position: Int): android.support.v4.app.Fragment {
        return when (position) {
            0 -> CreateExamPagerFragment.create()
            1 -> QuestionOfTheDayFragment.create()
            else -> throw IllegalStateException("This position is not defined")
        }
    }

    override fun getCount(): Int {
        return 2
    }

    // Remembers the page that is currently shown
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        if (currentFragment !== `object`) {
            currentFragment = `object` as android.support.v4.app.Fragment
        }
        super.setPrimaryItem(container, position, `object`)
    }
}
