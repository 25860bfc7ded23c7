/*
 * Holds a count of flagged questions and a total count.
 */
package com.cyriro.model

class QuestionCounts(val flaggedCount: Int, val totalCount: Int)
