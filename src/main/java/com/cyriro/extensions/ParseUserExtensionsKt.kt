package com.cyriro.extensions

import com.parse.ParseAnonymousUtils
import com.parse.ParseUser
import io.reactivex.Completable

/**
 * Check if a user's data is anonymous or not
 */
fun ParseUser.isAnonymous() = ParseAnonymousUtils.isLinked(this)

@get:JvmName("isAnonymousUser") val ParseUser.isAnonymous: Boolean get() = isAnonymous()

/**
 * Update user email and username
 */
fun ParseUser.updateEmail(newEmail: String): Completable {
    return Completable.defer {
        // Username is kept equal to the email, so both change together.
        this.email = newEmail
        this.username = newEmail

        this.save()
        Completable.complete()
    }
}

/**
 * Change password
 */
fun ParseUser.changePassword(currentPassword: String,
        newPassword: String): Completable {
    return Completable.defer {

        // Verify the current password by logging in again
        ParseUser.logIn(this.username, currentPassword)
        // logIn throws on a wrong current password, so this line and the save are never reached.
        this.setPassword(newPassword)

        this.save()
        Completable.complete()
    }
}
