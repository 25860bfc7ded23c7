/*
 * Draws a filled, anti-aliased circle badge, red unless recolored, near the top-right of its
 * bounds, and draws nothing while the visibility flag is off. Both setters store their state and
 * call invalidateSelf so the host redraws.
 */
package com.lanvivex.badge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

class BadgeDrawable : Drawable() {

    private val paint = Paint()
    private var visible = true

    init {
        paint.color = Color.RED
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
    }

    fun setBadgeColor(color: Int) {
        this.paint.color = color
        invalidateSelf()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!this.visible)
            return

        val bounds = bounds

        val width = (bounds.right - bounds.left).toFloat()
        val height = Math.min(width, (bounds.bottom - bounds.top).toFloat())
        val radius: Float
        // The radius is based on the smaller side. For example, 48x48 bounds give radius 48/4+2.5
        // = 14.5 and centre (48-14.5+6.2, 14.5-9.5) = (39.7, 5.0).
        radius = height / 4f + 2.5f

        canvas.drawCircle(width - radius + 6.2f, radius - 9.5f, radius, this.paint)
    }

    override fun setAlpha(alpha: Int) {
        //stub
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        //stub
    }

    override fun getOpacity(): Int {
        return 0
    }
}
