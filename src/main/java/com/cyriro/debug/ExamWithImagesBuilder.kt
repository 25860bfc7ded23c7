/*
 * Builds an exam limited to the cached questions that carry an image. As the Callable behind
 * Single.defer, it does the blocking cache read and exam creation only on subscription. Any
 * exception thrown here reaches the subscriber as an error.
 */
package com.cyriro.debug

import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.config.ExamConfig
import com.cyriro.model.ExamWithQuestions
import com.cyriro.support.UpgradeRouter
import io.reactivex.Single
import java.util.concurrent.Callable

internal class ExamWithImagesBuilder private constructor() : Callable<Single<ExamWithQuestions>> {

    fun buildExam(): Single<ExamWithQuestions> {
        val cachedQuestions = QuestionCache.getCachedQuestions().blockingGet().values
        val questionsWithImages = cachedQuestions.filter { it.questionImage != null }
        // Thrown rather than returned as Single.error; Single.defer turns it into the error signal
        // either way.
        if (questionsWithImages.isEmpty()) {
            throw Exception("No questions with images found")
        }

        val serials = questionsWithImages.map { it.serial }

        // The config is restricted to the serials of the image questions; the count is still set
        // to 100 regardless of how many there are.
        val config = ExamConfig.create(1, serials)
        config.questionCount = 100
        val exam = ExamRepository.createExam(config, UpgradeRouter.premiumStatus).blockingGet()
        return Single.just(exam)
    }

    override fun call(): Single<ExamWithQuestions> {
        return buildExam()
    }

    companion object {

        /**
         * The shared instance holds no state, so each call reads the question cache anew.
         */
        val instance = ExamWithImagesBuilder()
    }
}
