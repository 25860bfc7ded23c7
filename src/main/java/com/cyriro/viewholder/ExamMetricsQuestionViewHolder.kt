/*
 * Shows one answered question as a row with its text, a Correct or Incorrect label and a coloured
 * status strip. create inflates item_exam_metrics_question. bind reads isCorrectAnswer once for
 * the label and once to pick the colour, so the two always agree.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.R
import com.cyriro.model.AnswerRecord
import com.cyriro.support.HtmlFormatter

class ExamMetricsQuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    companion object ExamMetricsQuestionFactory {
        fun create(parent: ViewGroup): ExamMetricsQuestionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam_metrics_question, parent, false)
            return ExamMetricsQuestionViewHolder(view)
        }
    }

    val titleTextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.titleTextView)
    }

    val examPercentTextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.examPercentTextView)
    }

    /**
     * It is typed as a plain View because only its background colour is set.
     */
    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.scoreStatusView)
    }

    fun bind(questionRecord: AnswerRecord) {
        titleTextView.text = HtmlFormatter.toSpanned(questionRecord.question.question)
        examPercentTextView.text = if (questionRecord.answer.isCorrectAnswer) "Correct" else "Incorrect"
        // getColor turns the resource id into an ARGB value, which setBackgroundColor needs;
        // booger marks a correct answer and lipstick an incorrect one.
        val color = ContextCompat.getColor(itemView.context, if (questionRecord.answer.isCorrectAnswer) R.color.booger else R.color.lipstick)
        scoreStatusView.setBackgroundColor(color)
    }
}
