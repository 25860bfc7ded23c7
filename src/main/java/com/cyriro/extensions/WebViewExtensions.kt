/*
 * Opens a file under the app's assets folder, given its relative path.
 */
package com.cyriro.extensions

import android.webkit.WebView

fun WebView.loadAsset(path: String) {
    loadUrl("file:///android_asset/$path")
}
