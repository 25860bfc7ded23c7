/*
 * Checks how StreakHelper counts consecutive question-of-the-day answers and how it marks today's
 * question as done. Answers are built with qotdDate set a given number of days before now.
 */
package com.cyriro.support

import android.Manifest
import com.cyriro.data.Question
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.QuestionMetrics
import com.cyriro.model.AnswerRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StreakHelperTest {

    /**
     * The serial includes the day offset so each record has its own question.
     */
    private fun answeredDaysAgo(days: Int): AnswerRecord {
        val question = Question("q$days", "MC", true, false, "Ethics", null, "Which?", "A", listOf("A", "B"),
                null, null, null, listOf("B"), null, null, null)
        // Same time of day, the given number of calendar days earlier.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }.time
        return AnswerRecord(question, com.cyriro.exam.AnswerRecord(), QuestionMetrics().apply { qotdDate = day })
    }

    @Test
    fun streakCountsDaysInARowUpToAGap() {
        // Today and yesterday count, and the missing day two ends the streak at 2.
        assertEquals(2, StreakHelper.countConsecutiveDays(listOf(0, 1, 3).map { answeredDaysAgo(it) }))
        // Today's question is still open, so the streak runs on from yesterday.
        assertEquals(2, StreakHelper.countConsecutiveDays(listOf(1, 2, 4).map { answeredDaysAgo(it) }))
        // Neither today nor yesterday was answered, so there is no current streak even though days
        // 2 and 3 are consecutive.
        assertEquals(0, StreakHelper.countConsecutiveDays(listOf(2, 3).map { answeredDaysAgo(it) }))
    }

    @Test
    fun answeringTodaysQuestionCompletesTheDay() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric grants no permission by itself, and saving eventually needs this one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val metadata = AppUserMetadata()
        // Fresh metadata starts with today's question not yet completed.
        assertFalse(StreakHelper.isQuestionOfTheDayComplete(metadata))
        // Recording the completion is what makes the same metadata report today as complete.
        StreakHelper.recordQuestionCompleted(metadata, BrandConfigHelper(app))
        assertTrue(StreakHelper.isQuestionOfTheDayComplete(metadata))
    }
}
