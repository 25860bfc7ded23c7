// Stand-in for Commit451 Easel: tints a button's background with a colour.
package com.commit451.easel

import android.content.res.ColorStateList
import android.support.v4.view.ViewCompat
import android.widget.Button

object Easel {

    fun tint(button: Button, color: Int) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color))
    }
}
