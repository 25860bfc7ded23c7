/*
 * Turns answered questions into correct and wrong counts per knowledge area, either for one exam
 * (chosen by exam date) or for all records. Both paths split the records into parallel question
 * and answer lists for statsFromQuestions.
 */
package com.cyriro.stats

import com.cyriro.data.Question
import com.cyriro.model.ExamSummaryRecord
import com.cyriro.model.AnswerRecord as QuestionAnswerRecord
import com.cyriro.exam.AnswerRecord
import com.cyriro.exam.Exam

object KnowledgeAreaStats {

  fun statsForExam(exam: Exam, records: List<QuestionAnswerRecord>): List<ExamSummaryRecord> {
    val questions = ArrayList<Question>()
    val answerRecords = ArrayList<AnswerRecord>()
    records.forEach {
      // Records with no exam or no exam date are skipped, and an exam is matched by its date
      // alone.
      if (it.answer.exam?.examDate != null && it.answer.exam!!.examDate == exam.examDate) {
        questions.add(it.question)
        answerRecords.add(it.answer)
      }
    }
    return statsFromQuestions(questions, answerRecords)
  }

  fun statsFromRecords(records: List<QuestionAnswerRecord>): List<ExamSummaryRecord> {
    val questions = ArrayList<Question>()
    val answerRecords = ArrayList<AnswerRecord>()
    records.forEach {
      questions.add(it.question)
      answerRecords.add(it.answer)
    }
    return statsFromQuestions(questions, answerRecords)
  }

  fun statsFromQuestions(questions: Collection<Question>, answerRecords: Collection<AnswerRecord>): List<ExamSummaryRecord> {
    val answers = AnswerMatcher.matchAnswers(questions, answerRecords)
    val summaryMap = HashMap<String, ExamSummaryRecord>()
    for (question in questions) {
      val summary = summaryMap[question.knowledgeArea]
          ?: ExamSummaryRecord(question.knowledgeArea).apply { summaryMap[knowledgeArea] = this }
      // Precondition: each question has an answer record with its serial, otherwise the !! throws.
      val answer = answers[question]!!
      if (answer.isCorrectAnswer) {
        summary.correct++
      } else {
        summary.wrong++
      }
    }
    // For example, three questions in area A with two correct give one record with correct 2 and
    // wrong 1. The order of areas follows the hash map, not the input.
    return summaryMap.values.toList()
  }
}
