/*
 * Parses a link string and dispatches it, by its scheme and then its host, to exactly one
 * LaunchRouterListener callback per route call.
 */
package com.cyriro.routing

import android.net.Uri

/**
 * Routes the app's links, cyriro://<route> (and cyriro://link/<link>), to the listener. Any other
 * link goes to onDefault. LaunchActivity's VIEW intent filter takes the cyriro scheme.
 */
class LaunchRouter(private val listener: LaunchRouterListener) {

    companion object {
        const val SCHEME = "cyriro"
    }

    interface LaunchRouterListener {
        fun onLink(link: String)
        fun onQotd()
        fun onUpgrade()
        fun onExamHistory()
        fun onQotdHistory()
        fun onExamReadiness()
        fun onSettings()
        fun onProfile()
        fun onWyzant()
        fun onHelpfulInfo()
        fun onLogin()
        fun onSignUp()
        fun onLoadExam()
        fun onPractice()
        fun onDefault()
    }

    fun route(uri: String) {
        val link = Uri.parse(uri)
        // A link with any other scheme goes to onDefault, even when its host matches a route.
        if (link.scheme != SCHEME) {
            listener.onDefault()
            return
        }
        // Only the host selects the route. For link, the path is passed on with its leading
        // slashes removed, so a path of /abc gives abc and a missing path gives an empty string.
        when (link.host) {
            "link" -> listener.onLink(link.path.orEmpty().trimStart('/'))
            "qotd" -> listener.onQotd()
            "upgrade" -> listener.onUpgrade()
            "exam-history" -> listener.onExamHistory()
            "qotd-history" -> listener.onQotdHistory()
            "exam-readiness" -> listener.onExamReadiness()
            "settings" -> listener.onSettings()
            "profile" -> listener.onProfile()
            "tutors" -> listener.onWyzant()
            "helpful-info" -> listener.onHelpfulInfo()
            "login" -> listener.onLogin()
            "signup" -> listener.onSignUp()
            "exam" -> listener.onLoadExam()
            "practice" -> listener.onPractice()
            else -> listener.onDefault()
        }
    }
}
