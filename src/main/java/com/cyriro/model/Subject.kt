package com.cyriro.model

import com.cyriro.exam.Exam

/**
 * Progress in one knowledge area: the counts come from its question metrics, the answers from its
 * exams.
 */
class Subject(val name: String, val totalQuestions: Int, val unlockedCount: Int, val attemptedQuestions: Int) {

    private val records = mutableListOf<AnswerRecord>()

    val answers: List<AnswerRecord> get() = records

    /** Distinct questions answered correctly at least once, so it never exceeds attemptedQuestions. */
    val correctQuestions get() = records.filter { it.answer.isCorrectAnswer }.distinctBy { it.serial }.size

    /** The exams these answers were given in, each once. */
    val exams: Collection<Exam> get() = records.mapNotNull { it.answer.exam }.distinctBy { it.objectId ?: it }

    fun addAnswerRecord(record: AnswerRecord) {
        records += record
    }
}
