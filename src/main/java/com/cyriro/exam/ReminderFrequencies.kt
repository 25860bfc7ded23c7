/*
 * Maps reminder frequency values 0–3 to labels from a string-array resource, caching the array
 * after the first lookup.
 */
package com.cyriro.exam

import android.content.Context
import com.cyriro.R

object ReminderFrequencies {
    private var frequencyLabels: Array<out String>? = null
    internal var frequencyValues = intArrayOf(0, 1, 2, 3)

    fun getFrequencyLabel(context: Context, freq: Int): String {

        // The cached array is reused across calls and contexts, so a later locale change is not
        // reflected.
        if (frequencyLabels == null) {
            frequencyLabels = context.resources.getStringArray(R.array.reminder_frequency)
        }
        // An out-of-range frequency returns the unknown label.
        return if (freq < 0 || freq >= frequencyLabels!!.size) {
            context.getString(R.string.unknown)
        } else {
            frequencyLabels!![freq]
        }
    }

    fun getFrequencyValues(): IntArray {
        return frequencyValues
    }
}
