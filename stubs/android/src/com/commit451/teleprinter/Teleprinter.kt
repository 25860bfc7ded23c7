// Stand-in for Commit451 Teleprinter: hides the soft keyboard of an activity through the InputMethodManager.
package com.commit451.teleprinter

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class Teleprinter(private val activity: Activity) {

    fun hideKeyboard() {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
