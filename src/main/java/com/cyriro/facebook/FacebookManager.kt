/*
 * Builds one Retrofit client for the Graph API base URL in resources, on first use. It returns
 * RxJava Singles parsed by Gson. Every call sends the stored token, so setAccessToken must run
 * first, or requests carry an empty token.
 */
package com.cyriro.facebook

import com.cyriro.App
import com.cyriro.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object FacebookManager {
	private val facebookService: FacebookService by lazy {
		val retrofit = Retrofit.Builder()
			.baseUrl(App.instance.getString(R.string.facebook_graph_url))
			.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
			.addConverterFactory(GsonConverterFactory.create())
			.build()
		retrofit.create(FacebookService::class.java)
	}

	/**
	 * Starts empty and is overwritten by each setAccessToken call.
	 */
	private var accessToken = ""

	fun setAccessToken(accessToken: String) {
		this.accessToken = accessToken
	}

	fun fetchPicture() = facebookService.fetchPicture(accessToken)

	fun fetchUser() = facebookService.fetchMe(accessToken)

	fun fetchUserById(userId: String) = facebookService.fetchUserById(userId, accessToken)
}
