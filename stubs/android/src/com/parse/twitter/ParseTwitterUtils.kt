// Stand-in for ParseTwitterUtils (Twitter sign-in is not rebuilt): no Twitter identity unless a test sets one; with one, logIn signs in or links through the real Parse SDK with Twitter authData.
package com.parse.twitter

import android.content.Context
import bolts.Continuation
import bolts.Task
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

object ParseTwitterUtils {
    private const val AUTH_TYPE = "twitter"
    private var twitter: Twitter? = null
    private var identity: Map<String, String>? = null

    @JvmStatic
    fun initialize(consumerKey: String, consumerSecret: String) {
        twitter = Twitter(consumerKey, consumerSecret)
    }

    @JvmStatic
    fun getTwitter(): Twitter = checkNotNull(twitter) { "You must call ParseTwitterUtils.initialize() before using ParseTwitterUtils" }

    @JvmStatic
    fun isLinked(user: ParseUser) = user.isLinked(AUTH_TYPE)

    /** Without an identity the sign-in ends as the user's cancel: a cancelled task. */
    @JvmStatic
    fun logInInBackground(context: Context): Task<ParseUser> {
        val twitter = getTwitter()
        val identity = synchronized(this) { identity } ?: return Task.cancelled()
        twitter.userId = identity["id"]
        twitter.screenName = identity["screen_name"]
        twitter.authToken = identity["auth_token"]
        twitter.authTokenSecret = identity["auth_token_secret"]
        val authData = HashMap(identity)
        authData["consumer_key"] = twitter.consumerKey
        authData["consumer_secret"] = twitter.consumerSecret
        return ParseUser.logInWithInBackground(AUTH_TYPE, authData)
    }

    /** The callback runs on the main thread; a cancel gives it no user and no error. */
    @JvmStatic
    fun logIn(context: Context, callback: LogInCallback?) {
        logInInBackground(context).continueWith(Continuation<ParseUser, Void?> { task ->
            val error = task.error
            callback?.done(task.result, if (error == null || error is ParseException) error as ParseException? else ParseException(error))
            null
        }, Task.UI_THREAD_EXECUTOR)
    }

    /** For tests only: the identity Twitter hands over at the next sign-in (id, screen name, auth token and secret). */
    @JvmStatic
    fun testSetIdentity(userId: String, screenName: String, authToken: String, authTokenSecret: String) {
        synchronized(this) {
            identity = mapOf("id" to userId, "screen_name" to screenName, "auth_token" to authToken, "auth_token_secret" to authTokenSecret)
        }
    }

    /** For tests only: no Twitter identity, so a sign-in ends as the user's cancel. */
    @JvmStatic
    fun testClearIdentity() {
        synchronized(this) { identity = null }
    }
}
