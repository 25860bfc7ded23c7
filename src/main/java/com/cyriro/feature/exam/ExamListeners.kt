package com.cyriro.feature.exam

import com.cyriro.exam.Exam

/**
 * Gets the adapter's own set of selected answers after each tap.
 */
typealias AnswerSelectedListener = (MutableSet<String>) -> Unit

/**
 * Gets the position of the tapped question row.
 */
typealias QuestionClicked = (Int) -> Unit

/**
 * Gets the tapped exam.
 */
typealias RecordExamClickListener = (Exam) -> Unit
