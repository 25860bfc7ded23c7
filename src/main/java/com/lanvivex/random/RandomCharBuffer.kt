package com.lanvivex.random

/**
 * Keeps a fixed-size char array that fillRandom overwrites in place; chars exposes the same array.
 */
class RandomCharBuffer(size: Int) {

    val buffer: CharArray = CharArray(size)
    var index: Int = 0
    val chars: CharArray
        get() = buffer

    private fun randomChar(): Char {
        // The expression picks a value from 0 to 92 and adds 26, giving character codes 26 to 118.
        return ((Math.random() * 93).toInt() + 26).toChar()
    }

    fun fillRandom() {
        buffer.indices.forEach {
            buffer[it] = randomChar()
        }
    }
}
