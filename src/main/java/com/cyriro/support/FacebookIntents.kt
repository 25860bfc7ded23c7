package com.cyriro.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object FacebookIntents {

    private const val FACEBOOK_PACKAGE = "com.facebook.katana"

    /**
     * Opens the Facebook app, on the page when a page id is given. Throws ActivityNotFoundException
     * when the app is not installed, so callers can fall back to the web.
     */
    fun getFacebookAppIntent(packageManager: PackageManager, pageId: String): Intent {
        val launchIntent = packageManager.getLaunchIntentForPackage(FACEBOOK_PACKAGE)
                ?: throw ActivityNotFoundException("Facebook is not installed")
        return if (pageId.isEmpty()) {
            launchIntent
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$pageId")).setPackage(FACEBOOK_PACKAGE)
        }
    }
}
