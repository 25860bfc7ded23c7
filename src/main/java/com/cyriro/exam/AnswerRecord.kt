/*
 * Stores one user's answer to a single question as a Parse object, with its optional exam, chosen
 * answers, correctness, attempt count and seed. Each property reads or writes its own string key
 * on the object. create fills in the user and exam type. createQuery matches those same two keys,
 * so records made by create with the same arguments are the ones it finds.
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
// imported under another name so ParseObject's own getList doesn't shadow it
import com.lanvivex.synthesize.getListOrEmpty as synthesizedList

@ParseClassName("TEPAnswerRecord")
class AnswerRecord : ParseObject() {

	/**
	 * Throws if the key was never set, so setQuestionSerial must run before this is read.
	 */
	val questionSerial get() = getString("questionSerial")!!

	fun setAttemptedAnswers(attemptedAnswers: Int) {
		put("attemptedAnswers", attemptedAnswers)
	}

	/**
	 * A null exam removes the key instead of storing null, so the exam getter then yields null.
	 */
	fun setExam(exam: Exam?) {
		exam?.let {
			put("exam", exam)
		} ?: remove("exam")
	}

	fun setUser(value: UserAccount) {
		put("user", value)
	}

	fun setQuestionSerial(value: String) {
		put("questionSerial", value)
	}

	var selectedAnswers: List<String>
		get() = synthesizedList("selectedAnswers")
		set(value) { put("selectedAnswers", value) }

	var isQotDAnswer: Boolean
		get() = getBoolean("isQotDAnswer")
		set(value) { put("isQotDAnswer", value) }

	/**
	 * Returns null when the key is absent, which makes an unlinked record distinguishable from a
	 * linked one.
	 */
	val exam
		get() = (if(containsKey("exam")) get("exam") else null) as Exam?

	fun setSelectedAnswerText(value: String) {
		put("selectedAnswerText", value)
	}

	var isCorrectAnswer: Boolean
		get() = getBoolean("isCorrectAnswer")
		set(value) { put("isCorrectAnswer", value) }

	fun setExamType(value: String) {
		put("examType", value)
	}

	var seed: Long
		get() = getLong("seed")
		set(value) { put("seed", value) }

	fun setPlainTextAnswer(value: String) {
		put("plainTextAnswer", value)
	}

	companion object {

		fun create(user: UserAccount, appId: String): AnswerRecord {
			return AnswerRecord().apply {
				setUser(user)
				setExamType(appId)
			}
		}

		/**
		 * Filters on the same user and examType fields that create sets.
		 */
		fun createQuery(user: UserAccount, appId: String): ParseQuery<AnswerRecord> {
			return ParseQuery.getQuery<AnswerRecord>("TEPAnswerRecord")?.apply {
				whereEqualTo("user", user)
				whereEqualTo("examType", appId)
			}!!
		}
	}
}
