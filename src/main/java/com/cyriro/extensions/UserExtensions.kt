/*
 * Reads details from a user account. getLoginProvider picks a label from the auth data, and
 * getDisplayName falls back to the username.
 */
package com.cyriro.extensions

import com.cyriro.exam.UserAccount
import com.lanvivex.synthesize.ParseHelper

/**
 * Use ParseHelper to determine login provider
 */
fun UserAccount.getLoginProvider() : String {
    val authData = ParseHelper.getAuthData(this)

    // Order matters: twitter is checked before facebook, then anonymity; a user with no match
    // counts as "Email".
    return when {
        authData["twitter"] != null -> "Twitter"
        authData["facebook"] != null -> "Facebook"
        isAnonymous() -> "None"
        else -> "Email"
    }
}

fun UserAccount.getDisplayName() : String {
    val name = this.displayName

    // A null or empty displayName, such as "", returns username instead.
    return if (name.isNullOrEmpty()) {
        username
    } else {
        name!!
    }
}
