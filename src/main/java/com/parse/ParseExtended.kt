package com.parse

/**
 * The app's own class in Parse's package, so it can read Parse's package-private state.
 */
object ParseExtended {

    @JvmStatic
    fun getUserAuthData(user: ParseUser): Map<String, Map<String, String>> = user.getAuthData()

    @JvmStatic
    fun hasParseBeenInitialized(): Boolean = Parse.isInitialized()

    /** Drops the saveEventually calls not yet sent to the server. */
    @JvmStatic
    fun clearEventuallyQueue() = Parse.getEventuallyQueue().clear()
}
