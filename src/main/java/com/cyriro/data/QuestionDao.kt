/*
 * Room DAO over the questions table. It offers a bulk insert, a delete of every row and a read of
 * every row.
 */
package com.cyriro.data

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface QuestionDao {
    @Insert
    fun insertQuestions(questions: Collection<Question>)

    @Query("DELETE FROM questions")
    fun deleteAll()

    @get:Query("SELECT * from questions")
    val questions: List<Question>
}
