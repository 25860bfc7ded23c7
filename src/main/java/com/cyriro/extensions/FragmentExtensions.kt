package com.cyriro.extensions

import android.app.ActivityOptions
import android.content.Intent
import android.support.v4.app.Fragment

import com.cyriro.R

/**
 * Toggle fade animation when activity is started
 * @param intent intent to be executed
 */
fun Fragment.startActivityWithFade(intent: Intent) {
    // requireContext throws IllegalStateException when the fragment is not attached.
    startActivity(intent, ActivityOptions
        .makeCustomAnimation(requireContext(), R.anim.fade_in, R.anim.fade_out)
        .toBundle())
}
