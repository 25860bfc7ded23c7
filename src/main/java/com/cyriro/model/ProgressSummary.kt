package com.cyriro.model

import com.cyriro.exam.QuestionMetrics

/**
 * Question-of-the-day history: the answered records and the metrics of every attempted question.
 */
class ProgressSummary(val records: List<AnswerRecord>, val attempts: Collection<QuestionMetrics>)
