// Stand-in for TapTargetView: an overlay on the activity that rings the target view, shows the texts and reports taps on the target or elsewhere to a Listener.
package com.getkeepsafe.taptargetview

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class TapTargetView(context: Context, private val target: TapTarget, private val listener: Listener?) : View(context) {

    open class Listener {

        /**
         * In this stub the default does nothing, unlike TapTargetView, whose default onTargetClick
         * dismisses the view.
         */
        open fun onTargetClick(view: TapTargetView?) {
        }

        open fun onOuterCircleClick(view: TapTargetView?) {
        }
    }

    private val density = resources.displayMetrics.density
    private val radius = target.targetRadiusDp * density
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (target.outerCircleColorRes != 0) ContextCompat.getColor(context, target.outerCircleColorRes) else Color.DKGRAY
        alpha = 245
    }
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 20 * density }
    private val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 200; textSize = 16 * density }

    init {
        isClickable = true
    }

    /**
     * This stub ignores tappedTarget and removes the overlay at once, unlike TapTargetView, which
     * animates the dismissal.
     */
    fun dismiss(tappedTarget: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun targetCenter(): FloatArray {
        val targetLocation = IntArray(2).also { target.view.getLocationOnScreen(it) }
        val ownLocation = IntArray(2).also { getLocationOnScreen(it) }
        return floatArrayOf(
                targetLocation[0] - ownLocation[0] + target.view.width / 2f,
                targetLocation[1] - ownLocation[1] + target.view.height / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        val (x, y) = targetCenter().let { it[0] to it[1] }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        canvas.drawCircle(x, y, radius, targetPaint)
        // The texts go above the target when it sits in the lower half, below it otherwise.
        val textY = if (y > height / 2) y - radius - 3 * titlePaint.textSize else y + radius + 2 * titlePaint.textSize
        val textX = 24 * density
        canvas.drawText(target.title.toString(), textX, textY, titlePaint)
        target.description?.let { canvas.drawText(it.toString(), textX, textY + 1.5f * titlePaint.textSize, descriptionPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val (x, y) = targetCenter().let { it[0] to it[1] }
            val dx = event.x - x
            val dy = event.y - y
            if (dx * dx + dy * dy <= radius * radius) {
                listener?.onTargetClick(this)
            } else {
                listener?.onOuterCircleClick(this)
            }
        }
        return true
    }

    companion object {

        fun showFor(activity: Activity, target: TapTarget, listener: Listener?): TapTargetView {
            val view = TapTargetView(activity, target, listener)
            (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }
    }
}
