package com.cyriro.support

object StringListUtils {
    /**
     * Appends string to list if it isn't null nor empty.
     */
    fun addIfNotBlank(strings: MutableList<String>, s: String?) {
        // Only null and "" are skipped. Whitespace-only strings are still added.
        if (s.isNullOrEmpty().not())
            strings += s!!
    }
}
