/*
 * Orders Version objects ascending by the code from VersionNumber.parse of each version string; a
 * null Version on either side compares equal.
 */
package com.cyriro.sort

import com.cyriro.update.Version
import com.cyriro.update.VersionNumber

class VersionComparator : Comparator<Version?> {

    override fun compare(v1: Version?, v2: Version?): Int {
        if (v1 == null || v2 == null) {
            return 0
        }
        val version1 = VersionNumber.parse(v1.version!!)
        val version2 = VersionNumber.parse(v2.version!!)
        val code1 = version1.code
        val code2 = version2.code
        if (code1 < code2) {
            return -1
        }
        if (code1 == code2) {
            return 0
        }
        return 1
    }
}
