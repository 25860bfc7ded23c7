package com.cyriro.model

import com.cyriro.exam.QuestionMetrics

/**
 * Question counts of one knowledge area, built up one metric at a time. Not the same as
 * stats.KnowledgeAreaStats, which scores exams.
 */
class KnowledgeAreaStats(val knowledgeArea: String) {
    var questionCount = 0
        private set
    var unlockedCount = 0
        private set
    var answeredCount = 0
        private set

    fun addMetric(metric: QuestionMetrics) {
        questionCount++
        if (metric.isFree) unlockedCount++
        if (metric.isAnswered) answeredCount++
    }
}
