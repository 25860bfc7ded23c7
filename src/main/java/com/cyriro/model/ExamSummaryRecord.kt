package com.cyriro.model

/**
 * Correct and wrong answers within one knowledge area.
 */
class ExamSummaryRecord(val knowledgeArea: String) {
    var correct = 0
    var wrong = 0
}
