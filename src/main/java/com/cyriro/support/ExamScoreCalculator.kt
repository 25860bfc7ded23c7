package com.cyriro.support

import com.cyriro.exam.Exam
import com.cyriro.model.AnswerRecord

/**
 * Scores and labels of graded exams. Scores count answered questions only.
 */
object ExamScoreCalculator {

    class ScoreResult(val correct: Int, val wrong: Int)

    /** The fraction answered correctly: 7 right and 3 wrong give 0.7. */
    fun calculateScore(exam: Exam) =
            ScoreMath.calculatePercent(exam.getExamQuestionsCorrect() + exam.getExamQuestionsWrong(), exam.getExamQuestionsCorrect())

    /** Right and wrong answers among [records] that were given in [exam] to questions of [knowledgeArea]. */
    fun getScoreResult(exam: Exam, records: List<AnswerRecord>, knowledgeArea: String): ScoreResult {
        val answers = records.filter { it.question.knowledgeArea == knowledgeArea && isSameExam(it.answer.exam, exam) }
        val correct = answers.count { it.answer.isCorrectAnswer }
        return ScoreResult(correct, answers.size - correct)
    }

    /** "70%" */
    fun formatScore(exam: Exam) = "${Math.round(100 * calculateScore(exam))}%"

    fun formatExamDate(exam: Exam): String = exam.examDate?.let { DateFormats.dateFormat.format(it) } ?: "N/A"

    fun getExamTitle(exam: Exam): String = exam.examDate?.let { DateFormats.titleDateFormat().format(it) } ?: "N/A"

    /** "N/A" for an exam taken without the timer, which records no period. */
    fun formatDuration(seconds: Long?) = seconds?.let { ExamFormatter.formatSeconds(it) } ?: "N/A"

    // A just-graded exam has no objectId until its save completes, so the same object also matches.
    private fun isSameExam(recorded: Exam?, exam: Exam) =
            recorded === exam || (exam.objectId != null && recorded?.objectId == exam.objectId)
}
