package com.cyriro.model

import com.cyriro.data.Question

/**
 * One row of the question list: isCorrect is null while the question is unanswered.
 */
class QuestionRecord(val question: Question, val isFlagged: Boolean, val isCorrect: Boolean?)
