/*
 * Maps a QuestionBank.Question to a local Question. Integer flags become booleans, and the
 * numbered answer and distractor fields are each passed in order to StringListUtils.addIfNotBlank
 * to build lists. The required fields are unwrapped with !!.
 */
package com.cyriro.extensions

import com.cyriro.apps.QuestionBank
import com.cyriro.data.Question
import com.cyriro.support.StringListUtils

/**
 * Return a local question set object
 */
fun QuestionBank.Question.toQuestionSet(): Question {
    // Only exactly 1 counts as true, so 0, 2 or any other value gives false.
    val classicQuestion = (classic == 1)
    val specialQuestion = (isSpecial == 1)

    // Compile all nullable items
    val answers = ArrayList<String>().apply {
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer2)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer3)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer4)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer5)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.answer6)
    }

    val distractors = ArrayList<String>().apply {
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor1)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor2)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor3)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor4)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor5)
        StringListUtils.addIfNotBlank(this, this@toQuestionSet.distractor6)
    }

    // A null in serial, type, knowledgeArea, question or answer throws NullPointerException here.
    // The image fields use ?., so a missing images object gives null for all three. The answer is
    // passed on its own and also fed into the answers list.
    return Question(
            serial!!,
            type!!,
            specialQuestion,
            classicQuestion,
            knowledgeArea!!,
            subCategory,
            question!!,
            answer!!,
            answers,
            explanation,
            passage,
            reference,
            distractors,
            images?.questionImage,
            images?.explanationImage,
            images?.passageImage)
}
