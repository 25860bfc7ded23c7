/*
 * Resolves a color resource through ContextCompat with the view's context and sets it as text
 * color.
 */
package com.cyriro.extensions

import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.widget.TextView

fun TextView.setTextColorRes(@ColorRes colorResource: Int) = setTextColor(ContextCompat.getColor(context, colorResource))
