/*
 * Checks the screen that installs a new content version from the remote manifest. Both tests fetch
 * the manifest, pick its 2.0.0 entry and open the update screen for it. With a network, the
 * install replaces the cached questions and the user's content version, then moves on to the
 * dashboard. With no active network, the screen shows a toast and finishes, and the version stays
 * at 1.0.0.
 */
package com.cyriro.feature.version

import android.content.Context
import android.net.ConnectivityManager
import com.cyriro.App
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VersionTest {

    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    private fun openUpdate(): RemoteContentUpdateActivity {
        // Fetches the manifest synchronously; first throws if the manifest lists no 2.0.0 entry.
        val manifest = App.instance.versionChecker.fetchManifest(true).blockingGet()
        val version = manifest.versions!!.first { it.version == "2.0.0" }
        return AppStart.open(RemoteContentUpdateActivity.createIntent(App.instance, manifest, version))
    }

    @Test
    fun installingAMajorVersionReplacesTheQuestionsAndOpensTheDashboard() {
        val update = openUpdate()

        // The install finishes asynchronously, so the test waits for the dashboard to be started.
        assertEquals(DashboardActivity::class.java.name, waitFor { shadowOf(update).nextStartedActivity }.component!!.className)
        assertTrue(update.isFinishing)
        assertEquals("2.0.0", SessionManager.userAppMetadata!!.currentContentVersion)
        assertEquals("2.0.0", QuestionCache.fetchMetadata().blockingGet().version)
        val serials = QuestionMetricsCache.getQuestionMetrics().blockingGet().keys
        // Passing the serials as the message shows the whole set on failure; the new content
        // includes HS-101 and no longer has HS-001.
        assertTrue(serials.toString(), "HS-101" in serials && "HS-001" !in serials)
    }

    @Test
    fun withoutANetworkTheUpdateClosesWithAToast() {
        val connectivity = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val update = openUpdate()

        assertEquals("You must be connected to the internet to update versions", ShadowToast.getTextOfLatestToast())
        assertTrue(update.isFinishing)
        assertEquals("1.0.0", SessionManager.userAppMetadata!!.currentContentVersion)
    }
}
