package com.cyriro.support

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Date formats and day arithmetic. Each format is a new instance, since SimpleDateFormat is not
 * thread safe. Times of day are stored as milliseconds since midnight.
 */
object DateFormats {

    /** "Mar 5, 2018" */
    val dateFormat: DateFormat get() = SimpleDateFormat("MMM d, yyyy", Locale.US)

    /** "03/05/2018" */
    val DATE_FORMAT_SIMPLE: DateFormat get() = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    /** "March 5, 2018" */
    fun titleDateFormat(): DateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.US)

    /** The day of the week: "Monday" */
    fun examDateFormat(): DateFormat = SimpleDateFormat("EEEE", Locale.US)

    fun isSameDay(first: Date, second: Date) = daysBetween(first, second) == 0L

    fun isBefore(first: Calendar, second: Calendar) = first.before(second)

    /**
     * Days from [to] until [from], negative when [from] is earlier. With shouldFilterTime the
     * calendar days are counted, so 23:50 to 00:10 the next day is 1; without it only whole 24
     * hour periods count, so the same pair gives 0.
     */
    fun daysBetween(from: Date, to: Date, shouldFilterTime: Boolean = true): Long {
        if (!shouldFilterTime) {
            return TimeUnit.MILLISECONDS.toDays(from.time - to.time)
        }
        // Rounding absorbs the hour a daylight saving change adds to or takes from a day.
        return Math.round((startOfDay(from) - startOfDay(to)) / TimeUnit.DAYS.toMillis(1).toDouble())
    }

    /** Milliseconds since midnight of the given time of day. */
    fun millisOf(hourOfDay: Int, minute: Int): Long = TimeUnit.HOURS.toMillis(hourOfDay.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong())

    /** Today at the time of day that [millisOf] encoded. */
    fun calendarOf(millisOfDay: Long): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, TimeUnit.MILLISECONDS.toHours(millisOfDay).toInt())
        set(Calendar.MINUTE, (TimeUnit.MILLISECONDS.toMinutes(millisOfDay) % 60).toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun startOfDay(date: Date) = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
