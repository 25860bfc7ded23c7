package com.cyriro.feature.upgrade

/**
 * JvmOverloads lets Java callers leave out the trailing defaulted arguments.
 */
class Perk @JvmOverloads constructor(
    val title: String,
    val description: String? = null,
    val message: String? = null,
    val checked: Boolean = false
)
