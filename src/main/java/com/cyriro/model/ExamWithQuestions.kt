/*
 * An in-progress exam together with the stored progress of its questions.
 */
package com.cyriro.model

import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion

class ExamWithQuestions(val exam: InProgressExam, val questions: List<InProgressExamQuestion>)
