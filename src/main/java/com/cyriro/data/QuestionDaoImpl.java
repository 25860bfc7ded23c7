package com.cyriro.data;

import android.arch.persistence.room.i_2;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes Question rows in the `questions` table. Answers and distractors go through
 * StringListConverter as JSON text.
 */
public class QuestionDaoImpl implements QuestionDao {
  private final android.arch.persistence.room.e_2 database;

  private final StringListConverter converter = new StringListConverter();

  private final android.arch.persistence.room.b_2<Question> insertionAdapter;

  private final i_2 deleteAllStatement;

  public QuestionDaoImpl(android.arch.persistence.room.e_2 database) {
    this.database = database;
    this.insertionAdapter = new android.arch.persistence.room.b_2<Question>(database) {
      @Override
      public String a() {
        // OR REPLACE means inserting a Question whose serial already exists overwrites that row
        // instead of failing. The 16 placeholders are matched by the 1-based indices bound below,
        // in this column order.
        return "INSERT OR REPLACE INTO `questions`(`serial`,`type`,`free`,`classic`,`knowledgeArea`,`subCategory`,`question`,`answer`,`answers`,`explanation`,`passage`,`reference`,`distractors`,`questionImage`,`explanationImage`,`passageImage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void a(android.arch.persistence.a.f_2 stmt, Question value) {
        // Every column uses the same index in its null branch and its value branch. Reordering the
        // INSERT column list means renumbering both.
        if (value.getSerial() == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.getSerial());
        }

        if (value.getType() == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.getType());
        }

        // Booleans are stored as 1 or 0. On read any non-zero value becomes true.
        stmt.a(3, (long) (value.isFree() ? 1 : 0));

        stmt.a(4, (long) (value.isClassic() ? 1 : 0));

        if (value.getKnowledgeArea() == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.getKnowledgeArea());
        }

        if (value.getSubCategory() == null) {
          stmt.a(6);
        } else {
          stmt.a(6, value.getSubCategory());
        }

        if (value.getQuestion() == null) {
          stmt.a(7);
        } else {
          stmt.a(7, value.getQuestion());
        }

        if (value.getAnswer() == null) {
          stmt.a(8);
        } else {
          stmt.a(8, value.getAnswer());
        }

        // The list is stored as its JSON text. The null branch is taken when the converter returns
        // null.
        final String _tmp = converter.toJson(value.getAnswers());
        if (_tmp == null) {
          stmt.a(9);
        } else {
          stmt.a(9, _tmp);
        }

        if (value.getExplanation() == null) {
          stmt.a(10);
        } else {
          stmt.a(10, value.getExplanation());
        }

        if (value.getPassage() == null) {
          stmt.a(11);
        } else {
          stmt.a(11, value.getPassage());
        }

        if (value.getReference() == null) {
          stmt.a(12);
        } else {
          stmt.a(12, value.getReference());
        }

        final String _tmp_1 = converter.toJson(value.getDistractors());
        if (_tmp_1 == null) {
          stmt.a(13);
        } else {
          stmt.a(13, _tmp_1);
        }

        if (value.getQuestionImage() == null) {
          stmt.a(14);
        } else {
          stmt.a(14, value.getQuestionImage());
        }

        if (value.getExplanationImage() == null) {
          stmt.a(15);
        } else {
          stmt.a(15, value.getExplanationImage());
        }

        if (value.getPassageImage() == null) {
          stmt.a(16);
        } else {
          stmt.a(16, value.getPassageImage());
        }
      }
    };
    this.deleteAllStatement = new i_2(database) {
      @Override
      public String a() {
        final String _query = "DELETE FROM questions";
        return _query;
      }
    };
  }

  @Override
  public List<Question> getQuestions() {
    final String _sql = "SELECT * FROM questions";
    final android.arch.persistence.room.h_2 _statement = android.arch.persistence.room.h_2.a(_sql, 0);
    final Cursor _cursor = database.a(_statement);
    try {
      // Columns are looked up by name once, before the loop, so the column order of SELECT * does
      // not matter. A missing column throws IllegalArgumentException.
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
      // An empty table yields an empty list, never null.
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
        // Arguments are positional and must follow the Question constructor's parameter order.
        // Several neighbours are Strings, so a swap still compiles.
        _item = new Question(_tmpSerial,_tmpType,_tmpFree,_tmpClassic,_tmpKnowledgeArea,_tmpSubCategory,_tmpQuestion,_tmpAnswer,_tmpAnswers,_tmpExplanation,_tmpPassage,_tmpReference,_tmpDistractors,_tmpQuestionImage,_tmpExplanationImage,_tmpPassageImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if reading a row throws.
      _cursor.close();
      _statement.b();
    }
  }

  @Override
  public void insertQuestions(Collection<Question> questions) {
    database.f();
    try {
      insertionAdapter.a(questions);
      database.h();
    } finally {
      database.g();
    }
  }

  @Override
  public void deleteAll() {
    // The statement taken here is always handed back at 321, including when the delete throws.
    final android.arch.persistence.a.f_2 _stmt = deleteAllStatement.c();
    database.f();
    try {
      _stmt.a();
      database.h();
    } finally {
      database.g();
      deleteAllStatement.a(_stmt);
    }
  }
}
