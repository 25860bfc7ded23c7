package com.cyriro.extensions

/**
 * Convert string to an int or default
 */
fun String.toIntOrDefault(default: Int): Int {
    // Non-numeric or out-of-Int-range text, e.g. "12a", yields default.
    return this.toIntOrNull() ?: default
}

fun String.isAllLowerCase() : Boolean {
    // An empty string returns true; digits or spaces make it false.
    return this.all { it.isLowerCase() }
}
