/*
 * Checks how an exam row in the results list computes its percentage from answer records.
 */
package com.cyriro.support

import android.widget.FrameLayout
import com.cyriro.data.Question
import com.cyriro.exam.Exam
import com.cyriro.exam.QuestionMetrics
import com.cyriro.model.AnswerRecord
import com.cyriro.viewholder.ExamItemViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExamScoreCalculatorTest {

    /**
     * Builds one answer record whose question belongs to the given knowledge area and whose answer
     * is tied to the given exam and marked right or wrong.
     */
    private fun record(exam: Exam, knowledgeArea: String, correct: Boolean): AnswerRecord {
        val question = Question("q", "MC", true, false, knowledgeArea, null, "Which?", "A", listOf("A", "B"),
                null, null, null, listOf("B"), null, null, null)
        val answer = com.cyriro.exam.AnswerRecord().apply {
            setExam(exam)
            isCorrectAnswer = correct
        }
        return AnswerRecord(question, answer, QuestionMetrics())
    }

    @Test
    fun examRowScoresOnlyThatExamsAnswersInItsArea() {
        val exam = Exam()
        val otherExam = Exam()
        // Only the first three records match both the exam and "Ethics". That gives 2 correct of 3
        // = 66.7%, shown as "67%", so the value is rounded rather than truncated. The "Risk"
        // answer and the other exam's answer are ignored.
        val records = listOf(record(exam, "Ethics", true), record(exam, "Ethics", true), record(exam, "Ethics", false),
                record(exam, "Risk", false), record(otherExam, "Ethics", false))
        val row = ExamItemViewHolder.create(FrameLayout(RuntimeEnvironment.getApplication()))
        row.bind(exam, "Ethics", records)
        assertEquals("67%", row.textPercent.text.toString())
    }
}
