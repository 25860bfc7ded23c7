/*
 * Renders one reminder-frequency option in a list. create inflates item_reminder_frequency, and
 * bind shows the label for the integer frequency code plus a check mark when that option is
 * selected.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyriro.R
import com.cyriro.exam.ReminderFrequencies

class ReminderFrequencyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): ReminderFrequencyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_frequency, parent, false)
            return ReminderFrequencyViewHolder(v)
        }
    }

    val textView        by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val iconCheck       by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconCheck) }

    fun bind(reminderFrequency: Int, isSelected: Boolean) {
        textView.text = ReminderFrequencies.getFrequencyLabel(itemView.context, reminderFrequency)
        // INVISIBLE rather than GONE keeps the check icon's space, so labels stay aligned whether
        // or not a row is selected.
        iconCheck.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }
}
