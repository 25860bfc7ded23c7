/*
 * Returns the app-private images folder under filesDir, creating it and any parents if absent.
 */
package com.cyriro.support

import android.content.Context

import java.io.File

object ImageStorage {
    /**
     * Retrieve the image directory
     */
    fun getImageDirectory(context: Context): File {
        return File(context.filesDir, "images").apply { mkdirs() }
    }
}
