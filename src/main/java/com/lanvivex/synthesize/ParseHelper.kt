package com.lanvivex.synthesize

import com.parse.ParseExtended
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Provides thin wrappers over the Parse SDK: reading a user's auth data and init state through
 * ParseExtended, and calling saveEventually on each object in a list.
 */
object ParseHelper {

    fun getAuthData(user: ParseUser): Map<String, Map<String, String>> {
        return ParseExtended.getUserAuthData(user)
    }

    fun <T : ParseObject> saveAllEventually(objects: List<T>) {

        objects.forEach {
            it.saveEventually()
        }
    }

    fun isParseInitialized(): Boolean {
        return ParseExtended.hasParseBeenInitialized()
    }
}
