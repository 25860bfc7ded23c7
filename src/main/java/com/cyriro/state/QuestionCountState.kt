package com.cyriro.state

import com.cyriro.model.PlanQuestionCounts

/**
 * Wraps PlanQuestionCounts so the counts travel as their own state type.
 */
class QuestionCountState(val questionCounts: PlanQuestionCounts)
