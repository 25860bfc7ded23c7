/*
 * Posts a Runnable to the main looper's queue, so it runs later on the UI thread.
 */
package com.cyriro.support

import android.os.Handler
import android.os.Looper

object MainThreadRunner {
    fun runOnMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
