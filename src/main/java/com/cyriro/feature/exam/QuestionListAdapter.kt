/*
 * Lists answer records in a RecyclerView and reports which row the user tapped. The list starts
 * empty and is filled through setRecords, which replaces its whole content. Each bound row gets a
 * click listener that passes the row's current position and record to the callback given to the
 * constructor.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.model.AnswerRecord
import com.cyriro.viewholder.ExamMetricsQuestionViewHolder

class QuestionListAdapter(private val onClickQuestionListener: (Int, AnswerRecord) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val records: MutableList<AnswerRecord> = ArrayList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    createHolder(parent, viewType)

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
    bindHolder(holder as ExamMetricsQuestionViewHolder, position)

  fun createHolder(parent: ViewGroup, viewType: Int): ExamMetricsQuestionViewHolder =
      ExamMetricsQuestionViewHolder.create(parent)

  fun bindHolder(holder: ExamMetricsQuestionViewHolder, position: Int) {
    holder.bind(records[position])
    // The listener reads adapterPosition when the click happens rather than keeping the bound
    // position, so it still finds the right record after the list changes.
    holder.itemView.setOnClickListener {
      // NO_POSITION means the holder is no longer tied to an item, for example during removal, so
      // such a click is ignored.
      if (holder.adapterPosition != RecyclerView.NO_POSITION) {
        val record = records[holder.adapterPosition]
        onClickQuestionListener.invoke(holder.adapterPosition, record)
      }
    }
  }

  /**
   * A null argument leaves the list empty, and the full refresh redraws every row.
   */
  fun setRecords(records: Collection<AnswerRecord>?) {
    this.records.clear()
    if (records != null) {
      this.records.addAll(records)
    }
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int = records.size
}
