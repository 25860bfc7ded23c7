/*
 * Backs the dashboard list, whose rows depend on the unlocked flag: when locked it shows past exam
 * metrics, unlock more practice and QOTD history, and when unlocked the unlock row is dropped.
 * Positions are mapped to view type codes 0, 1 and 3 by getItemViewType. onCreateViewHolder stores
 * that code in the row's tag, and both click dispatch and binding read it back from there.
 * setSummary supplies the exam percentage shown on the metrics row.
 */
package com.cyriro.feature.dashboard

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.cyriro.exam.ExamHistory
import com.cyriro.viewholder.DashboardViewHolder

class DashboardAdapter(private var unlocked: Boolean, val listener: ItemListener) : RecyclerView.Adapter<DashboardViewHolder>() {

    interface ItemListener {
        fun onMetricsClicked()

        fun onUnlockClicked()

        fun onQotdHistoryClicked()
    }

    private var summary: ExamHistory? = null

    fun setSummary(examHistory: ExamHistory?) {
        summary = examHistory
        // The metrics row is at position 0 in both layouts, so only that row is refreshed.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
        val holder = DashboardViewHolder.create(parent)
        // The RecyclerView reuses holders only for the same view type, so this tag stays valid
        // through rebinding and clicks.
        holder.itemView.tag = viewType

        if (viewType == 0) {
            holder.textPercent.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener { view ->
            when (view.tag as Int) {
                0 -> listener.onMetricsClicked()
                1 -> listener.onUnlockClicked()
                3 -> listener.onQotdHistoryClicked()
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: DashboardViewHolder, position: Int) {
        when (holder.itemView.tag as Int) {
            0 -> {
                holder.textTitle.text = "Past Exam Metrics"

                val overallPercent = summary?.examOverallPercentage
                if (overallPercent != null) {
                    // The fraction becomes a whole percent, e.g. 0.734 * 100 = 73.4, which rounds
                    // to 73 and displays as "73%".
                    val percentage = Math.round(overallPercent * 100).toInt()

                    holder.textPercent.text = String.format("%d%%", percentage)
                } else {
                    // A reused metrics holder is cleared so it does not keep an earlier percentage
                    // when the summary is missing.
                    holder.textPercent.text = ""
                }
            }
            1 -> {
                holder.textTitle.text = "Unlock More Practice"
            }
            3 -> {
                holder.textTitle.text = "QOTD History"
            }
        }
    }

    fun setUnlocked(unlocked: Boolean) {
        this.unlocked = unlocked
        // Changing the flag changes both the row count and the position-to-type mapping, so the
        // whole list is invalidated.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (unlocked) 2 else 3
    }

    override fun getItemViewType(position: Int): Int {
        if (unlocked) {
            when (position) {
                0 -> return 0 // overall past exam metrics
                1 -> return 3 // qotd history
            }
        } else {
            when (position) {
                0 -> return 0 // overall past exam metrics
                1 -> return 1 // unlock more practice
                2 -> return 3 // qotd history
            }
        }

        // Reached only for positions outside the current item count.
        throw IllegalStateException("I dunno this position")
    }

    companion object

}
