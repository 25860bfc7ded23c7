package com.cyriro.extensions

import com.cyriro.support.DateFormats
import java.util.Date

/**
 * See if the date is the same day
 */
fun Date.isSameDay(date: Date) = DateFormats.isSameDay(this, date)
