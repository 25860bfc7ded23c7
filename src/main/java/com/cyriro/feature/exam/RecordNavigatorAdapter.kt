/*
 * Shows one row per QuestionRecord, passing showAnswers to each row and highlighting the row at
 * currentIndex. A tap sends the row's adapter position to the listener. currentIndex is fixed when
 * the adapter is built, so moving the highlight needs a new adapter.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.model.QuestionRecord
import com.cyriro.viewholder.QuestionViewHolder

class RecordNavigatorAdapter(private val records: List<QuestionRecord>,
                             private val showAnswers: Boolean,
                             private val currentIndex: Int,
                             private val listener: QuestionClicked)
  : RecyclerView.Adapter<QuestionViewHolder>() {

  override fun getItemCount() = records.size

  override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
    holder.bind(records[position], showAnswers, position == currentIndex)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
    val holder = QuestionViewHolder.create(parent)
    // Set once per holder; the position is read at tap time, so it matches the record the holder
    // currently shows.
    holder.itemView.setOnClickListener { listener.invoke(holder.adapterPosition) }
    return holder
  }

}
