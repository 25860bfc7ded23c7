/*
 * Parse-backed record of the question set: version, question count, knowledge-area names and
 * whether it came from a remote source. Dates are read and written through accessors, and a
 * companion query reads only rows pinned locally under "QuestionsMetadata".
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty
import java.util.Date

@ParseClassName("QuestionsMetadata")
class QuestionsMetadata() : ParseObject() {

    /**
     * Stores four fields. The check and sync dates start unset.
     */
    constructor(version: String, numberOfQuestions: Int, knowledgeAreaNames: List<String>, fromRemote: Boolean) : this() {
        put("version", version)
        put("numberOfQuestions", numberOfQuestions)
        put("knowledgeAreas", knowledgeAreaNames)
        put("fromRemote", fromRemote)
    }

    val version: String
        get() = getString("version")!!

    var lastVersionCheckDate: Date?
        get() = getDate("lastVersionCheckDate")
        set(lastVersionCheckDate) {
            // Null removes the key instead of storing a null value.
            if (lastVersionCheckDate == null) {
                remove("lastVersionCheckDate")
            } else {
                put("lastVersionCheckDate", lastVersionCheckDate)
            }
        }

    val knowledgeAreas: List<String>
        get() = getListOrEmpty<String>("knowledgeAreas")

    val numberOfQuestions: Int
        get() = getInt("numberOfQuestions")

    val lastSyncDate: Date?
        get() = getDate("lastSyncDate")

    companion object {
        fun createPinnedQuery(): ParseQuery<QuestionsMetadata> {
            return ParseQuery.getQuery<QuestionsMetadata>("QuestionsMetadata").apply {
                fromPin("QuestionsMetadata")
            }
        }
    }
}
