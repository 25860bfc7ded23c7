package com.cyriro.support

import com.cyriro.data.InProgressExam
import java.util.Locale

object ExamFormatter {

    /**
     * The time spent on the exam: its stored duration plus the seconds since the timer last
     * resumed.
     */
    fun formatTimer(exam: InProgressExam, elapsedSeconds: Long) = formatSeconds(exam.durationSeconds + elapsedSeconds)

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour up: 75 gives "1:15", 3725 gives "1:02:05".
     */
    fun formatSeconds(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
        else String.format(Locale.US, "%d:%02d", minutes, seconds % 60)
    }
}
