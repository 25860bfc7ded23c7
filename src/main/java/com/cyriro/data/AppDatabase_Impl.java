/*
 * Sets up and manages the SQLite database that holds a single `questions` table. createOpenHelper
 * builds a RoomOpenHelper whose anonymous delegate creates, drops, opens and validates that table,
 * then passes it as the callback to the helper made by the configured factory. On open, the
 * delegate stores the live connection in mDatabase and starts invalidation tracking before user
 * callbacks run, and the tracker from createInvalidationTracker watches the same table.
 * clearAllTables and getQuestionDao both work through that open helper, and the DAO is built once
 * on first request and then shared by all callers.
 */
package com.cyriro.data;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so a thread that sees this field non-null in getQuestionDao's unlocked check also
   * sees the fully built QuestionDaoImpl.
   */
  private volatile QuestionDao _questionDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // RoomOpenHelper routes the SQLite create, open and upgrade events to the methods of this
    // delegate.
    final android.arch.persistence.room.RoomOpenHelper _openCallback = new android.arch.persistence.room.RoomOpenHelper(configuration, new android.arch.persistence.room.RoomOpenHelper.Delegate(2) {
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Only `questions` is dropped and room_master_table stays; IF EXISTS keeps the call from
        // failing when the table is absent.
        _db.execSQL("DROP TABLE IF EXISTS `questions`");
      }

      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Column names, types, NOT NULL flags and the key must stay in step with the expected
        // schema built in validateMigration() and with the INSERT column list in QuestionDaoImpl.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`serial` TEXT NOT NULL, `type` TEXT NOT NULL, `free` INTEGER NOT NULL, `classic` INTEGER NOT NULL, `knowledgeArea` TEXT NOT NULL, `subCategory` TEXT, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `answers` TEXT NOT NULL, `explanation` TEXT, `passage` TEXT, `reference` TEXT, `distractors` TEXT NOT NULL, `questionImage` TEXT, `explanationImage` TEXT, `passageImage` TEXT, PRIMARY KEY(`serial`))");
        // IF NOT EXISTS lets this run against a file that already has the table without raising an
        // error.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps a single row, so running this twice overwrites
        // the stored value instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a353ae546a2088283578dde96e5b3197\")");
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The field is assigned before internalInitInvalidationTracker(_db) and before the callbacks run, so both already see
        // this connection.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // mCallbacks may be null, in which case no callbacks run.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((android.arch.persistence.room.RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each registered callback receives onCreate in list order; when mCallbacks is null,
        // nothing runs.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((android.arch.persistence.room.RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      // Checks that the existing table matches the expected `questions` schema.
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // In each Column, the boolean is the NOT NULL flag and the last number is the position in
        // the primary key. So serial, with 1, is the only key column, and each 0 marks a non-key
        // column. The capacity of 16 matches the sixteen columns put here.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsQuestions = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(16);
        _columnsQuestions.put("serial", new android.arch.persistence.room.util.TableInfo.Column("serial", "TEXT", true, 1));
        _columnsQuestions.put("type", new android.arch.persistence.room.util.TableInfo.Column("type", "TEXT", true, 0));
        _columnsQuestions.put("free", new android.arch.persistence.room.util.TableInfo.Column("free", "INTEGER", true, 0));
        _columnsQuestions.put("classic", new android.arch.persistence.room.util.TableInfo.Column("classic", "INTEGER", true, 0));
        _columnsQuestions.put("knowledgeArea", new android.arch.persistence.room.util.TableInfo.Column("knowledgeArea", "TEXT", true, 0));
        _columnsQuestions.put("subCategory", new android.arch.persistence.room.util.TableInfo.Column("subCategory", "TEXT", false, 0));
        _columnsQuestions.put("question", new android.arch.persistence.room.util.TableInfo.Column("question", "TEXT", true, 0));
        _columnsQuestions.put("answer", new android.arch.persistence.room.util.TableInfo.Column("answer", "TEXT", true, 0));
        _columnsQuestions.put("answers", new android.arch.persistence.room.util.TableInfo.Column("answers", "TEXT", true, 0));
        _columnsQuestions.put("explanation", new android.arch.persistence.room.util.TableInfo.Column("explanation", "TEXT", false, 0));
        _columnsQuestions.put("passage", new android.arch.persistence.room.util.TableInfo.Column("passage", "TEXT", false, 0));
        _columnsQuestions.put("reference", new android.arch.persistence.room.util.TableInfo.Column("reference", "TEXT", false, 0));
        _columnsQuestions.put("distractors", new android.arch.persistence.room.util.TableInfo.Column("distractors", "TEXT", true, 0));
        _columnsQuestions.put("questionImage", new android.arch.persistence.room.util.TableInfo.Column("questionImage", "TEXT", false, 0));
        _columnsQuestions.put("explanationImage", new android.arch.persistence.room.util.TableInfo.Column("explanationImage", "TEXT", false, 0));
        _columnsQuestions.put("passageImage", new android.arch.persistence.room.util.TableInfo.Column("passageImage", "TEXT", false, 0));
        // Empty sets mean the stored table must have no foreign keys and no indices, or the
        // equality check below fails.
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysQuestions = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesQuestions = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoQuestions = new android.arch.persistence.room.util.TableInfo("questions", _columnsQuestions, _foreignKeysQuestions, _indicesQuestions);
        // Reads the table as it now exists in the opened file, so it can be compared with the
        // expected description.
        final android.arch.persistence.room.util.TableInfo _existingQuestions = android.arch.persistence.room.util.TableInfo.read(_db, "questions");
        // Any mismatch, such as subCategory created NOT NULL or a missing passageImage column,
        // makes opening fail with both descriptions in the message rather than running against a
        // wrong schema.
        if (! _infoQuestions.equals(_existingQuestions)) {
          throw new IllegalStateException("Migration didn't properly handle questions(com.cyriro.data.Question).\n"
                  + " Expected:\n" + _infoQuestions + "\n"
                  + " Found:\n" + _existingQuestions);
        }
      }
    }, "a353ae546a2088283578dde96e5b3197", "8b6c4d44422fd8733160f73b37d8109e");
    // Installing the RoomOpenHelper as the SQLite callback sends all lifecycle events to the
    // delegate above; the file name comes from the Room configuration.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory carried in the configuration chooses the concrete helper implementation; this
    // method only builds it and returns it.
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, because the delete below runs synchronously.
    super.assertNotMainThread();
    // Asking for the writable database opens the file through the helper if it is not open yet.
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Rows are deleted but the table and its schema remain. If setTransactionSuccessful is not
      // reached, endTransaction rolls the delete back.
      _db.execSQL("DELETE FROM `questions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // The table names given here must match created tables; writes to `questions` are then
    // reported to observers of this tracker.
    return new android.arch.persistence.room.InvalidationTracker(this, "questions");
  }

  @Override
  public QuestionDao getQuestionDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // inside the lock stops two threads from each building a DAO.
    if (_questionDao != null) {
      return _questionDao;
    } else {
      synchronized(this) {
        if(_questionDao == null) {
          _questionDao = new QuestionDaoImpl(this);
        }
        return _questionDao;
      }
    }
  }
}
