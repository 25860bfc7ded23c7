/*
 * Binds the fixed list of frequency values from ReminderFrequencies to rows. It marks the row
 * equal to selectedValue and passes a tapped row's value to listener.
 */
package com.cyriro.feature.settings

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.exam.ReminderFrequencies
import com.cyriro.viewholder.ReminderFrequencyViewHolder

class ReminderFrequencyAdapter(private val selectedValue: Int, val listener: (Int) -> Unit) : RecyclerView.Adapter<ReminderFrequencyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderFrequencyViewHolder {
        return ReminderFrequencyViewHolder.create(parent).apply {
            // The listener is set once per holder and reads adapterPosition at tap time, so a
            // recycled holder reports the value of the row it currently shows.
            itemView.setOnClickListener {
                listener(ReminderFrequencies.frequencyValues[adapterPosition])
            }
        }
    }

    override fun onBindViewHolder(holder: ReminderFrequencyViewHolder, position: Int) {
        val frequency = ReminderFrequencies.frequencyValues[position]
        holder.bind(frequency, frequency == selectedValue)
    }

    override fun getItemCount(): Int {
        return ReminderFrequencies.frequencyValues.size
    }
}
