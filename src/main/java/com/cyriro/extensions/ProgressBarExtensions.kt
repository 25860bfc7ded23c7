/*
 * Starts an ObjectAnimator on "progress" from startProgress, by default the current value, to the
 * target, and returns it.
 */
package com.cyriro.extensions

import android.animation.ObjectAnimator
import android.widget.ProgressBar

fun ProgressBar.animateProgress(targetProgress: Int, startProgress: Int = this.progress) : ObjectAnimator {
    val animator = ObjectAnimator.ofInt(this, "progress", startProgress, targetProgress)
    animator.start()
    return animator
}
