/*
 * Retrofit endpoint that fetches any absolute URL as one raw response body.
 */
package com.cyriro.download

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url
import io.reactivex.Single

interface DownloadService {
    @GET
    fun fetchFile(@Url url: String): Single<ResponseBody>
}
