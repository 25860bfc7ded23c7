package com.cyriro.base

import android.content.Context
import android.widget.Toast

/**
 * A short toast, for code that holds a Context rather than a BaseActivity.
 */
fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
