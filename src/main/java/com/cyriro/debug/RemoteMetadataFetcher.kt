/*
 * Runs the QuestionsMetadata pinned query synchronously when called and wraps the list in
 * Single.just. Used through Single.defer, so the query runs on subscription and a ParseException
 * becomes an error.
 */
package com.cyriro.debug

import com.parse.ParseException
import com.cyriro.exam.QuestionsMetadata
import io.reactivex.Single
import java.util.concurrent.Callable

internal class RemoteMetadataFetcher private constructor() : Callable<Single<List<QuestionsMetadata>>> {

    @Throws(ParseException::class)
    fun fetchRemoteMetadata(): Single<List<QuestionsMetadata>> {
        // find() blocks on whichever thread subscribes.
        return Single.just(QuestionsMetadata.createPinnedQuery().find())
    }

    @Throws(ParseException::class)
    override fun call(): Single<List<QuestionsMetadata>> {
        return fetchRemoteMetadata()
    }

    companion object {

        val instance = RemoteMetadataFetcher()
    }
}
