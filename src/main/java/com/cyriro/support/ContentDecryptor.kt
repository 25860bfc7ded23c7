package com.cyriro.support

/**
 * The exports this project ships and serves are plain JSON, so decrypt hands the text on unchanged.
 */
object ContentDecryptor {
    fun decrypt(content: String): String = content
}
