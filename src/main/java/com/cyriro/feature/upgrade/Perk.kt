/*
 * Data for one perk row: its message, check mark state and optional dialog text.
 */
package com.cyriro.feature.upgrade

class Perk(
        val message: String,
        val title: String? = null,
        val description: String? = null,
        val checked: Boolean = true)
