/*
 * Fetches Twitter user profiles through a Retrofit service whose requests are OAuth-signed by an
 * OkHttp interceptor. The service is built once, lazily, on the first fetchProfile call, and it
 * captures the consumer key and secret at that moment. So setCredentials must run before the first
 * fetch; later calls do not change how the existing service signs requests.
 */
package com.cyriro.twitter

import com.cyriro.App
import com.cyriro.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import se.akerfeldt.okhttp.signpost.SigningInterceptor
import io.reactivex.Single

object TwitterClient {

    fun setCredentials(consumerKey: String, consumerSecret: String) {
        this.consumerKey = consumerKey
        this.consumerSecret = consumerSecret
    }

    fun fetchProfile(screenName: String): Single<TwitterProfile> = twitterService.getUserByScreenName(screenName)

    private var consumerKey: String = ""
    private var consumerSecret: String = ""

    private val twitterService by lazy {
        val clientBuilder = OkHttpClient.Builder()
        val auth = se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer(consumerKey, consumerSecret)
        clientBuilder.addInterceptor(SigningInterceptor(auth))

        Retrofit.Builder()
                .baseUrl(App.instance.getString(R.string.twitter_api_url))
                .client(clientBuilder.build())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build()
                .create(TwitterService::class.java)
    }

}
