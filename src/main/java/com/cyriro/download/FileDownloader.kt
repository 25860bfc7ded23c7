package com.cyriro.download

import e.ad
import e.x
import g.a.a.h_2
import g.n
import io.b.d.g_2
import io.b.q
import java.util.concurrent.Callable

class FileDownloader(clientBuilder: x.a_2) {
    /**
     * Built once per FileDownloader and reused by every download call.
     */
    private val service: DownloadService = n.a_2()
            .a("https://www.example.com")
            .a(clientBuilder.b())
            .a(h_2.a())
            .a()
            .a(DownloadService::class.java)

    /**
     * The whole file is emitted as one ByteArray, so its size is limited by available memory.
     */
    fun download(url: String): q<ByteArray> {
        // Read the whole body, close it, then emit the bytes
        return q.a(Callable { service.fetchFile(url).a(g_2<ad, q<ByteArray>> { q.a(it.e().apply { it.close() }) }) })
    }
}
