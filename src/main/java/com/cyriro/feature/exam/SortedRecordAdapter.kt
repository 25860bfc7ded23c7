package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.exam.Exam
import com.cyriro.model.AnswerRecord
import com.cyriro.sort.DescendingDateComparator
import com.cyriro.viewholder.ExamItemViewHolder

class SortedRecordAdapter(
    private val questionRecords: List<AnswerRecord>,
    private val knowledgeArea: String,
    private val listener: RecordExamClickListener
) : RecyclerView.Adapter<ExamItemViewHolder>() {

  private val items = mutableListOf<Exam>()

  /**
   * Copies into its own list, so sorting never reorders the caller's collection. Null leaves the
   * list empty.
   */
  fun setItems(collection: Collection<Exam>?) {
    items.clear()
    collection?.let { items.addAll(it) }
    items.sortWith(DescendingDateComparator())
    notifyDataSetChanged()
  }

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: ExamItemViewHolder, position: Int) {
    val item = items[position]
    holder.bind(item, knowledgeArea, questionRecords)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamItemViewHolder {
    val holder = ExamItemViewHolder.create(parent)
    // Set once per holder; adapterPosition is read at click time, so the item follows whatever row
    // the holder is bound to now. A row with no position yet (before the next layout) does nothing.
    holder.itemView.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) listener.invoke(items[holder.adapterPosition]) }
    return holder
  }

}
