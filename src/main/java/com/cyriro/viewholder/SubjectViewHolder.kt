/*
 * Shows one subject's progress row. create inflates item_subject. bind writes the name and a
 * correct/attempted line with the remaining count. It also shows a percent whose resolved color is
 * used for the text and for a second view.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.Subject
import com.cyriro.support.ScoreMath

class SubjectViewHolder(view: View): RecyclerView.ViewHolder(view) {
    companion object {
        fun create(parent: ViewGroup): SubjectViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_subject, parent, false)
            return SubjectViewHolder(view)
        }
    }

    val textSubject    by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textSubject) }
    val textProgress   by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textProgress) }
    val textPercent    by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textPercent) }
    val viewColor      by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.color) }

    fun bind(subject: Subject) {
        textSubject.setText(subject.name)
        // Remaining is total minus attempted; for example, 50 total and 30 attempted gives 20.
        val remaining   = subject.totalQuestions - subject.attemptedQuestions
        // Both strings are format templates read from resources and filled with String.format in
        // the default locale. They are then joined with one space.
        val progress    = String.format(itemView.context.getString(com.cyriro.R.string.subject_progress_detail_progress), subject.correctQuestions, subject.attemptedQuestions)
        val remainingText = String.format(itemView.context.getString(com.cyriro.R.string.subject_progress_detail_progress_remaining), remaining)
        textProgress.setText("$progress $remainingText")

        /// PERCENT
        val percentage  = ScoreMath.calculatePercent(subject.attemptedQuestions, subject.correctQuestions)
        // The percentage is scaled by 100 and rounded to a whole number, so 0.756 shows as 76%.
        textPercent.setText("${Math.round(percentage * 100)}%")
        // The same color is applied to the percent text and to viewColor, so the two always match.
        val color   = ContextCompat.getColor(itemView.context, ScoreMath.percentColor(percentage))
        textPercent.setTextColor(color)
        viewColor.setBackgroundColor(color)
    }
}
