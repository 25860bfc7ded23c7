/*
 * Reads, writes and clears rows of the `questions` table for the database passed in at
 * construction. Writes go through an insertion adapter that binds each Question's sixteen
 * properties in the column order of its INSERT, turning the two string lists into JSON text with
 * the shared converter. getQuestions runs the reverse path: it reads each column by name and
 * rebuilds a Question, with the same converter parsing the JSON columns back into lists.
 * insertQuestions and deleteAll each run inside a database transaction, so a batch either lands
 * whole or not at all.
 */
package com.cyriro.data;

import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuestionDaoImpl implements QuestionDao {
  private final android.arch.persistence.room.RoomDatabase database;

  /**
   * One converter instance serves both directions, so the text written by toJson in bind is what
   * fromJson reads back in getQuestions.
   */
  private final StringListConverter converter = new StringListConverter();

  private final android.arch.persistence.room.EntityInsertionAdapter<Question> insertionAdapter;

  /**
   * Shared so the compiled DELETE statement can be reused between deleteAll calls; each acquire
   * must be paired with a release.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public QuestionDaoImpl(android.arch.persistence.room.RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<Question>(database) {
      @Override
      public String createQuery() {
        // The sixteen placeholders are numbered 1 to 16 in this column order, and bind must use
        // the same numbers. Reordering either side stores values in the wrong columns without any
        // error.
        return "INSERT OR REPLACE INTO `questions`(`serial`,`type`,`free`,`classic`,`knowledgeArea`,`subCategory`,`question`,`answer`,`answers`,`explanation`,`passage`,`reference`,`distractors`,`questionImage`,`explanationImage`,`passageImage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, Question value) {
        // A null serial, type, knowledgeArea, question or answer is bound as NULL, which its NOT
        // NULL column rejects. The insert then throws, and the transaction in insertQuestions is
        // rolled back.
        if (value.getSerial() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerial());
        }

        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }

        // Booleans are stored as integers, true as 1 and false as 0. getQuestions reads any
        // nonzero value back as true.
        stmt.bindLong(3, (long) (value.isFree() ? 1 : 0));

        stmt.bindLong(4, (long) (value.isClassic() ? 1 : 0));

        if (value.getKnowledgeArea() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKnowledgeArea());
        }

        if (value.getSubCategory() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubCategory());
        }

        if (value.getQuestion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getQuestion());
        }

        if (value.getAnswer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAnswer());
        }

        // The answers list is stored as one JSON text value; a null result from the converter is
        // bound as NULL, which the NOT NULL answers column rejects.
        final String _tmp = converter.toJson(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp);
        }

        if (value.getExplanation() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getExplanation());
        }

        if (value.getPassage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPassage());
        }

        if (value.getReference() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getReference());
        }

        // Same JSON handling as for answers, here for the NOT NULL distractors column.
        final String _tmp_1 = converter.toJson(value.getDistractors());
        if (_tmp_1 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_1);
        }

        if (value.getQuestionImage() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getQuestionImage());
        }

        if (value.getExplanationImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExplanationImage());
        }

        if (value.getPassageImage() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPassageImage());
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every row but keeps the table itself.
        final String _query = "DELETE FROM questions";
        return _query;
      }
    };
  }

  @Override
  public List<Question> getQuestions() {
    final String _sql = "SELECT * FROM questions";
    // The query has no placeholders, hence zero bind arguments.
    final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Looking columns up by name means the order of SELECT * does not matter; a renamed or
      // missing column throws here before any row is read.
      final int _cursorIndexOfSerial = _cursor.getColumnIndexOrThrow("serial");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfFree = _cursor.getColumnIndexOrThrow("free");
      final int _cursorIndexOfClassic = _cursor.getColumnIndexOrThrow("classic");
      final int _cursorIndexOfKnowledgeArea = _cursor.getColumnIndexOrThrow("knowledgeArea");
      final int _cursorIndexOfSubCategory = _cursor.getColumnIndexOrThrow("subCategory");
      final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow("question");
      final int _cursorIndexOfAnswer = _cursor.getColumnIndexOrThrow("answer");
      final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
      final int _cursorIndexOfExplanation = _cursor.getColumnIndexOrThrow("explanation");
      final int _cursorIndexOfPassage = _cursor.getColumnIndexOrThrow("passage");
      final int _cursorIndexOfReference = _cursor.getColumnIndexOrThrow("reference");
      final int _cursorIndexOfDistractors = _cursor.getColumnIndexOrThrow("distractors");
      final int _cursorIndexOfQuestionImage = _cursor.getColumnIndexOrThrow("questionImage");
      final int _cursorIndexOfExplanationImage = _cursor.getColumnIndexOrThrow("explanationImage");
      final int _cursorIndexOfPassageImage = _cursor.getColumnIndexOrThrow("passageImage");
      // getCount presizes the list; an empty table yields an empty list, never null.
      final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Question _item;
        final String _tmpSerial = _cursor.getString(_cursorIndexOfSerial);
        final String _tmpType = _cursor.getString(_cursorIndexOfType);
        final boolean _tmpFree;
        _tmpFree = _cursor.getInt(_cursorIndexOfFree) != 0;
        final boolean _tmpClassic;
        _tmpClassic = _cursor.getInt(_cursorIndexOfClassic) != 0;
        final String _tmpKnowledgeArea;
        _tmpKnowledgeArea = _cursor.getString(_cursorIndexOfKnowledgeArea);
        final String _tmpSubCategory;
        _tmpSubCategory = _cursor.getString(_cursorIndexOfSubCategory);
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        final String _tmpAnswer;
        _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        final List<String> _tmpAnswers;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAnswers);
        // The converter turns the stored JSON text back into a list; what a NULL or malformed
        // value yields depends on fromJson.
        _tmpAnswers = converter.fromJson(_tmp);
        final String _tmpExplanation;
        _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
        final String _tmpPassage;
        _tmpPassage = _cursor.getString(_cursorIndexOfPassage);
        final String _tmpReference;
        _tmpReference = _cursor.getString(_cursorIndexOfReference);
        final List<String> _tmpDistractors;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDistractors);
        _tmpDistractors = converter.fromJson(_tmp_1);
        final String _tmpQuestionImage;
        _tmpQuestionImage = _cursor.getString(_cursorIndexOfQuestionImage);
        final String _tmpExplanationImage;
        _tmpExplanationImage = _cursor.getString(_cursorIndexOfExplanationImage);
        final String _tmpPassageImage;
        _tmpPassageImage = _cursor.getString(_cursorIndexOfPassageImage);
        // The argument order must match the Question constructor's parameters. Most of them are
        // Strings, so swapping two would still compile.
        _item = new Question(_tmpSerial,_tmpType,_tmpFree,_tmpClassic,_tmpKnowledgeArea,_tmpSubCategory,_tmpQuestion,_tmpAnswer,_tmpAnswers,_tmpExplanation,_tmpPassage,_tmpReference,_tmpDistractors,_tmpQuestionImage,_tmpExplanationImage,_tmpPassageImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if reading throws, closing the cursor and releasing the query object.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertQuestions(Collection<Question> questions) {
    database.beginTransaction();
    try {
      // Because of OR REPLACE, a question whose serial is already stored replaces that row. If the
      // collection holds two questions with serial S, the later one is what remains.
      insertionAdapter.insert(questions);
      database.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful was reached; an exception from insert skips that
      // call and rolls back every row of the batch.
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in the finally block after it
    // ends, so it is returned even when the delete throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }
}
