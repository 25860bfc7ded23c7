/*
 * Turns a Parse getFirst lookup into a Result that is empty when no object is found. The Single
 * variant runs the blocking query only when subscribed.
 */
package com.cyriro.extensions

import com.commit451.result.Result
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single

fun <T : ParseObject> ParseQuery<T>.getFirstOptional() : Result<T> {
    return try {
        Result(getFirst())
    } catch (e: ParseException) {
        // Only OBJECT_NOT_FOUND becomes an empty Result(); every other ParseException is rethrown.
        if (e.code == ParseException.OBJECT_NOT_FOUND) {
            Result()
        } else {
            throw e
        }
    }
}

fun <T : ParseObject> ParseQuery<T>.getFirstOptionalSingle() : Single<Result<T>> {
    // Because of defer, any ParseException rethrown by getFirstOptional reaches the subscriber as
    // an onError.
    return Single.defer {
        Single.just(this.getFirstOptional())
    }
}
