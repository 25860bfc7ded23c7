/*
 * Returns a random Int in min..max inclusive from one lazily created shared Random; for example,
 * 3..5 yields 3, 4 or 5.
 */
package com.cyriro.support

import java.util.Random

object RandomHelper {
    private val random: Random by lazy { Random() }

    fun nextRandomInt(min: Int, max: Int) = random.nextInt((max - min) + 1) + min

}
