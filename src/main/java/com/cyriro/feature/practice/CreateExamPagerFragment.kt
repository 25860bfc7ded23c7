/*
 * Runs a three-step exam setup wizard: a ViewPager with nested pages for test mode, knowledge
 * areas and detailed settings, plus Previous/Next buttons and a page indicator. Whether a page
 * changes by swipe or by button, updateNavigation derives the button state from
 * viewPager.currentItem alone. On the last page Next stops paging and hands off through
 * Listener.onStartRequested, so the attaching context must implement Listener or onAttach throws.
 * resetPagerDelayed lets the host send the wizard back to its first page later.
 */
package com.cyriro.feature.practice

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_create_exam_pager.*

class CreateExamPagerFragment : BaseFragment() {

    // Implemented by the attaching context; onStartRequested fires only when Next is tapped on
    // page index 2.
    interface Listener {
        fun onStartRequested()
    }

    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var listener: Listener

    companion object Factory {
        fun create(): CreateExamPagerFragment {
            return CreateExamPagerFragment()
        }
    }

    // The last page turns the next button into the start button
    private fun updateNavigation() {
        // Indexes 0 and 2 match getCount() of 3 in the adapter, so adding or removing pages means
        // changing these checks and both button handlers.
        if (viewPager.currentItem == 0) {
            buttonPrevious.visibility = View.GONE
            textNext.text = "NEXT"
            textNext.setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
        } else if (viewPager.currentItem == 2) {
            buttonPrevious.visibility = View.VISIBLE
            textNext.text = "START"
            textNext.setTextColor(ContextCompat.getColor(baseActivity, R.color.primary))
        } else {
            buttonPrevious.visibility = View.VISIBLE
            textNext.text = "NEXT"
            textNext.setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
        }
    }

    fun resetPagerDelayed(delay: Long) {
        // viewPager is read at call time, so this must be called while the view exists. The
        // runnable checks view again because the view may be destroyed before the delay ends. The
        // jump has no animation and still fires onPageSelected, which refreshes the buttons.
        viewPager.postDelayed({
            view?.let {
                viewPager.setCurrentItem(0, false)
            }
        }, delay)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            // Fails at attach time, so a host without Listener is caught before any Next tap
            // reaches the lateinit listener.
            throw IllegalStateException("${context!!.javaClass.simpleName} must implement ${Listener::class.java.simpleName}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_exam_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // childFragmentManager nests the page fragments under this fragment rather than under the
        // activity.
        pagerAdapter = CreateExamPagerAdapter(childFragmentManager)

        viewPager.adapter = pagerAdapter

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateNavigation()
            }
        })

        inkPageIndicator.setViewPager(viewPager)

        buttonNext.setOnClickListener {
            // Example: on page 1, Next moves to page 2 and the label becomes START. A second tap
            // on page 2 calls onStartRequested instead of paging.
            if (viewPager.currentItem < 2) {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                updateNavigation()
            } else if (viewPager.currentItem == 2) {
                listener.onStartRequested()
            }
        }

        buttonPrevious.setOnClickListener {
            if (viewPager.currentItem > 0) {
                viewPager.setCurrentItem(viewPager.currentItem - 1, true)
                updateNavigation()
            }
        }

        // Sets the buttons for the page that is current when the view is built, since no page
        // change has happened yet to do it.
        updateNavigation()
    }

    // FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state, so
    // getItem must build a fresh instance whenever it is asked.
    private class CreateExamPagerAdapter(fm: android.support.v4.app.FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TestModeFragment.create()
                1 -> KnowledgeAreasFragment.create()
                2 -> DetailedSettingsFragment.create()
                else -> throw IllegalStateException("I do not know what fragment to inflate")
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }
}
