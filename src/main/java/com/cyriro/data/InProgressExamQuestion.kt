/*
 * Parse object for one question inside a locally stored exam session. It records the question id,
 * its position, a seed, chosen answers, and flagged and submitted state. queryByExamId reads only
 * objects pinned under the "InProgressExamQuestion" label, keeps those whose examId matches, and
 * returns them in ascending order.
 */
package com.cyriro.data

import com.lanvivex.synthesize.getListOrEmpty
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("InProgressExamQuestion")
class InProgressExamQuestion : ParseObject() {
    var questionId: String
        get() = getString("questionId")!!
        set(value) = put("questionId", value)

    var order: Int
        get() = getInt("order")
        set(value) = put("order", value)

    var seed: Long
        get() = getLong("seed")
        set(value) = put("seed", value)

    /**
     * Read with a non-null assertion, so it must be set before it is read. queryByExamId filters
     * on this value.
     */
    var examId: String
        get() = getString("examId")!!
        set(value) = put("examId", value)

    var answers: List<String>
        get() = getListOrEmpty("answers")
        set(value) = put("answers", value)

    var isFlagged: Boolean
        get() = getBoolean("isFlagged")
        set(value) = put("isFlagged", value)

    /**
     * The stored key is "submitted", not the property name. Queries on this state must use
     * "submitted".
     */
    var isSubmitted: Boolean
        get() = getBoolean("submitted")
        set(value) = put("submitted", value)

    companion object {
        // Sorting by order returns the questions in exam sequence no matter in which order they
        // were pinned.
        fun queryByExamId(examId: String): ParseQuery<InProgressExamQuestion> {
            return ParseQuery<InProgressExamQuestion>("InProgressExamQuestion")
                    .fromPin("InProgressExamQuestion")
                    .whereEqualTo("examId", examId)
                    .orderByAscending("order")
        }
    }
}
