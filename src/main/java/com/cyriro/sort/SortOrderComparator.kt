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
            // flagged first
            2 -> if (j1.metrics.isFlagged && !j2.metrics.isFlagged) {
                // The flag modes order only by flag. Records with the same flag state compare
                // equal, so a stable sort keeps their earlier order.
                return -1
            } else if (j2.metrics.isFlagged && !j1.metrics.isFlagged) {
                return 1
            } else {
                return 0
            }
            // flagged last
            3 -> if (j2.metrics.isFlagged && !j1.metrics.isFlagged) {
                return -1
            } else if (j1.metrics.isFlagged && !j2.metrics.isFlagged) {
                return 1
            } else {
                return 0
            }
            else -> throw IllegalStateException("I don't know this sort order")
        }
    }
}
