// Stand-in for Google Analytics' Tracker (the service is not rebuilt): records its settings and every hit sent.
package com.google.android.gms.analytics

import java.util.concurrent.CopyOnWriteArrayList

class Tracker internal constructor(val configResId: Int) {
    var appId: String? = null
        private set
    var exceptionReporting = false
        private set
    /** Every hit sent, oldest first, as the parameter maps HitBuilders build. */
    val hits: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun enableExceptionReporting(enable: Boolean) {
        exceptionReporting = enable
    }

    fun send(params: Map<String, String>?) {
        params?.let { hits.add(HashMap(it)) }
    }
}
