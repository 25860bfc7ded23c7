/*
 * Pairs a question with its metrics; serial reads the question's serial.
 */
package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.exam.QuestionMetrics

class MetricQuestion(val question: Question, val metrics: QuestionMetrics) {
    val serial get() = question.serial
}
