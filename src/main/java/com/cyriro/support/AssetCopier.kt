/*
 * Recursively copies a folder of bundled assets into a filesystem path. copyAssets lists the asset
 * folder, creates the target directory, then streams each entry through copyFile or recurses into
 * it. Results are combined so that one failure makes the whole call return false. Exceptions are
 * logged through Timber and reported as false rather than thrown.
 */
package com.cyriro.support

import android.content.res.AssetManager
import timber.log.Timber
import okio.Okio
import java.io.File

object AssetCopier {
    private fun copyFile(manager: AssetManager, from: String, to: String): Boolean {
        try {
            val fromInputStream = manager.open(from)

            val toFile = File(to)
            // Some asset managers list a nested file with its folder ("figures/a.png").
            toFile.parentFile.mkdirs()
            toFile.createNewFile()

            val fromBufferedSource = Okio.buffer(Okio.source(fromInputStream))
            val toBufferedSink = Okio.buffer(Okio.sink(toFile))

            // writeAll drains the asset source into the buffered file sink; flush pushes the
            // buffered bytes to the file before the sink is closed.
            toBufferedSink.writeAll(fromBufferedSource)
            toBufferedSink.flush()

            toBufferedSink.close()
            fromBufferedSource.close()

            return true
        } catch (e: Exception) {
            Timber.e(e)
        }

        return false
    }

    fun copyAssets(assetManager: AssetManager, fromAssetPath: String, toPath: String): Boolean {
        try {
            val files = assetManager.list(fromAssetPath)
            File(toPath).mkdirs()

            var res = true
            // Entries with a dot are treated as files, the rest as folders
            for (file in files)
                // Kotlin's `and` does not short-circuit, so every later entry is still copied
                // after an earlier failure; only the returned result records it.
                res = if (file.contains(".")) {
                    res and copyFile(assetManager, "$fromAssetPath/$file", "$toPath/$file")
                } else {
                    res and copyAssets(assetManager, "$fromAssetPath/$file", "$toPath/$file")
                }
            return res
        } catch (e: Exception) {
            Timber.e(e)
        }

        return false
    }
}
