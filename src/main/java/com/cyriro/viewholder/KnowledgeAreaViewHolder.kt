/*
 * Renders a summary row for one knowledge area with a title, a percentage, a correct-out-of-total
 * line and a status strip. create inflates the layout. bind takes the total as correct plus wrong
 * and uses it three times: for the shown percentage, for ScoreMath's colour and for the count
 * text.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.support.ScoreMath

class KnowledgeAreaViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    companion object KnowledgeAreaFactory {
        fun create(parent: ViewGroup): KnowledgeAreaViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_exam_metrics_knowledge_area, parent, false)
            return KnowledgeAreaViewHolder(view)
        }
    }

    val textTitle by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textTitle)
    }

    val textCorrect by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.textCorrect)
    }

    val textPercent by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(com.cyriro.R.id.textPercent)
    }

    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(com.cyriro.R.id.scoreStatusView)
    }

    fun bind(knowledgeArea: ExamSummaryRecord) {
        textTitle.text = knowledgeArea.knowledgeArea
        // Float division avoids integer truncation, so 2 correct and 1 wrong gives 0.6667 * 100 =
        // 66.67, which rounds to 67. With no answers the division yields NaN, which Math.round
        // turns into 0.
        val percent = Math.round(knowledgeArea.correct.toFloat() / (knowledgeArea.correct + knowledgeArea.wrong) * 100)

        textPercent.text = percent.toString() + "%"
        val color = ContextCompat.getColor(itemView.context, ScoreMath.percentColor(ScoreMath.calculatePercent(knowledgeArea.correct + knowledgeArea.wrong, knowledgeArea.correct)))
        textPercent.setTextColor(color)
        // The same colour tints both the percentage text and the status strip.
        scoreStatusView.setBackgroundColor(color)

        // For 7 correct and 3 wrong this reads 7 of 10 Correct.
        textCorrect.text = knowledgeArea.correct.toString() + " of " + (knowledgeArea.correct + knowledgeArea.wrong) + " Correct"
    }
}
