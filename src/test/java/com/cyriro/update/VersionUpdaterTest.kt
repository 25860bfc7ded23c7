/*
 * Checks how VersionUpdater merges version entries within a major version and how it fills in the
 * chosen latest version's name and update message.
 */
package com.cyriro.update

import org.junit.Assert.assertEquals
import org.junit.Test

class VersionUpdaterTest {

    private fun version(version: String, name: String?, message: String?) = Version().also {
        it.version = version
        it.name = name
        it.updateMessage = message
    }

    @Test
    fun dedupeFillsAMajorsMessageFromAnEntryWithoutAName() {
        // Both 1.0.x entries collapse into one. The name comes from 1.0.0 and the message from the
        // unnamed 1.0.1.
        val deduped = VersionUpdater.dedupeVersions(listOf(version("1.0.0", "One", null), version("1.0.1", null, "Fixes")))
        assertEquals(listOf("One" to "Fixes"), deduped.map { it.name to it.updateMessage })
    }

    @Test
    fun resolveLatestFillsTheChosenVersionFromItsOwnMajorAndMinorOnly() {
        val chosen = version("1.1.2", null, null)
        // 1.1.2 takes its message from 1.1.0 and its name from 1.1.1. The 2.0.1 entry is ignored
        // because it belongs to another major version.
        val resolved = VersionUpdater.resolveLatest(chosen, listOf(version("2.0.1", "Two", "Other"),
                version("1.1.0", null, "Intro"), version("1.1.1", "One", null), chosen))
        assertEquals("One" to "Intro", resolved.name to resolved.updateMessage)
    }
}
