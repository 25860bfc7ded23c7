// Stand-in for the Intercom Android SDK's IntercomPushClient (the service is not rebuilt): records the push token sent.
package io.intercom.android.sdk.push

import android.app.Application

class IntercomPushClient {

    fun sendTokenToIntercom(application: Application, token: String) {
        sentToken = token
    }

    companion object {
        /** The last push token the app sent, for tests to read. */
        @JvmStatic
        @Volatile
        var sentToken: String? = null
            private set
    }
}
