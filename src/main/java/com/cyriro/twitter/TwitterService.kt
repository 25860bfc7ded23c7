package com.cyriro.twitter

import g.c.f_2
import g.c.t
import io.b.q

interface TwitterService {

    /**
     * This path is relative to the base URL set in TwitterClient.
     */
    @f_2(a = "users/show.json")
    fun getUserByScreenName(@t(a = "screen_name") screenName: String): q<TwitterProfile>

    companion object

}
