package com.cyriro.state

import com.cyriro.model.QuestionCounts2

/**
 * Wraps QuestionCounts2 so the counts travel as their own state type.
 */
class QuestionCountState(val questionCounts: QuestionCounts2)
