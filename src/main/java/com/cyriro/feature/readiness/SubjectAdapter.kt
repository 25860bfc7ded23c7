/*
 * A list of Subjects kept sorted by score. In limited mode it shows at most four rows, and the
 * fourth becomes a footer when there are more than four subjects. setItems copies the subjects and
 * sorts them best to worst. sortItems re-sorts the same list in place. A row click reports its
 * subject, and a footer click hands the adapter's whole list, including rows not shown, to
 * onSubjectsSelected.
 */
package com.cyriro.feature.readiness

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.model.Subject
import com.cyriro.support.ScoreComparator
import com.cyriro.viewholder.SubjectViewHolder
import java.util.Collections

class SubjectAdapter(
        private val limited: Boolean,
        private val listener: SubjectListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SubjectListener {
        fun onSubjectClick(subject: Subject)
        /**
         * Receives the adapter's own items list, not a copy.
         */
        fun onSubjectsSelected(subjects: List<Subject>)
    }

    private val items = mutableListOf<Subject>()

    fun setItems(subjects: Collection<Subject>?) {
        items.clear()
        if (subjects != null) {
            items.addAll(subjects)
            // sortItems already calls notifyDataSetChanged, so only the null branch refreshes
            // explicitly.
            sortItems(true)

        } else {
            notifyDataSetChanged()
        }
    }

    fun sortItems(isBestToWorst: Boolean) {
        // The flag is inverted before it is given to ScoreComparator, and the sort reorders items
        // in place, so a refresh must follow.
        Collections.sort(items, ScoreComparator(!isBestToWorst))
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer (type 0) has nothing to bind.
        if (holder.itemViewType == 1) {
            (holder as SubjectViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                val holder = FooterHolder.create(parent)
                holder.itemView.setOnClickListener { listener.onSubjectsSelected(items) }
                return holder
            }
            1 -> {
                val holder = SubjectViewHolder.create(parent)
                holder.itemView.setOnClickListener {
                    // The position is read at click time because holders are reused for different
                    // rows.
                    val subject = items[holder.adapterPosition]
                    listener.onSubjectClick(subject)
                }
                return holder
            }
            else -> throw IllegalStateException("Huh?")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With limited set and 6 subjects, positions 0 to 2 show subjects and position 3 is the
        // footer. With exactly 4 subjects, all four rows are subjects and there is no footer.
        if (limited && items.size > 4 && position == 3) {
            return 0
        } else {
            return 1
        }
    }

    override fun getItemCount(): Int {
        return if (limited) {
            // For example, 2 subjects give 2 rows and 9 subjects give 4 rows.
            Math.min(4, items.size)
        } else {
            // Unlimited mode shows every subject, and getItemViewType never returns the footer
            // type here.
            items.size
        }
    }

    private class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        companion object {

            fun create(parent: ViewGroup): FooterHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.footer_subject, parent, false)
                return FooterHolder(view)
            }
        }
    }
}
