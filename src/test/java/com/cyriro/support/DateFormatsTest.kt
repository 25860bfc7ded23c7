/*
 * Pins DateFormats.daysBetween. By default it counts calendar days, so 23:50 on 9 March and 00:10
 * on 10 March are one day apart, with the sign following the argument order. With shouldFilterTime
 * = false the 20 minutes count as zero whole days.
 */
package com.cyriro.support

import com.cyriro.extensions.isSameDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Calendar
import java.util.GregorianCalendar

class DateFormatsTest {

    @Test
    fun daysBetweenCountsCalendarDaysAcrossMidnight() {
        val lateEvening = GregorianCalendar(2024, Calendar.MARCH, 9, 23, 50).time
        val afterMidnight = GregorianCalendar(2024, Calendar.MARCH, 10, 0, 10).time
        assertEquals(1L, DateFormats.daysBetween(afterMidnight, lateEvening))
        assertEquals(-1L, DateFormats.daysBetween(lateEvening, afterMidnight))
        assertEquals(0L, DateFormats.daysBetween(afterMidnight, lateEvening, shouldFilterTime = false))
        assertFalse(afterMidnight.isSameDay(lateEvening))
    }
}
