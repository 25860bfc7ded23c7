package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.exam.QuestionMetrics

/**
 * A question joined with one stored answer to it and the user's metrics for that question.
 */
class AnswerRecord(val question: Question, val answer: com.cyriro.exam.AnswerRecord, val metrics: QuestionMetrics) {
    val serial get() = question.serial
}
