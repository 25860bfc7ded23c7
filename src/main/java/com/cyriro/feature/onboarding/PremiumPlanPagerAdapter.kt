/*
 * Pages through premium plan cards. It creates one UpgradeFragment per plan level on demand and
 * caches it, so getCardViewAt can reach that fragment's card view. It also maps plans to positions
 * and positions back to plans.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.CardView
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeFragment
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.support.CardPager

class PremiumPlanPagerAdapter(
        private val context: Context,
        fm: FragmentManager,
        private val paymentPaths: List<PremiumPlan>,
        private val mode: UpgradeMode
) : FragmentPagerAdapter(fm), CardPager {

    override fun getBaseElevation(): Float = context.resources.let { resources ->
        val normalDp = 2
        (normalDp * resources.displayMetrics.density).toInt().toFloat()
    }

    override fun getItem(position: Int): Fragment {
        val path = paymentPaths[position]
        // The lookup is by plan level, so two plans with the same level share one fragment.
        return fragments
                .find { it.type == path.level }
                ?: run {
                    val newFragment = UpgradeFragment.newInstance(path.level, mode)
                    fragments.add(newFragment)
                    return newFragment
                }
    }

    override fun getCardViewAt(position: Int): CardView? {
        // Null past the last page, or when no fragment exists yet for that page's plan level.
        return paymentPaths.getOrNull(position)?.let { path -> fragments.find { it.type == path.level } }?.cardView
    }

    override fun getCount(): Int {
        return paymentPaths.size
    }

    private val fragments: MutableList<UpgradeFragment> = mutableListOf()

    /**
     * Returns -1 when the plan is not in the list.
     */
    fun positionOf(path: PremiumPlan): Int {
        return paymentPaths.indexOf(path)
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getPathAt(position: Int) = paymentPaths[position]
}
