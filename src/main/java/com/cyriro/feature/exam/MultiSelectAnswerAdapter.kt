/*
 * Lists a question's answers as tappable rows and tracks which are selected, sending the whole
 * selected set to the listener after each tap. For MCR questions a tap toggles that answer and
 * redraws only its row. For other questions the selection becomes just the tapped answer and every
 * row is redrawn. The listener receives this adapter's own mutable set.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.data.Question
import com.cyriro.extensions.isMcr
import com.cyriro.viewholder.AnswerViewHolder

class MultiSelectAnswerAdapter(private val question: Question,
                               private val answers: List<String>,
                               currentlySelectedAnswers: Set<String>,
                               private val listener: AnswerSelectedListener
) : RecyclerView.Adapter<AnswerViewHolder>() {

  private val selected = mutableSetOf<String>().apply { addAll(currentlySelectedAnswers) }

  /**
   * A getter, so question.isMcr() is evaluated again on every tap.
   */
  private val isMultipleChoice: Boolean
    get() = question.isMcr()

  override fun getItemCount() = answers.size

  override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
    val item = answers[holder.adapterPosition]
    holder.bind(item, selected.contains(item))
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
    val holder = AnswerViewHolder.create(parent)
    // Set once per holder; adapterPosition is read at tap time, so the click follows whichever
    // answer the holder now shows.
    holder.itemView.setOnClickListener {
      val item = answers[holder.adapterPosition]
      if (isMultipleChoice) {
        if (selected.contains(item)) {
          selected.remove(item)
        } else {
          selected.add(item)
        }
        notifyItemChanged(holder.adapterPosition)
      } else {
        selected.apply {
          clear()
          add(item)
        }
        // Every row is redrawn because the answer that was selected before may sit anywhere: with
        // "A" selected, tapping "C" must clear "A"'s row as well.
        notifyItemRangeChanged(0, itemCount)
      }
      // The same set instance goes out on every tap, so its contents keep changing after the
      // listener returns.
      listener.invoke(selected)
    }
    return holder
  }
}

/**
 * This adapter already keeps exactly one selection for questions that are not MCR.
 */
typealias SingleSelectAnswerAdapter = MultiSelectAnswerAdapter
