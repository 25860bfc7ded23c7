// Stand-in for Google Analytics' GoogleAnalytics (the service is not rebuilt): makes trackers and keeps them for tests to read.
package com.google.android.gms.analytics

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class GoogleAnalytics private constructor() {
    /** Every tracker made, oldest first. */
    val trackers: MutableList<Tracker> = CopyOnWriteArrayList()

    fun newTracker(configResId: Int) = Tracker(configResId).also { trackers.add(it) }

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
