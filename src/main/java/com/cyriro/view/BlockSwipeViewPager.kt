/*
 * A ViewPager that ignores swipe gestures unless swipeEnabled is true. When it is false, both
 * touch callbacks return false instead of handing the event to ViewPager.
 */
package com.cyriro.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Allows for enabling and disabling swiping on the view.
 */
class BlockSwipeViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Starts false, so a new pager cannot be swiped until this is set to true.
     */
    var swipeEnabled: Boolean = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(event)
        }

        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (swipeEnabled) {
            return super.onTouchEvent(event)
        }

        return false
    }
}
