/*
 * Wraps each post, plain or sticky, in a Runnable handed to MainThreadRunner.runOnMainThread
 * instead of posting on the caller's thread.
 */
package com.cyriro.extensions

import com.cyriro.support.MainThreadRunner
import org.greenrobot.eventbus.EventBus

fun EventBus.postOnMainThread(event: Any) {
    MainThreadRunner.runOnMainThread(Runnable {
        this.post(event)
    })
}

fun EventBus.postStickyOnMainThread(event: Any) {
    MainThreadRunner.runOnMainThread(Runnable {
        this.postSticky(event)
    })
}
