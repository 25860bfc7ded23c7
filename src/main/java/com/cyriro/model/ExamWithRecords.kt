package com.cyriro.model

import com.cyriro.exam.Exam

/**
 * A graded exam and the answers it recorded.
 */
class ExamWithRecords(val exam: Exam, val records: List<AnswerRecord>)
