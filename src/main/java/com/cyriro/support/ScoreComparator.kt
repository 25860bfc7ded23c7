/*
 * Orders subjects by the value ScoreMath.calculatePercent derives from their attempted and correct
 * question counts. With descending set to true, the comparison is negated so that the higher
 * values sort first.
 */
package com.cyriro.support

import com.cyriro.model.Subject

/**
 * Compares subjects by their score.
 */
class ScoreComparator(private val descending: Boolean) : Comparator<Subject> {
    override fun compare(o1: Subject, o2: Subject): Int {
        val lhsRatio = ScoreMath.calculatePercent(o1.attemptedQuestions, o1.correctQuestions)
        val rhsRatio = ScoreMath.calculatePercent(o2.attemptedQuestions, o2.correctQuestions)

        val comparison = lhsRatio.compareTo(rhsRatio)

        return if (descending) -comparison else comparison
    }
}
