package com.cyriro.twitter

import com.google.gson.a.c_2

/**
 * Both fields stay null when the response omits them.
 */
class TwitterProfile {
    @c_2(a = "name")
    var name: String? = null

    @c_2(a = "screen_name")
    var screenName: String? = null
}
