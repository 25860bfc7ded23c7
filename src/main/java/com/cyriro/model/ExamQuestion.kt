package com.cyriro.model

import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question

/**
 * A page of a running exam: its stored progress and the question it shows.
 */
class ExamQuestion(val inProgress: InProgressExamQuestion, val question: Question) {
    val serial get() = question.serial
}
