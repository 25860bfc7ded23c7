/*
 * Turns a dotted version string into major, minor and patch plus one packed code for ordering. The
 * constructor is private, so parse is the only way to build one. Bad input falls back to 1.0.0.
 */
package com.cyriro.update

class VersionNumber private constructor() {

    var major: Int = 0
    var minor: Int = 0
    var patch: Int = 0
    var code: Long = 0

    companion object {
        // Packs major, minor and patch into one comparable number
        private fun computeCode(v: VersionNumber): Int {
            // For example, 2.3.4 gives 2030400. Codes keep order only while minor and patch each
            // stay below 100.
            return v.major * 1000000 + v.minor * 10000 + v.patch * 100
        }

        fun parse(version: String): VersionNumber {
            val result = VersionNumber()
            try {
                // Fewer than three parts or a non-numeric part throws here and lands in the catch.
                // Parts after the third are ignored.
                result.major = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                result.minor = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
                result.patch = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2].toInt()
                result.code = computeCode(result).toLong()
            } catch (e: Exception) {
                timber.log.Timber.e(e)
                result.major = 1
                result.minor = 0
                result.patch = 0
                result.code = computeCode(result).toLong()
            }
            return result
        }
    }
}
