/*
 * Sets toolbar elevation from premium status. FREE gets zero, and every other tier gets the
 * elevation_toolbar dimension as whole pixels converted to float.
 */
package com.cyriro.extensions

import android.support.v4.view.ViewCompat
import android.support.v7.widget.Toolbar

import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.support.UpgradeRouter

/**
 * Apply elevation depending on premium status
 */
fun Toolbar.applyElevation() {
    if (UpgradeRouter.premiumStatus == PremiumTier.FREE) {
        ViewCompat.setElevation(this, 0.toFloat())
    } else {
        ViewCompat.setElevation(this, resources.getDimensionPixelSize(R.dimen.elevation_toolbar).toFloat())
    }
}
