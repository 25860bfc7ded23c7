package com.cyriro.extensions

import com.cyriro.model.ExamWithQuestions

/**
 * Check if an exam is complete
 * Every question should be submitted and have answers
 */
fun ExamWithQuestions.isComplete(): Boolean =
    this.questions.all { it.isSubmitted && it.answers.isNotEmpty() }

/**
 * Give exam questions completed
 * @return a percentage representing completion (0-100)
 */
fun ExamWithQuestions.getPercentComplete(): Int {
    // An empty exam counts as 100; the result truncates, e.g. 2 of 3 gives 66.
    return if (this.questions.isEmpty()) 100 else
        (((this.getCompletedCount().toDouble() / this.questions.size.toDouble())) * 100).toInt()
}

/**
 * @return index of the first question that has no answers, or zero
 */
fun ExamWithQuestions.getFirstIncompleteIndex(): Int {
    val questions = this.questions
    // First index whose question has no answer; none or an empty list gives 0.
    return questions.indices.firstOrNull {
        questions[it].answers.isEmpty()
    } ?: 0
}

/**
 * @return 0-total amount of questions completed that were submitted and answered
 */
fun ExamWithQuestions.getCompletedCount(): Int {
    return this.questions.count {
        it.isSubmitted && it.answers.isNotEmpty()
    }
}
