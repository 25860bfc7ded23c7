/*
 * Formats an Int with grouping separators, so 1234567 gives "1,234,567" under default-locale
 * symbols.
 */
package com.cyriro.extensions

import java.text.DecimalFormat

private val formatter = DecimalFormat("#,###")

fun Int.format(): String {
    return formatter.format(this)
}
