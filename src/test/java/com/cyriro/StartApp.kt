package com.cyriro

import android.app.Activity
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The README's start command: runs the app from LaunchActivity against the stand-ins and prints the
 * screen it reaches, for start.user = new (a fresh install), returning, or expired (a returning user
 * whose licence expired yesterday by the server's time). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val user = System.getProperty("start.user") ?: "new"
        require(user in listOf("new", "returning", "expired")) { "start.user is new, returning or expired" }
        if (user == "new") {
            AppStart.freshInstall()
        } else {
            AppStart.returningUser()
            if (user == "expired") {
                val metadata = SessionManager.getLocalUserAppMetadata().blockingGet().value!!
                metadata.licenseExpirationDate = Date(ServerTimeCache.fetchServerTime().blockingGet().time - TimeUnit.DAYS.toMillis(1))
                metadata.save()
                SessionManager.pinUserAppMetadata(metadata)
                AppStart.coldStart()
            }
        }
        val reached = AppStart.launch()
        println("Reached: " + reached.screen)
        reached.started.lastOrNull()?.let { AppStart.open<Activity>(it) }
    }
}
