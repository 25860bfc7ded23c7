/*
 * Records a simulated question-of-the-day answer for a chosen date. It picks a metric that has no
 * QOTD date, loads that metric's question, answers it at random and saves the answer through
 * QuestionOfTheDayRepository. It is used as the Callable behind Completable.defer, so the blocking
 * work runs on subscription. Any exception thrown here becomes the Completable's error.
 */
package com.cyriro.debug

import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetrics
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.QuestionOfTheDayRepository
import com.cyriro.model.MetricQuestion
import io.reactivex.Completable
import java.util.Calendar
import java.util.Random
import java.util.concurrent.Callable

internal class QotdCreator(private val calendar: Calendar) : Callable<Completable> {

    fun createQotd(): Completable {
        val metrics = QuestionMetricsCache.getQuestionMetrics()
                .blockingGet()
                .values

        // Later matches overwrite earlier ones, so the last matching metric in iteration order
        // wins. For example, if A and C of metrics A, B, C have no qotdDate, C is used.
        var metric: QuestionMetrics? = null
        for (m in metrics) {
            if (m.qotdDate == null) {
                metric = m
            }
        }
        // Reached when there are no metrics or every metric already has a QOTD date.
        if (metric == null) {
            throw IllegalStateException("Couldn't find a metric")
        }

        val question = QuestionCache.getQuestion(metric.questionSerial).blockingGet()
        val metricQuestion = MetricQuestion(question, metric)
        // The same coin flip picks the answer and tells whether it was answered correctly
        val answeredCorrectly = Random().nextBoolean()
        val answerToChoose = if (answeredCorrectly) question.answer else question.distractors[0]
        // The chosen date is recorded together with the current time in milliseconds.
        val error = QuestionOfTheDayRepository.recordAnswer(metricQuestion,
                listOf(answerToChoose),
                answeredCorrectly,
                calendar.time,
                System.currentTimeMillis()).blockingGet()
        // A returned error is rethrown so that defer delivers it as the Completable's error.
        if (error != null) {
            throw error as Exception
        }
        return Completable.complete()
    }

    override fun call(): Completable {
        return createQotd()
    }
}
