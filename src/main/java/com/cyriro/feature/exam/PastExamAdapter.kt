/*
 * Shows past exams and passes the tapped Exam to the listener. A null list counts as zero rows, so
 * onBindViewHolder, and with it the !!, is reached only when items is non-null.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.exam.Exam
import com.cyriro.viewholder.PastExamViewHolder

class PastExamAdapter(private val items: List<Exam>?,
                      private val listener: RecordExamClickListener)
  : RecyclerView.Adapter<PastExamViewHolder>() {

  override fun getItemCount() = items?.size ?: 0

  override fun onBindViewHolder(holder: PastExamViewHolder, position: Int) {
    holder.bind(items!![position])
    // A new click listener is set on every bind; it reads adapterPosition when the row is tapped.
    holder.itemView.setOnClickListener { listener.invoke(items[holder.adapterPosition]) }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      PastExamViewHolder.create(parent)

}
