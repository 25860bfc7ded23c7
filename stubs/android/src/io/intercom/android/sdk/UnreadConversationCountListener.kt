// Stand-in for the Intercom Android SDK's UnreadConversationCountListener (the service is not rebuilt).
package io.intercom.android.sdk

fun interface UnreadConversationCountListener {
    fun onCountUpdate(count: Int)
}
