/*
 * Helpers that build a question's answer choices, decide whether the passage and explanation
 * panels have content, and grade submitted answers. Grading uses the answers list when it is
 * non-empty and otherwise compares against the single answer string.
 */
package com.cyriro.support

import android.text.TextUtils
import com.cyriro.data.Question
import java.util.Random

object QuestionAnswers {

    fun shuffledAnswers(question: Question, random: Random): List<String> {
        // LinkedHashSet drops duplicates, so a string that appears both as a distractor and as an
        // answer is offered once. The given Random then fixes the order, so a seeded Random always
        // yields the same order.
        val answers = LinkedHashSet<String>()
        answers.addAll(question.distractors)
        answers.add(question.answer)
        answers.addAll(question.answers)

        val shuffled = answers.toMutableList()
        shuffled.shuffle(random)
        return shuffled
    }

    fun hasPassage(question: Question) = hasPassageText(question) || question.passageImage != null

    fun hasPassageText(question: Question) = !TextUtils.isEmpty(question.passage)

    fun hasExplanation(question: Question, brandConfigHelper: BrandConfigHelper)
            = hasExplanationText(question, brandConfigHelper) || question.explanationImage != null

    fun hasExplanationText(question: Question, brandConfigHelper: BrandConfigHelper)
            = explanationText(question, brandConfigHelper).isNullOrEmpty().not()

    /**
     * Get explanation text including reference if applicable
     */
    fun explanationText(question: Question, brandConfigHelper: BrandConfigHelper): String? {
        val showReferences = brandConfigHelper.shouldShowReferences()

        // The reference is appended after a space only when the brand config enables references
        // and the question has one. For example, explanation "X" with reference "Y" gives "X Y".
        return if (!showReferences || question.reference == null)
            question.explanation
        else
            "${question.explanation} ${question.reference}"
    }

    /**
     * The explanation panel also lists the correct answers, so it can be shown without an explanation.
     */
    fun canShowExplanation(question: Question, brandConfigHelper: BrandConfigHelper) =
            hasExplanation(question, brandConfigHelper) || question.answer.isNotEmpty() || question.answers.isNotEmpty()

    fun isCorrectAnswer(question: Question, answer: String) =
            if (question.answers.isEmpty())
                question.answer == answer
            else
                question.answers.contains(answer)

    /**
     * Checks the given answers against a question that can have multiple correct answers.
     */
    fun hasCorrectAnswers(question: Question, answers: List<String>) =
            if (question.answers.isEmpty())
                /**
                 * Only the last submitted answer counts for a single-answer question, and answers
                 * must be non-empty because last() throws on an empty list.
                 */
                question.answer == answers.last()
            else
                question.answers.containsAll(answers) && question.answers.size == answers.size
}
