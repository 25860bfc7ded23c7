/*
 * Describes the three study-time choices and picks a random reminder time within each choice's
 * hour range.
 */
package com.cyriro.feature.onboarding

import com.cyriro.support.DateFormats
import com.cyriro.support.RandomHelper

class TimeOfDay(val display: String, val id: String) {

    /**
     * The minute and the hour are drawn fresh on every call, so repeated calls for the same
     * TimeOfDay can return different times.
     */
    fun randomMillisOfDay(): Long {
        val minuteOfHour = RandomHelper.nextRandomInt(0, 59)
        // Any id other than "morning" or "afternoon" falls to the evening range, not only
        // "evening".
        val hourOfDay = when (id) {
            "morning" -> RandomHelper.nextRandomInt(9, 10) // 9:00 am -> 10:59 am
            "afternoon" -> RandomHelper.nextRandomInt(11, 16) // 11:00 am -> 4:59 pm
            else -> RandomHelper.nextRandomInt(17, 20) // 5:00 pm -> 8:59 pm
        }
        return DateFormats.millisOf(hourOfDay, minuteOfHour)
    }

    companion object {

        val morning = TimeOfDay("Morning", "morning")
        val afternoon = TimeOfDay("Afternoon", "afternoon")
        val evening = TimeOfDay("Evening", "evening")

        val all = listOf(morning, afternoon, evening)
    }
}
