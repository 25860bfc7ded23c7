package com.cyriro.extensions

import android.support.v4.view.ViewPager

fun ViewPager.setOnPageSelectedListener(onPageSelectedListener: (position: Int) -> Unit) {
    a(object : ViewPager.f_2 {
        override fun a(position: Int) {
            // do nothing
        }

        override fun a(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // do nothing
        }

        override fun b(position: Int) {
            onPageSelectedListener(position)
        }

    })
}
