/*
 * Stores a date as Unix seconds, with getTime divided by 1000 and truncated, or stores null when
 * the date is null.
 */
package com.cyriro.extensions

import io.intercom.android.sdk.UserAttributes

import java.util.Date

fun UserAttributes.Builder.withDateAttribute(key: String, date: Date?) : UserAttributes.Builder {
    date?.let {
        return this.withCustomAttribute(key, it.time / 1000)
    } ?: run {
        return withCustomAttribute(key, null)
    }
}
