package com.cyriro.exam

import com.cyriro.App
import com.cyriro.billing.PremiumTier
import com.cyriro.model.AnswerRecord as QuestionAnswerRecord
import com.cyriro.model.MetricQuestion
import com.cyriro.model.ProgressSummary
import com.cyriro.sort.SortOrderComparator
import com.cyriro.support.DateFormats
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The question of the day: one question a day among those the tier may see, its answers and their
 * history.
 */
object QuestionOfTheDayRepository {

    /**
     * Today's question, else one not yet asked, picked by the day and dated today so that it stays the
     * same all day.
     */
    fun getQuestionOfTheDay(hasPremium: PremiumTier): Single<MetricQuestion> = Single.defer {
        val now = Date()
        val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
        val metric = metrics.firstOrNull { it.qotdDate?.let { date -> DateFormats.isSameDay(date, now) } == true }
                ?: metrics.filter { it.qotdDate == null && QuestionMetricsCache.isAvailable(it, hasPremium) }
                        .sortedBy { it.questionSerial }
                        .let { it[Random(TimeUnit.MILLISECONDS.toDays(now.time)).nextInt(it.size)].apply { qotdDate = now } }
        Single.just(MetricQuestion(QuestionCache.getQuestion(metric.questionSerial).blockingGet(), metric))
    }

    /**
     * Stores the answer and dates the question to the day it was answered; emits any error as the
     * Completable's failure.
     */
    fun recordAnswer(question: MetricQuestion, answers: List<String>, correct: Boolean, date: Date, time: Long): Completable = Completable.fromAction {
        val record = AnswerRecord.create(SessionManager.getCurrentUser()!!, App.instance.cyriRo.appId).apply {
            setQuestionSerial(question.serial)
            selectedAnswers = answers
            setSelectedAnswerText(answers.joinToString())
            isCorrectAnswer = correct
            isQotDAnswer = true
        }
        question.metrics.apply {
            qotdDate = date
            isQotdAttempted = true
        }
        AnswerRecordRepository.saveAnswerRecord(record)
        QuestionMetricsCache.saveMetric(question.metrics)
    }

    /**
     * The answered questions of the day in the chosen sort order, and every attempted one.
     */
    fun getProgressSummary(sortOrderId: Int): Single<ProgressSummary> = Single.defer {
        val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet()
        val questions = QuestionCache.getCachedQuestions().blockingGet()
        val records = AnswerRecordRepository.loadLocalAnswerRecords().blockingGet()
                .filter { it.isQotDAnswer }
                .mapNotNull { record ->
                    val metric = metrics[record.questionSerial]
                    val question = questions[record.questionSerial]
                    if (metric?.qotdDate == null || question == null) null else QuestionAnswerRecord(question, record, metric)
                }
                .sortedWith(SortOrderComparator(sortOrderId))
        Single.just(ProgressSummary(records, metrics.values.filter { it.isQotdAttempted }))
    }
}
