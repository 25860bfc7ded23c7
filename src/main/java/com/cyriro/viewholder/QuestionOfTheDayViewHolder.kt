/*
 * Shows a question-of-the-day row with the question text, its question-of-the-day date and a
 * colour strip marking whether it was answered correctly. The constructor is private, so create is
 * the only way to build one. bind uses formatDate for the date and isCorrectAnswer for the colour.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.AnswerRecord
import com.cyriro.support.DateFormats
import com.cyriro.support.HtmlFormatter

class QuestionOfTheDayViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {
    companion object QuestionOfTheDayFactory {
        fun create(parent: ViewGroup): QuestionOfTheDayViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_question_of_the_day, parent, false)
            return QuestionOfTheDayViewHolder(view)
        }
    }

    val textQuestion by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textQuestion)
    }

    val textDate by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(com.cyriro.R.id.textDate)
    }

    val viewColor by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(com.cyriro.R.id.color)
    }

    /**
     * Returns an empty string when either the record or its qotdDate is null, so the date view is
     * cleared rather than keeping text from a previously bound record.
     */
    private fun formatDate(question: AnswerRecord?): String {
        if (question == null) {
            return ""
        }

        val qotdDate = question.metrics.qotdDate
        // DATE_FORMAT_SIMPLE is used here, while exam rows use DateFormats.dateFormat.
        return if (qotdDate != null) with(DateFormats.DATE_FORMAT_SIMPLE) {
            format(qotdDate)
        } else {
            ""
        }
    }

    fun bind(questionRecord: AnswerRecord) {
        textQuestion.text = HtmlFormatter.toSpanned(questionRecord.question.question)
        textDate.text = formatDate(questionRecord)
        // This uses the same mapping as the exam metrics rows, with booger for a correct answer
        // and lipstick otherwise.
        val color = ContextCompat.getColor(itemView.context, if (questionRecord.answer.isCorrectAnswer) com.cyriro.R.color.booger else com.cyriro.R.color.lipstick)
        viewColor.setBackgroundColor(color)
    }
}
