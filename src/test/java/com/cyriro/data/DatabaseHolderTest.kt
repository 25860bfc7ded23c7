/*
 * Checks the Room question table behind DatabaseHolder's shared database. Rows go in over two
 * batches, and a second row with the same serial replaces the first. deleteAll then empties the
 * table, and every DAO call goes through offMain.
 */
package com.cyriro.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DatabaseHolderTest {

    /**
     * Every field but serial and answer is fixed, so two calls with the same arguments are
     * expected to compare equal in the assertions below.
     */
    private fun question(serial: String, answer: String) = Question(
        serial, "multiple", true, false, "Anatomy", null, "Which bone?", answer, listOf(answer, "Ulna"),
        "Because", null, null, listOf("Ulna"), "q.png", null, null
    )

    // Room refuses queries on the main thread, which is the test's thread under Robolectric.
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun storedQuestionsReadBackAndReplaceBySerial() {
        val dao = DatabaseHolder.database.questionDao
        offMain { dao.deleteAll() }
        offMain { dao.insertQuestions(listOf(question("1", "Femur"), question("2", "Tibia"))) }
        // Inserting serial 2 again with a new answer must overwrite it rather than add a row: the
        // read below expects two rows, with Radius for serial 2.
        offMain { dao.insertQuestions(listOf(question("2", "Radius"))) }

        // Sorted by serial so the check doesn't depend on the order the DAO returns rows in.
        val stored = offMain { dao.questions }.sortedBy { it.serial }
        assertEquals(listOf(question("1", "Femur"), question("2", "Radius")), stored)

        offMain { dao.deleteAll() }
        assertEquals(0, offMain { dao.questions }.size)
    }
}
