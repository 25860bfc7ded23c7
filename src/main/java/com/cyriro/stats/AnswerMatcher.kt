/*
 * Maps each question to the first answer record with the same serial. Unmatched questions are
 * absent from the map, and later duplicate records are ignored.
 */
package com.cyriro.stats

import com.cyriro.data.Question
import com.cyriro.exam.AnswerRecord

object AnswerMatcher {

  fun matchAnswers(questions: Collection<Question>, answerRecords: Collection<AnswerRecord>): HashMap<Question, AnswerRecord> {
    val results = HashMap<Question, AnswerRecord>()
    questions.forEach { q ->
      // The first matching answer record wins
      for (answer in answerRecords) {
        if (q.serial == answer.questionSerial) {
          results[q] = answer
          break
        }
      }
    }
    return results
  }
}
