/*
 * Lazily builds one process-wide AppDatabase named "app-database" from App.instance the first time
 * database is read. It registers the version 1 to 2 migration so that databases created at version
 * 1 are altered in place rather than failing to open.
 */
package com.cyriro.data

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Room
import android.arch.persistence.room.migration.Migration
import com.cyriro.App

object DatabaseHolder {
    // Version 2 adds the "classic" flag to stored questions
    private val migration1To2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE questions " + " ADD COLUMN classic INTEGER NOT NULL DEFAULT 0")
        }
    }

    val migration: Migration
        get() = migration1To2

    private val databaseLazy = lazy {
        Room.databaseBuilder(App.instance, AppDatabase::class.java, "app-database")
            .addMigrations(migration)
            .build()
    }
    val database: AppDatabase
        get() = databaseLazy.value
}
