/*
 * Adapts ViewPager's three-callback page change listener to a single lambda, which runs only when
 * a page becomes selected.
 */
package com.cyriro.extensions

import android.support.v4.view.ViewPager

fun ViewPager.setOnPageSelectedListener(onPageSelectedListener: (position: Int) -> Unit) {
    // Each call adds another listener; listeners added by earlier calls stay registered.
    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(position: Int) {
            // do nothing
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // do nothing
        }

        override fun onPageSelected(position: Int) {
            onPageSelectedListener(position)
        }

    })
}
