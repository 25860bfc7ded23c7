/*
 * Loads a layer-list drawable and puts the given icon and a new BadgeDrawable into the ic_icon and
 * ic_badge layers. It returns both so callers can later change the badge.
 */
package com.lanvivex.badge

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.content.res.AppCompatResources

object BadgeFactory {

    fun createBadge(context: Context, iconResId: Int) : BadgeResult {
        val layers = ContextCompat.getDrawable(context, R.drawable.badge_drawable_leave_me_alone) as LayerDrawable

        val badge = BadgeDrawable()
        val drawable = AppCompatResources.getDrawable(context, iconResId)

        // Mutating first keeps these layer swaps from affecting other drawables loaded from the
        // same resource.
        layers.mutate()
        layers.setDrawableByLayerId(R.id.ic_icon, drawable)
        layers.setDrawableByLayerId(R.id.ic_badge, badge)

        return BadgeResult(layers, badge)
    }
}
