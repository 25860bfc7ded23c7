package com.cyriro.model

/**
 * toString gives the label, which is what a list dialog shows.
 */
class SortOrder(val id: Int, private val label: String) {
    override fun toString() = label
}
