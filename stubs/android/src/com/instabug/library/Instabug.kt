// Stand-in for the Instabug SDK's Instabug (the service is not rebuilt): records the app token it was built with.
package com.instabug.library

import android.app.Application

object Instabug {
    /** The token of the last build(), for tests to read. */
    @JvmStatic
    @Volatile
    var appToken: String? = null
        private set

    class Builder(private val application: Application, private val token: String) {
        fun build() {
            appToken = token
        }
    }
}
