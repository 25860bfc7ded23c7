/*
 * Lists answer records in a RecyclerView and passes each row tap to the supplied listener with its
 * position and record; setRecords replaces the whole list.
 */
package com.cyriro.feature.qotd

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.model.AnswerRecord
import com.cyriro.viewholder.QuestionOfTheDayViewHolder

class QuestionOfTheDayAdapter(
        private val listener: (Int, AnswerRecord) -> Unit)
    : RecyclerView.Adapter<QuestionOfTheDayViewHolder>() {

    private val items = mutableListOf<AnswerRecord>()

    fun setRecords(records: List<AnswerRecord>) {
        // Replaces all rows at once; notifyDataSetChanged makes every visible row rebind.
        items.clear()
        items.addAll(records)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionOfTheDayViewHolder =
        QuestionOfTheDayViewHolder.create(parent)

    override fun onBindViewHolder(holder: QuestionOfTheDayViewHolder, position: Int) {
        holder.bind(items[position])
        holder.itemView.setOnClickListener {
            // Reads the holder's current position at tap time, and skips taps while that position
            // is unknown.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                val record = items[holder.adapterPosition]
                listener.invoke(holder.adapterPosition, record)
            }
        }
    }
}
