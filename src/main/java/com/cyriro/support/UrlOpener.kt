/*
 * Opens web pages in a Custom Tab tinted with the app's primary color. If no activity can handle
 * the Custom Tab launch, it retries with a plain ACTION_VIEW intent. If that also finds no
 * activity, it shows a short toast instead of throwing.
 */
package com.cyriro.support

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.widget.Toast
import com.cyriro.R
import com.cyriro.model.WyzantTutor

/**
 * Helper class for opening URLs in a Chrome Custom Tab.
 */
class UrlOpener(private val context: Context) {
    /**
     * Opens URL in a Chrome Custom Tab, falling back to a browser.
     */
    private fun openUrl(url: String) {
        val toolbarColor = android.support.v4.content.ContextCompat.getColor(context, R.color.primary)
        val customTabsIntent = CustomTabsIntent.Builder()
                .setToolbarColor(toolbarColor)
                .build()

        try {
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No browser on device", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun openTermsOfService() {
        openUrl(context.getString(R.string.tos_url))
    }

    fun openPrivacyPolicy() {
        openUrl(context.getString(R.string.privacy_policy_url))
    }

    fun openTutorProfile(tutor: WyzantTutor) {
        // A tutor without a profileUrl is skipped with no feedback to the user.
        val profileUrl = tutor.profileUrl ?: return
        openUrl(profileUrl)
    }
}
