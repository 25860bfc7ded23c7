/*
 * Checks how app links are routed. A dynamic proxy stands in for the router's listener and records
 * which callback a link reaches, with its arguments. A single test sends each known host, one
 * unknown host and a web link through the router. A second test checks that the manifest sends a
 * browsable cyriro link to the launch activity.
 */
package com.cyriro.routing

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LaunchRouterTest {

    private fun routeOf(link: String): String {
        // Records only the last callback, with arguments joined after a colon: onLink with
        // spring-offer becomes onLink:spring-offer, and a no-argument call has no colon.
        var call = ""
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LaunchRouter.LaunchRouterListener::class.java)) { _, method, args ->
            call = method.name + (args?.joinToString(prefix = ":") ?: "")
            // Returning null is enough because the listener's callbacks return nothing.
            null
        } as LaunchRouter.LaunchRouterListener
        LaunchRouter(listener).route(link)
        return call
    }

    @Test
    fun eachLinkKindReachesItsRoute() {
        val routes = mapOf(
                "cyriro://link/spring-offer" to "onLink:spring-offer",
                "cyriro://qotd" to "onQotd",
                "cyriro://upgrade" to "onUpgrade",
                "cyriro://exam-history" to "onExamHistory",
                "cyriro://qotd-history" to "onQotdHistory",
                "cyriro://exam-readiness" to "onExamReadiness",
                "cyriro://settings" to "onSettings",
                "cyriro://profile" to "onProfile",
                "cyriro://tutors" to "onWyzant",
                "cyriro://helpful-info" to "onHelpfulInfo",
                "cyriro://login" to "onLogin",
                "cyriro://signup" to "onSignUp",
                "cyriro://exam" to "onLoadExam",
                "cyriro://practice" to "onPractice",
                "cyriro://elsewhere" to "onDefault",
                "https://example.com/qotd" to "onDefault")
        // Comparing whole maps reports every misrouted link at once, not just the first.
        assertEquals(routes, routes.mapValues { routeOf(it.key) })
    }

    @Test
    fun appLinksOpenLaunchActivity() {
        // The BROWSABLE category is what links opened from a browser carry, so only activities
        // whose filters accept it match.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("cyriro://qotd")).addCategory(Intent.CATEGORY_BROWSABLE)
        val match = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0)
        assertEquals(listOf("com.cyriro.feature.launch.LaunchActivity"), match.map { it.activityInfo.name })
    }
}
