// Stand-in for ParseFacebookUtils (Facebook sign-in is not rebuilt): no Facebook identity unless a test sets one; with one, the sign-in logs in or links through the real Parse SDK with Facebook authData.
package com.parse.facebook

import android.app.Activity
import bolts.Task
import com.parse.ParseUser

object ParseFacebookUtils {
    private const val AUTH_TYPE = "facebook"
    private var identity: Map<String, String>? = null

    /** Without an identity the sign-in ends as the user's cancel: a cancelled task. The identity grants every permission asked for. */
    @JvmStatic
    fun logInWithReadPermissionsInBackground(activity: Activity, permissions: Collection<String>): Task<ParseUser> {
        val authData = synchronized(this) { identity } ?: return Task.cancelled()
        return ParseUser.logInWithInBackground(AUTH_TYPE, authData)
    }

    /** For tests only: the identity Facebook hands over at the next sign-in (user id and access token). */
    @JvmStatic
    fun testSetIdentity(userId: String, accessToken: String) {
        synchronized(this) { identity = mapOf("id" to userId, "access_token" to accessToken) }
    }

    /** For tests only: no Facebook identity, so a sign-in ends as the user's cancel. */
    @JvmStatic
    fun testClearIdentity() {
        synchronized(this) { identity = null }
    }
}
