/*
 * An adapter that shows a fixed header row followed by one row per exam summary record, and
 * reports clicks to a ReadinessListener. setKnowledgeAreas replaces the whole record list.
 * getItemViewType assigns type 0 to the header and type 1 to every other row, and that type
 * decides both which holder is created and how it is bound. Click listeners are set once when a
 * holder is created.
 */
package com.cyriro.feature.readiness

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.viewholder.KnowledgeAreaViewHolder

/**
 * Position 0 is always the "review all" header. Knowledge area rows follow it, so row i sits at
 * position i + 1.
 */
class ReadinessAdapter(
        private val titleRes: Int,
        private val listener: ReadinessListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks for the two kinds of row: the header reports a bare click, and a record row passes
     * its own record.
     */
    interface ReadinessListener {
        fun onAllQuestionsClick()
        fun onKnowledgeAreaClick(record: ExamSummaryRecord)
    }

    /**
     * Holds only the records, not the header, so an adapter position maps to index position - 1.
     */
    private val items = mutableListOf<ExamSummaryRecord>()

    /**
     * For example, position 3 reads items[2]. Only type 1 positions, which are 1 or greater, are
     * passed in here.
     */
    private fun getItem(position: Int): ExamSummaryRecord {
        return items[position - 1]
    }

    /**
     * A null list clears the knowledge areas, but the header row remains.
     */
    fun setKnowledgeAreas(records: Collection<ExamSummaryRecord>?) {
        items.clear()
        if (records != null) {
            items.addAll(records)
        }
        // A full refresh is used because the whole record list may have changed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The header's content is only the title resource given to the constructor.
            0 -> (holder as ReviewAllHolder).setTitle(titleRes)
            1 -> (holder as KnowledgeAreaViewHolder).bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val holder = ReviewAllHolder.create(parent)
            holder.itemView.setOnClickListener { listener.onAllQuestionsClick() }
            return holder

        } else {
            val holder: KnowledgeAreaViewHolder = KnowledgeAreaViewHolder.create(parent)
            holder.itemView.setOnClickListener {
                // The position is read when the click happens, not when the holder is created,
                // because a holder is reused for other rows.
                val record = getItem(holder.adapterPosition)
                listener.onKnowledgeAreaClick(record)
            }
            return holder
        }
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1
    /**
     * The extra 1 is the header, so an empty or cleared list still gives a count of 1.
     */
    override fun getItemCount(): Int = 1 + items.size

    class ReviewAllHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The view is looked up on first use and then cached. NONE means the lazy value is not
         * locked.
         */
        val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }

        companion object {

            fun create(parent: ViewGroup): ReviewAllHolder {
                // The layout comes from com.cyriro.R, while textTitle's id comes from the
                // imported com.cyriro.cism.R.
                val view = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_review_all_questions, parent, false)
                return ReviewAllHolder(view)
            }
        }

        fun setTitle(resId: Int) {
            textTitle.setText(resId)
        }
    }
}
