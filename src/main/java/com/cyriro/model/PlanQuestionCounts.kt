package com.cyriro.model

/**
 * Questions per plan: free ones, those only classic adds, and those only ultimate adds.
 */
class PlanQuestionCounts(val freeCount: Int, val classicCount: Int, val ultimateCount: Int) {
    val total get() = freeCount + classicCount + ultimateCount
}
