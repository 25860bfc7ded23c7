/*
 * Room database with a single questions table of Question rows at schema version 2; its
 * string-list columns are stored through StringListConverter, and rows are reached through
 * questionDao.
 */
package com.cyriro.data

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters

@Database(entities = [Question::class], version = 2, exportSchema = false)
@TypeConverters(StringListConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val questionDao: QuestionDao
}
