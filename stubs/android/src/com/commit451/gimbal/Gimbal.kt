// Stand-in for Commit451 Gimbal: locks an activity to its current screen orientation and unlocks it.
package com.commit451.gimbal

import android.app.Activity
import android.content.pm.ActivityInfo

class Gimbal(private val activity: Activity) {

    fun lock() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    fun unlock() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
