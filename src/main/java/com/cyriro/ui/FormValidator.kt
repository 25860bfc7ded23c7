/*
 * Checks that required text fields are filled and shows errorText on each one that is empty.
 */
package com.cyriro.ui

import android.support.design.widget.TextInputLayout
import android.text.TextUtils

object FormValidator {
    fun validateRequired(errorText: String, vararg textInputLayouts: TextInputLayout): Boolean {
        var valid = true

        // Every layout is checked without stopping at the first failure, so all empty fields show
        // an error at once; with no layouts the result is true.
        for (layout in textInputLayouts) {
            // A layout with no EditText has its error cleared and counts as valid.
            if (layout.editText == null) {
                layout.error = null
            } else {
                val editText = layout.editText!!
                // Characters up to the space are trimmed, so a field holding only whitespace
                // counts as empty.
                val str = editText.text.toString().trim { it <= ' ' }

                val empty = TextUtils.isEmpty(str)

                if (!empty) {
                    layout.error = null
                } else {
                    layout.error = errorText
                    valid = false
                }
            }
        }

        return valid
    }
}
