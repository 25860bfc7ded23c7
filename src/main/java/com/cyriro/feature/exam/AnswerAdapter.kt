/*
 * Binds each answer of one question to a result row, passing the answer, whether it is correct,
 * whether it shows as chosen and whether the question is MCR. For MCR questions only the user's
 * own picks show as chosen. For other questions the correct answer is also marked, so a wrong
 * single pick appears beside the right one.
 */
package com.cyriro.feature.exam

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.data.Question
import com.cyriro.extensions.isMcr
import com.cyriro.support.QuestionAnswers
import com.cyriro.viewholder.AnswerResultViewHolder

class AnswerAdapter(
    private val question: Question,
    private val answers: List<String>,
    currentlySelectedAnswers: Set<String>
) : RecyclerView.Adapter<AnswerResultViewHolder>() {

  /**
   * Copied into a set of its own, so later changes to the caller's set don't alter what these rows
   * show.
   */
  private val selected = mutableSetOf<String>().apply { addAll(currentlySelectedAnswers) }

  override fun getItemCount() = answers.size

  override fun onBindViewHolder(holder: AnswerResultViewHolder, position: Int) {
    val answer = answers[position]
    val isCorrect = QuestionAnswers.isCorrectAnswer(question, answer)
    // Example for a non-MCR question: the user picked "B" and "C" is correct, so both "B" and "C"
    // bind as chosen and only "C" as correct.
    holder.bind(answer, isCorrect, if (question.isMcr()) selected.contains(answer) else {
      selected.contains(answer) || isCorrect
    }, question.isMcr())
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerResultViewHolder {
    return AnswerResultViewHolder.create(parent)
  }

}
