/*
 * Makes a ViewPager drop and rebuild all its fragments on demand. getItemPosition returns
 * POSITION_NONE for every page, and invalidateAll shifts every item id by the current count, so
 * FragmentPagerAdapter finds no fragment under the new ids and creates fresh ones.
 */
package com.cyriro.ui

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

abstract class IdAwarePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private var idOffset = 0L

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    override fun getItemId(position: Int): Long {
        return idOffset + position
    }

    fun invalidateAll() {
        // Example: with count 3, ids 0..2 become 3..5.
        idOffset += count
        notifyDataSetChanged()
    }
}
