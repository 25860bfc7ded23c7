package com.cyriro.download

import e.ad
import g.c.f_2
import g.c.x
import io.b.q

/**
 * Each call passes the file url as given; FileDownloader reads and closes the body.
 */
interface DownloadService {
    @f_2
    fun fetchFile(@x url: String): q<ad>
}
