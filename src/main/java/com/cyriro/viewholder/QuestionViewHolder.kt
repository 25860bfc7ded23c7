/*
 * Shows one question row in a RecyclerView. create inflates the row layout. bind fills it from a
 * QuestionRecord: it sets the title, toggles the flag icon and the current-question marker, and
 * colors the score view by the record's correctness.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.QuestionRecord
import com.cyriro.support.HtmlFormatter

class QuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    companion object {
        /**
         * attachToRoot is false because RecyclerView attaches the row itself; the parent only
         * supplies layout parameters.
         */
        fun create(parent: ViewGroup): QuestionViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_question, parent, false)
            return QuestionViewHolder(v)
        }
    }

    /**
     * Each lookup runs once, on first access, and is then cached. LazyThreadSafetyMode.NONE skips
     * locking, so these should be read only from the thread that binds rows.
     */
    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<FrameLayout>(com.cyriro.R.id.scoreStatusView) }
    val iconFlaggedQuestion by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(com.cyriro.R.id.iconFlaggedQuestion) }
    val currentQuestionIndicator by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.currentQuestionIndicator) }

    fun bind(record: QuestionRecord, showFlagColor: Boolean, isCurrent: Boolean) {
        val question    = record.question
        textTitle.text  = HtmlFormatter.toSpanned(question.question)

        /// FLAG
        iconFlaggedQuestion.visibility = if (record.isFlagged && !isCurrent) View.VISIBLE else View.GONE

        /// CURRENT
        currentQuestionIndicator.visibility = if (isCurrent) View.VISIBLE else View.GONE

        /// SCORE
        when (record.isCorrect) {
            // A null isCorrect clears the background, so a recycled row does not keep the previous
            // item's score color.
            null -> {
                scoreStatusView.background = null
            }
            true -> {
                // When showFlagColor is false, both correct and wrong answers fall back to slate.
                // For example, isCorrect=true shows booger only when showFlagColor is true.
                if (showFlagColor) {
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, com.cyriro.R.color.booger))
                } else {
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, com.cyriro.R.color.slate))
                }
            }
            false -> {
                if (showFlagColor) {
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, com.cyriro.R.color.lipstick))
                } else {
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, com.cyriro.R.color.slate))
                }
            }
        }
    }
}
