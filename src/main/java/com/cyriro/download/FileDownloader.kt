/*
 * Downloads a file into memory through Retrofit and OkHttp and emits its bytes as one RxJava
 * Single value.
 */
package com.cyriro.download

import okhttp3.ResponseBody
import okhttp3.OkHttpClient
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.Retrofit
import io.reactivex.functions.Function
import io.reactivex.Single
import java.util.concurrent.Callable

class FileDownloader(clientBuilder: OkHttpClient.Builder) {
    private val service: DownloadService = Retrofit.Builder()
            .baseUrl("https://www.example.com")
            .client(clientBuilder.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(DownloadService::class.java)

    /**
     * Deferred, so each subscription starts its own request, and nothing is fetched until
     * subscribe.
     */
    fun download(url: String): Single<ByteArray> {
        // Read the whole body, close it, then emit the bytes
        return Single.defer(Callable { service.fetchFile(url).flatMap(Function<ResponseBody, Single<ByteArray>> { Single.just(it.bytes().apply { it.close() }) }) })
    }
}
