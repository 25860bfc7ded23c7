/*
 * Lists the TimeOfDay choices as selectable rows and keeps the current pick in selected. A click
 * records that row's TimeOfDay and reports it to the listener. It then redraws every row so only
 * the matching one stays highlighted.
 */
package com.cyriro.feature.onboarding

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.commit451.adapterlayout.AdapterLayout
import com.cyriro.viewholder.AnswerResultViewHolder

class StudyTimeAdapter(private val listener: (TimeOfDay) -> Unit) : RecyclerView.Adapter<AnswerResultViewHolder>() {

    private val items = mutableListOf<TimeOfDay>()
    var selected: TimeOfDay? = null

    fun setItems(collection: Collection<TimeOfDay>) {
        items.clear()
        items.addAll(collection)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerResultViewHolder {
        return AnswerResultViewHolder.create(parent).apply {
            itemView.setOnClickListener {
                // the holder is not attached to a RecyclerView, so its position comes from the layout helper
                val time = items[AdapterLayout.getAdapterPosition(this)]
                selected = time
                listener(time)
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: AnswerResultViewHolder, position: Int) {
        val time = items[position]
        // Rows match by id rather than by instance, so any TimeOfDay with the same id counts as
        // selected. While selected is null, no row is highlighted.
        val selected = time.id == selected?.id
        holder.bind(time.display, selected, selected, false)
    }

    override fun getItemCount() = items.size
}
