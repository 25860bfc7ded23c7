/*
 * Checks the percentage text and colour of a knowledge-area row for given counts of correct and
 * wrong answers.
 */
package com.cyriro.support

import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import com.cyriro.R
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.viewholder.KnowledgeAreaViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScoreMathTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Creates a row and binds it to an "Ethics" summary with the given counts.
     */
    private fun row(correct: Int, wrong: Int) = KnowledgeAreaViewHolder.create(FrameLayout(context)).apply {
        bind(ExamSummaryRecord("Ethics").also { it.correct = correct; it.wrong = wrong })
    }

    @Test
    fun knowledgeAreaRowIsColouredByItsScore() {
        // 7/10 = 70%, 1/2 = 50%, 1/3 = 33%, and 0/0 shows 0% rather than failing on a zero total.
        val rows = listOf(row(7, 3), row(1, 1), row(1, 2), row(0, 0))
        assertEquals(listOf("70%", "50%", "33%", "0%"), rows.map { it.textPercent.text.toString() })
        // 70% is coloured booger, 50% orange, and both 33% and 0% lipstick.
        assertEquals(listOf(R.color.booger, R.color.orange, R.color.lipstick, R.color.lipstick).map { ContextCompat.getColor(context, it) },
                rows.map { it.textPercent.currentTextColor })
    }
}
