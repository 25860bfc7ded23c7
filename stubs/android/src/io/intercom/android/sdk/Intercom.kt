// Stand-in for the Intercom Android SDK's Intercom class: the launcher visibility constant the app reads (the service is not rebuilt).
package io.intercom.android.sdk

object Intercom {
    enum class Visibility {
        VISIBLE,
        GONE,
    }

    @JvmField
    val GONE = Visibility.GONE
}
