package com.cyriro.support

object RunningAverage {
    /**
     * @param count Count used to compute previous average, not including the new value
     * @param average Current average
     * @param value Value to incorporate
     */
    fun updateAverage(count: Double, average: Double, value: Double): Double  {
        // Example: count 3, average 4, value 8 gives (12 + 8) / 4 = 5.
        return (average * count + value) / (count + 1)
    }
}
