/*
 * Grows a view's width from 50dp to totalWidth over 200ms after offset milliseconds, while fading
 * it to full opacity. GaugeAnimation sets the layout width on each frame and requests a new
 * layout.
 */
package com.cyriro.ui

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation

object GaugeAnimator {

    fun animateGauge(gauge: View, totalWidth: Int, offset: Int) {
        val metrics = gauge.context.resources.displayMetrics
        // Example: at density 2.0 the start width is 100px; with totalWidth 400 the delta is 300.
        val startWidth = (50 * metrics.density).toInt()
        val delta = totalWidth - startWidth
        
        gauge.layoutParams.width = startWidth
        gauge.pivotX = 0f
        gauge.pivotY = 0f

        // This fade runs through ViewPropertyAnimator, apart from the width animation below.
        gauge.animate()
            .alpha(1f)

        val animation = GaugeAnimation(gauge, startWidth, delta)
        animation.interpolator = AccelerateInterpolator()
        animation.startOffset = offset.toLong()
        animation.duration = 200
        
        gauge.startAnimation(animation)
    }

    class GaugeAnimation(private val view: View, private val startWidth: Int, private val delta: Int) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Example: with start 100 and delta 300, interpolatedTime 0.5 gives width 250;
            // AccelerateInterpolator makes growth slow at first and fast at the end.
            view.layoutParams.width = (startWidth + delta * interpolatedTime).toInt()
            view.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return false
        }
    }
}
