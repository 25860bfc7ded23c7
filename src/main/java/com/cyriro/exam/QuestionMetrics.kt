/*
 * Parse object stored in class "TEPQuestionMetrics" that holds one user's progress on one
 * question. Each property reads or writes a Parse field by key, and the nullable dates remove
 * their key when set to null. The answer and experience counters change through Parse increment.
 * The companion builds a query for one user and exam type. Non-null String getters and the user
 * getter fail when the field was never set.
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * The name here must match the class queried in queryForUserAndExam.
 */
@ParseClassName("TEPQuestionMetrics")
class QuestionMetrics : ParseObject() {
    /**
     * Parse getInt yields 0 when the key is unset.
     */
    var experienceCount: Int
        get() = getInt("experienceCount")
        set(value) = put("experienceCount", value)
    /**
     * Reading before user is set fails at the cast, since getParseObject then gives null.
     */
    var user: UserAccount
        get() = getParseObject("user") as UserAccount
        set(value) = put("user", value)
    var questionSerial: String
        get() = getString("questionSerial")!!
        set(value) = put("questionSerial", value)
    /**
     * A null value removes the key instead of storing null, so the field reads back as null.
     */
    var qotdDate: Date?
        get() = getDate("qotdDate")
        set(value) = value.let {
            if (value == null) remove("qotdDate")
            else put("qotdDate", it)
        }
    /**
     * Parse getBoolean yields false for an unset key, as do the other Boolean properties.
     */
    var isAnswered: Boolean
        get() = getBoolean("isAnswered")
        set(value) = put("isAnswered", value)
    var hasAnsweredCorrectly: Boolean
        get() = getBoolean("hasAnsweredCorrectly")
        set(value) = put("hasAnsweredCorrectly", value)
    var isClassic: Boolean
        get() = getBoolean("isClassic")
        set(value) = put("isClassic", value)
    var isFree: Boolean
        get() = getBoolean("isFree")
        set(value) = put("isFree", value)
    var examType: String
        get() = getString("examType")!!
        set(value) = put("examType", value)
    var isFlagged: Boolean
        get() = getBoolean("isFlagged")
        set(value) = put("isFlagged", value)
    var knowledgeArea: String
        get() = getString("knowledgeArea")!!
        set(value) = put("knowledgeArea", value)
    var isQotdAttempted: Boolean
        get() = getBoolean("isQotdAttempted")
        set(value) = put("isQotdAttempted", value)
    var lastSeen: Date?
        get() = getDate("lastSeen")
        set(value) = value.let {
            if (value == null) remove("lastSeen")
            else put("lastSeen", it)
        }
    var hasViewed: Boolean
        get() = getBoolean("hasViewed")
        set(value) = put("hasViewed", value)

    /** Increments the count by 1. */
    fun incrementAnsweredCorrectlyCount() = increment("answeredCorrectlyCount")

    /** Increments the count by 1. */
    fun incrementAnsweredIncorrectlyCount() = increment("answeredIncorrectlyCount")

    /**
     * Adds amount to the stored value, and a negative amount lowers it.
     */
    fun incrementExperienceCount(amount: Int) = increment("experienceCount", amount)

    companion object {
        // Both constraints apply together; the caller runs the query.
        fun queryForUserAndExam(user: UserAccount, examType: String): ParseQuery<QuestionMetrics> {
            val query = ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics")
            query.whereEqualTo("user", user)
            query.whereEqualTo("examType", examType)
            return query
        }
    }
}
