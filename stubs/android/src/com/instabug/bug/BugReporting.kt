// Stand-in for the Instabug SDK's BugReporting (the service is not rebuilt): counts how often the bug report was invoked.
package com.instabug.bug

object BugReporting {
    /** How often invoke() ran, for tests to read. */
    @JvmStatic
    @Volatile
    var invocationCount = 0
        private set

    @JvmStatic
    @Synchronized
    fun invoke() {
        invocationCount++
    }
}
