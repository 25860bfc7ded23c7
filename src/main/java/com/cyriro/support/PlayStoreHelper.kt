package com.cyriro.support

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object PlayStoreHelper {

    val instance get() = this

    fun getPlayStoreUrl(context: Context, packageName: String = context.packageName) =
            "https://play.google.com/store/apps/details?id=$packageName"

    /**
     * Opens the store app on the package's page, or the web page when no store app is installed.
     */
    fun openPlayStore(context: Context, packageName: String = context.packageName) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreUrl(context, packageName))))
        }
    }
}
