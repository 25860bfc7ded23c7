/*
 * Binds one exam to a list row showing the exam date and the exam's score percentage for one
 * knowledge area. The companion's create inflates item_exam and wraps it. bind then fills the two
 * lazily found text views, and it computes the score from the exam and its answer records through
 * ExamScoreCalculator and ScoreMath.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.R
import com.cyriro.exam.Exam
import com.cyriro.model.AnswerRecord
import com.cyriro.support.DateFormats
import com.cyriro.support.ExamScoreCalculator
import com.cyriro.support.ScoreMath

class ExamItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object ExamItemFactory {
        fun create(parent: ViewGroup): ExamItemViewHolder {
            // Passing false keeps the row unattached, so the parent only supplies layout params
            // and RecyclerView attaches the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
            return ExamItemViewHolder(view)
        }
    }

    /**
     * The view is found on first access and then cached; NONE skips locking, so it must be read
     * from one thread only.
     */
    val textDate by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textDate)
    }

    val textPercent by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textPercent)
    }

    fun bind(exam: Exam, knowledgeArea: String, questionRecords: List<AnswerRecord>) {
        val date = exam.examDate
        if (date == null) {
            textDate.text = "N/A"
        } else {
            with(DateFormats.dateFormat) {
                textDate.text = format(date)
            }
        }

        val result = ExamScoreCalculator.getScoreResult(exam, questionRecords, knowledgeArea)
        val percent = ScoreMath.calculatePercent(result.correct + result.wrong, result.correct)
        // The value is scaled by 100 and rounded, so a value of 0.756 shows as 76%.
        textPercent.text = Math.round(100 * percent).toString() + "%"

        val color = ContextCompat.getColor(itemView.context, ScoreMath.percentColor(percent))
        textPercent.setTextColor(color)
    }
}
