// Stand-in for Firebase Instance ID (the service is not rebuilt): a random token made once per install and kept in the app's preferences.
package com.google.firebase.iid

import android.annotation.SuppressLint
import android.app.ActivityThread
import android.content.Context
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** Null while no application is running. */
    val token: String?
        @Synchronized get() {
            @SuppressLint("PrivateApi")
            val application = ActivityThread.currentApplication() ?: return null
            val prefs = application.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
            return prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).commit()
            }
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
