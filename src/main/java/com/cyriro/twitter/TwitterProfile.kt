/*
 * Gson model for the name and screen_name fields of a Twitter user; either may be null.
 */
package com.cyriro.twitter

import com.google.gson.annotations.SerializedName

class TwitterProfile {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("screen_name")
    var screenName: String? = null
}
