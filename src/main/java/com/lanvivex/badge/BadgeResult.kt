/*
 * Pairs the layered drawable with its badge layer for later updates.
 */
package com.lanvivex.badge

import android.graphics.drawable.LayerDrawable

class BadgeResult(
        val layers: LayerDrawable,
        val badge: BadgeDrawable
)
