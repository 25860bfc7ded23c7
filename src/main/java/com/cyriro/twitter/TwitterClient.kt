package com.cyriro.twitter

import e.x
import g.n
import h.a.a.a.e_2
import io.b.q

/**
 * setCredentials must run before the first fetchProfile, because the credentials are read once
 * when twitterService is first built.
 */
object TwitterClient {

    fun setCredentials(consumerKey: String, consumerSecret: String) {
        this.consumerKey = consumerKey
        this.consumerSecret = consumerSecret
    }

    fun fetchProfile(screenName: String): q<TwitterProfile> = twitterService.getUserByScreenName(screenName)

    private var consumerKey: String = ""
    private var consumerSecret: String = ""

    /**
     * Built on first use, so later setCredentials calls do not change the service.
     */
    private val twitterService by lazy {
        val clientBuilder = x.a_2()
        val auth = h.a.a.a.a_2(consumerKey, consumerSecret)
        clientBuilder.a(e_2(auth))

        // The trailing slash keeps the 1.1 segment when relative paths are resolved against this
        // URL.
        n.a_2()
                .a("https://api.twitter.com/1.1/")
                .a(clientBuilder.b())
                .a(g.a.a.h_2.a())
                .a(g.b.a.a_2.a())
                .a()
                .a(TwitterService::class.java)
    }

}
