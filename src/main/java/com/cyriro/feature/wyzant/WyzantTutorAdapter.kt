/*
 * Backs the tutor list with a header at position 0 followed by one row per tutor, so each tutor
 * sits one position after its index in tutors. updateTutors replaces the whole list and redraws
 * it. A tapped row passes its tutor to the listener supplied by the activity.
 */
package com.cyriro.feature.wyzant

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.model.WyzantTutor
import com.cyriro.viewholder.WyzantTutorHeaderViewHolder
import com.cyriro.viewholder.TutorViewHolder

class WyzantTutorAdapter(private val listener: (WyzantTutor) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object

    private var tutors: MutableList<WyzantTutor> = mutableListOf()

    fun updateTutors(newTutors: Collection<WyzantTutor>?) {
        tutors.clear()
        // A null collection leaves the list empty, so only the header is shown.
        if (newTutors != null) {
            tutors.addAll(newTutors)
        }
        notifyDataSetChanged()
    }

    /**
     * Shifts past the header, so position 1 maps to tutors[0]. Position 0 must never be passed
     * here.
     */
    private fun getTutor(position: Int) = tutors[position - 1]

    override fun getItemCount() = tutors.size + 1

    override fun getItemViewType(position: Int) = when (position) {
        0 -> 0 // Header
        else -> 1 // Tutor Row
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> WyzantTutorHeaderViewHolder.Factory.create(parent)
        1 -> TutorViewHolder.Factory.create(parent).apply {
            itemView.setOnClickListener {
                // Clicks that arrive while the row has no adapter position are ignored, so
                // getTutor is never called with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) listener(getTutor(adapterPosition))
            }
        }
        else -> throw IllegalStateException("I don't know this view type")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                // do nothing
            }
            1 -> (holder as TutorViewHolder).bind(getTutor(position))
        }
    }
}
