package com.cyriro.extensions

import android.support.design.widget.TextInputLayout

/**
 * Set the text of the inner EditText, if there is one
 */
fun TextInputLayout.setTextSafely(text: String?) {
    // Does nothing when the layout holds no EditText; null text empties it.
    this.editText?.setText(text)
}

@JvmName("setTextSafelyOf") fun setTextSafely(layout: TextInputLayout, text: String?) = layout.setTextSafely(text)
