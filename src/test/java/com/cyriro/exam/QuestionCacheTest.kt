/*
 * Checks that loading the bundled export fills Room with its questions and counts them by tier. It
 * also checks that exactly one pinned QuestionsMetadata equals the one returned, and that the
 * user's content version comes from it. Questions are cleared from the database and the cache
 * first, with no current user.
 */
package com.cyriro.exam

import com.cyriro.ParseStandIn.grantNetwork
import com.cyriro.data.DatabaseHolder
import com.parse.ParseUser
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuestionCacheTest {

    // Room refuses the main thread, which is the test's thread under Robolectric.
    private fun <T> offMain(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun bundledExportIsImportedIntoRoomAndItsMetadataPinned() {
        grantNetwork()
        ParseUser.logOut()
        SessionManager.setCurrentUser(null)
        offMain { QuestionCache.clearQuestions() }
        QuestionCache.clear()

        // The load writes to Room, so it runs through offMain.
        val metadata = offMain { QuestionCache.loadAndSaveMetadata(RuntimeEnvironment.getApplication()).blockingGet() }

        // 31 items in res/raw/export.json, one of them archived.
        val stored = offMain { DatabaseHolder.database.questionDao.questions }
        assertEquals(30, stored.size)
        // 10 free, 9 classic and 11 ultimate make up the 30 stored questions.
        assertEquals(listOf(10, 9, 11), QuestionCache.getQuestionCounts().blockingGet().run { listOf(freeCount, classicCount, ultimateCount) })
        // single() fails unless exactly one metadata object is pinned.
        val pinned = QuestionsMetadata.createPinnedQuery().find().single()
        assertEquals(metadata, pinned)
        assertEquals("1.0.0", pinned.version)
        assertEquals(30, pinned.numberOfQuestions)
        assertEquals(setOf("Anatomy", "Physiology", "Pharmacology", "Nutrition", "Microbiology"), pinned.knowledgeAreas.toSet())
        assertEquals("1.0.0", SessionManager.userAppMetadata!!.currentContentVersion)
    }
}
