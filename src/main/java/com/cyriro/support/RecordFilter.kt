/*
 * Builds combined answer records by matching raw answer history to questions and per-question
 * metrics in join, then narrows such lists with filter (by outcome, flag or knowledge area) or
 * filterByExam. join must run first, because both filters read the answer and metrics that the
 * combined records carry. Both filters return a new list in input order and leave the input
 * unchanged.
 */
package com.cyriro.support

import com.cyriro.data.Question
import com.cyriro.exam.Exam
import com.cyriro.exam.QuestionMetrics
import com.cyriro.model.AnswerRecord

object RecordFilter {

    enum class FilterType {
        ALL,
        CORRECT,
        INCORRECT,
        FLAGGED
    }

    /**
     * Filters [records] by [filterType] and optionally [knowledgeArea].
     */
    fun filter(records: List<AnswerRecord>,
               filterType: FilterType,
               knowledgeArea: String?): ArrayList<AnswerRecord> {
        val filteredRecords = ArrayList<AnswerRecord>()
        records.forEach {
            // A null knowledgeArea turns the area check off. Otherwise a record passes only when
            // its metrics area equals knowledgeArea exactly.
            if (knowledgeArea == null ||
                    knowledgeArea == it.metrics.knowledgeArea) {
                when (filterType) {
                    FilterType.ALL -> filteredRecords.add(it)
                    FilterType.CORRECT -> if (it.answer.isCorrectAnswer) { filteredRecords.add(it) }
                    FilterType.INCORRECT -> if (!it.answer.isCorrectAnswer) { filteredRecords.add(it) }
                    FilterType.FLAGGED -> if (it.metrics.isFlagged) { filteredRecords.add(it) }
                }
            }
        }
        return filteredRecords
    }

    /**
     * Join answer history into `AnswerRecords`.
     */
    fun join(questions: Collection<Question>,
             answerRecords: Collection<com.cyriro.exam.AnswerRecord>,
             questionMetrics: Collection<QuestionMetrics>): List<AnswerRecord> {
        val records = ArrayList<AnswerRecord>()
        // Each answer is paired with the first question and the first metrics entry that share its
        // serial. An answer missing either one is dropped, so the result can be shorter than
        // answerRecords. Both lookups scan their whole collection for every answer.
        answerRecords.forEach { record ->
            val question = questions.firstOrNull { it.serial == record.questionSerial }
            val metrics = questionMetrics.firstOrNull { it.questionSerial == record.questionSerial }
            if (question != null && metrics != null) {
                records.add(AnswerRecord(question, record, metrics))
            }
        }
        return records
    }

    /**
     * Returns a list of [records] filtered by [exam].
     */
    fun filterByExam(records: List<AnswerRecord>,
                     exam: Exam): List<AnswerRecord> {
        return records.filter {
            it.answer.exam == exam
        }
    }
}
