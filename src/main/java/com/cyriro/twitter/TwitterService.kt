/*
 * Retrofit interface that maps a screen-name lookup to GET users/show.json, delivered as an RxJava
 * Single.
 */
package com.cyriro.twitter

import retrofit2.http.GET
import retrofit2.http.Query
import io.reactivex.Single

interface TwitterService {

    @GET("users/show.json")
    fun getUserByScreenName(@Query("screen_name") screenName: String): Single<TwitterProfile>

    companion object

}
