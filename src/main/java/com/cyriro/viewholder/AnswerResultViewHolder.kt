/*
 * Shows one answer choice on a results screen. An icon and a coloured status strip show whether
 * the answer was picked, whether it is correct and whether review mode is on. create inflates the
 * row, and bind runs for each position. Rows are recycled, so bind first hides both markers, and
 * no earlier state carries over.
 */
package com.cyriro.viewholder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyriro.R
import com.cyriro.support.HtmlFormatter

class AnswerResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): AnswerResultViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_answer_result, parent, false)
            return AnswerResultViewHolder(itemView)
        }
    }

    /**
     * Each view is looked up once, on first access. The NONE mode takes no lock, so access should
     * stay on one thread.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text) }
    val iconAnswer by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconAnswer) }
    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }

    fun bind(answer: String, isCorrect: Boolean, isSelected: Boolean, isReviewing: Boolean) {
        // The answer is parsed as HTML and flattened to plain text. Then any leading or trailing
        // character at or below a space is trimmed.
        textView.text = HtmlFormatter.instance.toSpanned(answer).toString().trim { it <= ' ' }
        iconAnswer.visibility = View.GONE
        scoreStatusView.visibility = View.GONE

        // In review mode, a picked correct answer gets the check icon and the booger colour. A
        // picked wrong answer gets the cross and the lipstick colour. An unpicked correct answer
        // shows only the exclamation check, with no strip. An unpicked wrong answer shows nothing.
        if (isReviewing) {
            iconAnswer.visibility = View.VISIBLE
            scoreStatusView.visibility = View.VISIBLE

            if (isSelected) {
                if (isCorrect) {
                    iconAnswer.setImageResource(R.drawable.ic_check_correct_booger)
                    scoreStatusView.setBackgroundColor(
                            ContextCompat.getColor(
                                    itemView.context,
                                    R.color.booger
                            )
                    )
                } else {
                    iconAnswer.setImageResource(R.drawable.ic_x_incorrect_lipstick)
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.lipstick))
                }
            } else {
                if (isCorrect) {
                    // missed answer
                    iconAnswer.setImageResource(R.drawable.ic_check_exclamation)
                    scoreStatusView.visibility = View.GONE
                } else {
                    iconAnswer.visibility = View.GONE
                    scoreStatusView.visibility = View.GONE
                }
            }
        } else {
            // Outside review, only a picked answer is marked, with the same icon and colour as in
            // review. Unpicked rows stay hidden from the reset above.
            if (isSelected) {
                iconAnswer.visibility = View.VISIBLE
                scoreStatusView.visibility = View.VISIBLE

                if (isCorrect) {
                    iconAnswer.setImageResource(R.drawable.ic_check_correct_booger)
                    scoreStatusView.setBackgroundColor(
                            ContextCompat.getColor(
                                    itemView.context,
                                    R.color.booger
                            )
                    )
                } else {
                    iconAnswer.setImageResource(R.drawable.ic_x_incorrect_lipstick)
                    scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.lipstick))
                }
            }
        }
    }
}
