// Stand-in for ParseTwitterUtils' Twitter (Twitter sign-in is not rebuilt): the app's consumer keys and the signed-in identity.
package com.parse.twitter

class Twitter internal constructor(val consumerKey: String, val consumerSecret: String) {
    var userId: String? = null
        internal set
    var screenName: String? = null
        internal set
    var authToken: String? = null
        internal set
    var authTokenSecret: String? = null
        internal set
}
