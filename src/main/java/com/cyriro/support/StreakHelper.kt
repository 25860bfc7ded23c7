package com.cyriro.support

import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.model.AnswerRecord
import java.util.Date

/**
 * Question-of-the-day completion and streaks. A question's day is its metrics' qotdDate.
 */
object StreakHelper {

    /**
     * Marks today's question as done and counts the answer toward the brand prompt
     * (isEligibleForBrandPrompt), then pins the metadata.
     */
    fun recordQuestionCompleted(metadata: AppUserMetadata, @Suppress("UNUSED_PARAMETER") brandConfigHelper: BrandConfigHelper) {
        metadata.qotdAnswerDate = Date()
        metadata.incrementQuestionsViewed(1)
        SessionManager.pinUserAppMetadata(metadata)
    }

    fun isQuestionOfTheDayComplete(metadata: AppUserMetadata): Boolean {
        val answered = metadata.qotdAnswerDate ?: return false
        return DateFormats.isSameDay(answered, Date())
    }

    /**
     * Days in a row with an answered question, ending today, or yesterday while today's is still
     * open: answers today, yesterday and three days ago give 2.
     */
    fun countConsecutiveDays(records: List<AnswerRecord>): Int {
        val now = Date()
        val daysAgo = records.mapNotNull { it.metrics.qotdDate }.map { DateFormats.daysBetween(now, it) }.toSet()
        var day = if (daysAgo.contains(0L)) 0L else 1L
        var streak = 0
        while (daysAgo.contains(day)) {
            streak++
            day++
        }
        return streak
    }
}
