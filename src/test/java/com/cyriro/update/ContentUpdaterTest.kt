/*
 * Checks that installing content version 2.0.0 replaces the stored questions and records the new
 * version. It sets up a user, their metadata and the question metadata, calls
 * versionChecker.installVersion, and then reads back the Room question table and both version
 * records.
 */
package com.cyriro.update

import com.cyriro.App
import com.cyriro.ParseStandIn.grantNetwork
import com.cyriro.data.DatabaseHolder
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ContentUpdaterTest {

    // Room and Parse's blocking calls stay off the main thread, which is the test's thread.
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun installingAMajorVersionReplacesTheQuestionsAndRecordsTheVersion() {
        // Saving through Parse needs the network granted first.
        grantNetwork()
        offMain {
            val user = SessionManager.getUserOrFetch().blockingGet()
            SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
            QuestionCache.loadAndSaveMetadata(App.instance).blockingGet()
            App.instance.versionChecker.installVersion("2.0.0").blockingAwait()
        }

        val serials = offMain { DatabaseHolder.database.questionDao.questions }.map { it.serial }.sorted()
        // After the install the table holds exactly these 14 serials, six HS-0xx and HS-101 to
        // HS-108, listed in sorted order.
        assertEquals(listOf("HS-002", "HS-007", "HS-013", "HS-015", "HS-020", "HS-025") + (101..108).map { "HS-$it" }, serials)
        // The new version is recorded on the user's metadata and, in the next line, in the
        // question metadata too.
        assertEquals("2.0.0", SessionManager.userAppMetadata!!.currentContentVersion)
        assertEquals("2.0.0", offMain { QuestionCache.fetchMetadata().blockingGet().version })
    }
}
