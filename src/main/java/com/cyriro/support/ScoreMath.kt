package com.cyriro.support

import android.support.annotation.ColorRes
import com.cyriro.R

/**
 * Scores are fractions from 0 to 1; callers multiply by 100 to show a percent.
 */
object ScoreMath {

    /**
     * Arguments are total first, then correct: 7 correct of 10 gives 0.7. A total of 0 gives 0.
     */
    fun calculatePercent(total: Int, correct: Int): Float = if (total > 0) correct.toFloat() / total else 0f

    /**
     * Green from 0.7 up, orange from 0.5 up, red below.
     */
    @ColorRes
    fun percentColor(percent: Float): Int = when {
        percent >= 0.7f -> R.color.booger
        percent >= 0.5f -> R.color.orange
        else -> R.color.lipstick
    }
}
