package com.cyriro.sort

import com.cyriro.model.AnswerRecord

/**
 * sortOrder must be 0 to 3; any other value throws on the first comparison of two non-null
 * records.
 */
internal class SortOrderComparator(private val sortOrder: Int) : Comparator<AnswerRecord?> {
    override fun compare(j1: AnswerRecord?, j2: AnswerRecord?): Int {
        if (j1 == null || j2 == null) {
            return 0
        }
        when (sortOrder) {
            // newest date first
            0 -> return j2.metrics.qotdDate!!.compareTo(j1.metrics.qotdDate)
            // oldest date first
            1 -> return j1.metrics.qotdDate!!.compareTo(j2.metrics.qotdDate)
            // correct first
            2 -> if (j1.answer.isCorrectAnswer && !j2.answer.isCorrectAnswer) {
                // These modes order only by the answer's result. Records with the same result compare
                // equal, so a stable sort keeps their earlier order.
                return -1
            } else if (j2.answer.isCorrectAnswer && !j1.answer.isCorrectAnswer) {
                return 1
            } else {
                return 0
            }
            // incorrect first
            3 -> if (j2.answer.isCorrectAnswer && !j1.answer.isCorrectAnswer) {
                return -1
            } else if (j1.answer.isCorrectAnswer && !j2.answer.isCorrectAnswer) {
                return 1
            } else {
                return 0
            }
            else -> throw IllegalStateException("I don't know this sort order")
        }
    }
}
