/*
 * Lays out a tutor's profile as a header at position 0, one row per subject, and a footer at the
 * last position. A tutor with null or no subjects still gets two rows: the header and the footer.
 * The footer wires both callbacks from the detail activity: the profile link calls
 * viewProfileListener and the contact button calls contactListener.
 */
package com.cyriro.feature.wyzant

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.model.WyzantTutor
import com.cyriro.viewholder.WyzantTutorDetailFooterViewHolder
import com.cyriro.viewholder.WyzantTutorDetailHeaderViewHolder
import com.cyriro.viewholder.WyzantTutorDetailSubjectViewHolder

class WyzantTutorDetailAdapter(
        private val tutor: WyzantTutor,
        private val viewProfileListener: (WyzantTutor) -> Unit,
        private val contactListener: (WyzantTutor) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object

    /**
     * Subject rows start at 1, so position 1 reads subjects[0]. This is only reached for view type
     * 1, which exists only when subjects is non-null and non-empty.
     */
    private fun getSubject(position: Int) = tutor.subjects!![position - 1]

    override fun getItemCount() = (tutor.subjects?.size ?: 0) + 2

    override fun getItemViewType(position: Int) = when (position) {
        0 -> 0 // Header
        // This is checked after 0, and because itemCount is at least 2, the footer never falls on
        // the header's position.
        itemCount - 1 -> 2 // Footer
        else -> 1 // Subjects
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> WyzantTutorDetailHeaderViewHolder.Factory.create(parent)
        1 -> WyzantTutorDetailSubjectViewHolder.Factory.create(parent)
        else -> WyzantTutorDetailFooterViewHolder.Factory.create(parent)
    }

    override fun onBindViewHolder(holderIn: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                (holderIn as WyzantTutorDetailHeaderViewHolder).bind(tutor)
            }
            1 -> {
                (holderIn as WyzantTutorDetailSubjectViewHolder).bind(getSubject(position))
            }
            2 -> {
                val vh = holderIn as WyzantTutorDetailFooterViewHolder
                vh.textViewProfile.setOnClickListener { viewProfileListener(tutor) }
                vh.buttonContact.setOnClickListener { contactListener(tutor) }
                vh.bind(tutor)
            }
        }
    }
}
