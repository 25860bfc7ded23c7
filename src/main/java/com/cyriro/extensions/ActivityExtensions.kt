package com.cyriro.extensions

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent

import com.cyriro.R

/**
 * Toggle fade animation when activity is started
 * @param intent intent to be executed
 */
fun Activity.startActivityWithFade(intent: Intent) {
    // The bundle carries the fade pair; without it the system default transition plays instead.
    startActivity(intent, ActivityOptions
        .makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out)
        .toBundle())
}

/**
 * Toggle fade animation when activity is started
 * @param intent intent to be executed
 */
fun Activity.startActivityForResultWithFade(intent: Intent,
        requestCode: Int) {
    // Same fade as above; the result comes back under requestCode.
    startActivityForResult(intent, requestCode, ActivityOptions
        .makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out)
        .toBundle())
}
