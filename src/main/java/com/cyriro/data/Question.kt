/*
 * Room row for one question in the questions table, keyed by serial. The List columns answers and
 * distractors are stored as JSON text through StringListConverter. The nullable columns may be
 * missing from a row. classic was added by the version 2 migration, so rows carried over from
 * version 1 read it as false.
 */
package com.cyriro.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * serial is the primary key. Because insertQuestions uses the default insert strategy, a batch
 * containing a serial that is already stored fails.
 */
@Entity(tableName = "questions")
data class Question(
    @PrimaryKey @ColumnInfo(name = "serial") val serial: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "free") val isFree: Boolean,
    @ColumnInfo(name = "classic") val isClassic: Boolean,
    @ColumnInfo(name = "knowledgeArea") val knowledgeArea: String,
    @ColumnInfo(name = "subCategory") val subCategory: String?,
    @ColumnInfo(name = "question") val question: String,
    @ColumnInfo(name = "answer") val answer: String,
    @ColumnInfo(name = "answers") val answers: List<String>,
    @ColumnInfo(name = "explanation") val explanation: String?,
    @ColumnInfo(name = "passage") val passage: String?,
    @ColumnInfo(name = "reference") val reference: String?,
    @ColumnInfo(name = "distractors") val distractors: List<String>,
    @ColumnInfo(name = "questionImage") val questionImage: String?,
    @ColumnInfo(name = "explanationImage") val explanationImage: String?,
    @ColumnInfo(name = "passageImage") val passageImage: String?
) {
    companion object
}
