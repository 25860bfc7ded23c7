package com.cyriro

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @get:JvmName("instance")
        lateinit var instance: App
            private set

        fun getInstance() = instance

        fun get() = instance
    }
}
