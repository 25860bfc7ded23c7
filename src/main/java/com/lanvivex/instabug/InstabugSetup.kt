package com.lanvivex.instabug

import android.app.Application
import com.instabug.bug.BugReporting
import com.instabug.library.Instabug

/**
 * Wraps Instabug setup so calls do nothing when the Instabug library class cannot be found.
 * Presence is checked by name through reflection on every call. Both setup methods return this
 * object so calls can be chained.
 */
object InstabugSetup {

    fun isInstabugInstalled(): Boolean {
        return try {
            Class.forName("com.instabug.library.Instabug")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    }

    private fun runIfInstalled(action: () -> Unit): Boolean {
        // apply returns the Boolean itself, so the caller learns whether the action ran.
        return isInstabugInstalled().apply {
            if (this) {
                action()
            }
        }
    }

    fun init(app: Application, appToken: String): InstabugSetup {
        runIfInstalled {
            Instabug.Builder(app, appToken).build()
        }
        return this
    }

    fun enableBugReporting(): InstabugSetup {
        runIfInstalled {
            BugReporting.invoke()
        }
        return this
    }
}
