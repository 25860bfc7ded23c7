/*
 * Shows one answer choice as a radio button next to its text. create inflates the row, and bind
 * sets the checked state and the text each time the row is reused.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.commit451.untriggered.UntriggeredRadioButton
import com.cyriro.R
import com.cyriro.support.HtmlFormatter

class AnswerViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    companion object {
        fun create(parent: ViewGroup): AnswerViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false)
            return AnswerViewHolder(v)
        }
    }

    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val radioButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<UntriggeredRadioButton>(R.id.radioButton) }

    fun bind(answer: String, isSelected: Boolean) {
        // Uses the untriggered setter, so restoring a recycled row's checked state does not report
        // a new selection to listeners. The text gets the same HTML flattening and trimming as in
        // the result row.
        radioButton.setCheckedUntriggered(isSelected)
        textView.text = HtmlFormatter.instance.toSpanned(answer).toString().trim { it <= ' ' }
    }
}
