// Stand-in for Commit451's view fade helpers (Addendum/Alakazam): fade a view in and show it, or fade it out and hide it.
package com.commit451.addendum

import android.view.View

fun View.show() {
    animate().cancel()
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f)
}

fun View.hide() {
    animate().cancel()
    animate().alpha(0f).withEndAction { visibility = View.GONE }
}
