/*
 * Orders question metrics by lastSeen ascending, putting metrics with no lastSeen first and
 * treating two missing values as equal.
 */
package com.cyriro.sort

import com.cyriro.exam.QuestionMetrics

class DateComparator : Comparator<QuestionMetrics> {
    override fun compare(o1: QuestionMetrics, o2: QuestionMetrics): Int {
        if (o1.lastSeen == null && o2.lastSeen == null) {
            return 0
        } else if (o1.lastSeen == null && o2.lastSeen != null) {
            return -1
        } else if (o2.lastSeen == null && o1.lastSeen != null) {
            return 1
        }

        return o1.lastSeen!!.compareTo(o2.lastSeen)
    }
}
