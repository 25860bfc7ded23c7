/*
 * Inflates the marker layout into this LinearLayout at construction and exposes its score
 * TextView, found by id once on first read.
 */
package com.cyriro.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.cyriro.R
import kotlin.LazyThreadSafetyMode

class ScoreMarkerView(context: Context) : LinearLayout(context) {
    val scoreTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.textScore) }

    init { LayoutInflater.from(context).inflate(R.layout.exam_metric_marker, this) }
}
