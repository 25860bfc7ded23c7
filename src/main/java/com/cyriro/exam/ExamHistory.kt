/*
 * Holds a user's running exam statistics for one app as a Parse object. The counters grow through
 * Parse increments instead of being overwritten. The overall percentage is optional and is removed
 * on null. query matches user and appId.
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("TEPExamHistory")
class ExamHistory : ParseObject() {

	fun setUser(value: UserAccount) {
		put("user", value)
	}

	fun setExamOverallPercentage(percentage: Double?) {
		percentage?.apply {
			put("examOverallPercentage", percentage)
		} ?: remove("examOverallPercentage")
	}

	fun setAppId(appId: String) {
		put("appId", appId)
	}

	val correctAnswers
		get() = getInt("correctAnswers")

	/**
	 * Adds to the stored value: incrementing by 3 and then by 2 leaves 5 more than before.
	 */
	fun incrementCorrectAnswers(correctAnswers: Int) {
		increment("correctAnswers", correctAnswers)
	}

	val examsTaken get() = getInt("examsTaken")

	/**
	 * Adds exactly one per call.
	 */
	fun incrementExamsTaken() {
		increment("examsTaken")
	}

	val questionsAnswered
		get() = getInt("questionsAnswered")

	fun incrementQuestionsAnswered(questionsAnswered: Int) {
		increment("questionsAnswered", questionsAnswered)
	}

	val examOverallPercentage
		get() = getNumber("examOverallPercentage")?.toDouble()

	companion object {

		fun query(user: UserAccount, appId: String): ParseQuery<ExamHistory> {
			return ParseQuery.getQuery<ExamHistory>("TEPExamHistory").apply {
				whereEqualTo("user", user)
				whereEqualTo("appId", appId)
			}
		}
	}
}
