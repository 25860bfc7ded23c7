package com.cyriro.support

import com.cyriro.model.Subject

/**
 * Compares subjects by their score.
 */
class ScoreComparator(private val ascending: Boolean) : Comparator<Subject> {
    override fun compare(o1: Subject, o2: Subject): Int {
        val lhsRatio = ScoreMath.ratio(o1.correctCount(), o1.totalCount())
        val rhsRatio = ScoreMath.ratio(o2.correctCount(), o2.totalCount())

        val comparison = lhsRatio.compareTo(rhsRatio)

        // Ties stay 0 either way, so a stable sort keeps their input order.
        return if (ascending) comparison else -comparison
    }
}
