/*
 * Defines a ViewPager that can ignore swipe gestures and, in wrap-content mode, set its height to
 * that of its tallest child. Both flags can be read from XML attributes in the attribute-set
 * constructor or set later. wrapContentMode only changes measuring when the height spec is
 * UNSPECIFIED or AT_MOST; otherwise the normal ViewPager measuring is used.
 */
package com.lanvivex.beeper

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class BeeperViewPager : ViewPager {

    var swipeDisabled = false
    var wrapContentMode = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.BeeperViewPager)

        // The hasValue checks leave a field at its current value when the attribute is absent.
        if (attributes.hasValue(R.styleable.BeeperViewPager_swipeDisabled))
            this.swipeDisabled = attributes.getBoolean(R.styleable.BeeperViewPager_swipeDisabled, false)

        if (attributes.hasValue(R.styleable.BeeperViewPager_wrapContentMode))
            this.wrapContentMode = attributes.getBoolean(R.styleable.BeeperViewPager_wrapContentMode, false)


        // Recycling releases the TypedArray; it must not be read after this.
        attributes.recycle()
    }


    /**
     * Returning false here stops the pager from stealing touches from its children while swiping
     * is disabled.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeDisabled)
            false
        else
            super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeDisabled)
            false
        else
            super.onTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if(wrapContentMode)
        {
            // With no children, height stays 0, and the pager is measured at exactly 0.
            var height : Int = 0

            val mode = View.MeasureSpec.getMode(heightMeasureSpec)

            // unspecified or wrap_content:
            if(mode == View.MeasureSpec.UNSPECIFIED || mode == View.MeasureSpec.AT_MOST)
            {
                // Measures once with the given specs first so the pager's pages are in place
                // before their heights are read.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                var i = 0
                while(i < childCount)
                {
                    val view = getChildAt(i)
                    // Each child gets the pager's width spec and an unlimited height, so it
                    // reports its natural height. For example, children of 120 and 300 px give a
                    // final height of 300.
                    view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

                    val h = view.measuredHeight

                    if(h > height)
                        height = h

                    ++i
                }

                // use the tallest child's height exactly:
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
