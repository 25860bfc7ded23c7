package com.cyriro.support

import com.google.gson.Gson

/**
 * The Gson that reads question exports and version manifests.
 */
object GsonFactory {
    fun create(): Gson = Gson()
}
