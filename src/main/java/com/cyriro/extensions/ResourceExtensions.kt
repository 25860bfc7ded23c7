/*
 * Reads a raw resource as UTF-8 text. The buffer is sized from available(), and the stream is read
 * once before it is closed.
 */
package com.cyriro.extensions

import android.content.res.Resources
import java.nio.charset.Charset

fun Resources.readRawResource(resourceId: Int): String {
    return with(openRawResource(resourceId)) {
        val bytes = ByteArray(available())
        read(bytes)
        close()
        val charset = Charset.forName("UTF-8")
        bytes.toString(charset)
    }
}
