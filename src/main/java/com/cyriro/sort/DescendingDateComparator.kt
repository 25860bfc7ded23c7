package com.cyriro.sort

import com.cyriro.exam.Exam

/**
 * Sorts the newest exam date first. A null exam compares equal to anything.
 */
class DescendingDateComparator : Comparator<Exam?> {

    override fun compare(o1: Exam?, o2: Exam?): Int {
        if (o1 == null || o2 == null) {
            return 0
        }

        // An exam without a date sorts ahead of dated ones; two without a date compare equal.
        if (o1.examDate == null) {
            return if (o2.examDate == null) 0 else -1
        }

        if (o2.examDate == null) {
            return 1
        }

        return o2.examDate!!.compareTo(o1.examDate)
    }

}
