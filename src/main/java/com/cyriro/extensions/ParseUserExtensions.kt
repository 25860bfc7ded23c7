package com.cyriro.extensions

import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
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

        // Verify the current password by logging in again; logIn throws on a wrong one. The user it
        // returns is the signed-in one, so the new password is set and saved on it.
        val user = ParseUser.logIn(this.username, currentPassword)
        user.setPassword(newPassword)

        user.save()
        SessionManager.setCurrentUser(user as UserAccount)
        Completable.complete()
    }
}
