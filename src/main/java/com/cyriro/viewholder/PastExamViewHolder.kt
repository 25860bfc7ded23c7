/*
 * Shows a past exam as a row with its title and a coloured overall score. The constructor is
 * private, so only create can build an instance, and every holder wraps an inflated item_past_exam
 * view. bind takes the title, the colour and the score text from ExamScoreCalculator.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.exam.Exam
import com.cyriro.support.ExamScoreCalculator
import com.cyriro.support.ScoreMath

class PastExamViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {
    companion object PastExamFactory {
        fun create(parent: ViewGroup): PastExamViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_past_exam, parent, false)
            return PastExamViewHolder(view)
        }
    }

    val titleTextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textTitle)
    }

    val examPercentTextView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(com.cyriro.R.id.textPercent)
    }

    fun bind(exam: Exam) {
        titleTextView.text = ExamScoreCalculator.getExamTitle(exam)
        // The view is made visible on every bind, so a recycled view shows the score whatever
        // visibility it held before.
        examPercentTextView.visibility = View.VISIBLE
        // Only the colour uses calculateScore. The text comes from formatScore, so the two are
        // computed separately.
        examPercentTextView.setTextColor(ContextCompat.getColor(itemView.context, ScoreMath.percentColor(ExamScoreCalculator.calculateScore(exam))))
        examPercentTextView.text = ExamScoreCalculator.formatScore(exam)
    }
}
