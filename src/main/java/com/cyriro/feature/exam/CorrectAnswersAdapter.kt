/*
 * Shows a fixed list of answer strings in a RecyclerView, all drawn as correct answers in review
 * mode. Creating and binding are handed off to AnswerResultViewHolder.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.viewholder.AnswerResultViewHolder

class CorrectAnswersAdapter(private var answers: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    createHolder(parent, viewType)

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
    bindHolder(holder as AnswerResultViewHolder, position)

  fun createHolder(parent: ViewGroup, viewType: Int): AnswerResultViewHolder =
      AnswerResultViewHolder.create(parent)

  fun bindHolder(holder: AnswerResultViewHolder, position: Int) =
      holder.bind(answers[position], isCorrect = true, isReviewing = true, isSelected = false)

  override fun getItemCount(): Int = answers.size

}
