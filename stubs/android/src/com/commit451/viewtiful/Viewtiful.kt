// Stand-in for Commit451 Viewtiful: runs a Runnable once, just before the view is next drawn (after layout).
package com.commit451.viewtiful

import android.view.View
import android.view.ViewTreeObserver

object Viewtiful {

    fun onPreDraw(view: View, runnable: Runnable) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                runnable.run()
                return true
            }
        })
    }
}
