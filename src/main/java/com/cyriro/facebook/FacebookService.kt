/*
 * Declares three Graph API calls as Retrofit endpoints, each returning a Single and passing the
 * access token as a query parameter.
 */
package com.cyriro.facebook

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FacebookService {
	@GET("me")
	fun fetchMe(@Query("access_token") accessToken: String): Single<FacebookUser>

	/**
	 * With redirect=false the response is JSON describing the picture, which FacebookPicture
	 * parses, rather than the image itself.
	 */
	@GET("me/picture?width=2000&height=2000&redirect=false")
	fun fetchPicture(@Query("access_token") accessToken: String): Single<FacebookPicture>

	/**
	 * Only the listed profile fields are requested.
	 */
	@GET("{user_id}?fields=first_name,last_name,email,name")
	fun fetchUserById(@Path("user_id") userId: String, @Query("access_token") accessToken: String): Single<FacebookProfile>

	companion object
}
