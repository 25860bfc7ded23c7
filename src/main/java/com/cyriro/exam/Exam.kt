/*
 * Represents one exam a user took as a Parse object: its dates, time period, mode, flags and
 * counts of correct and wrong answers. The nullable setters remove their key on null, so the
 * matching getters return null afterwards. createQuery selects a user's exams for one app by the
 * user and examType fields.
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("TEPExam")
class Exam : ParseObject() {

	val examDate
		get() = getDate("examDate")

	fun setExamQuestionsCorrect(count: Int) {
		put("examQuestionsCorrect", count)
	}

	fun setUser(value: UserAccount) {
		put("user", value)
	}

	/**
	 * Passing null clears the date, so examDate later reads null.
	 */
	fun setExamDate(date: Date?) {
		date?.apply {
			put("examDate", date)
		} ?: remove("examDate")
	}

	fun setExamPeriodSecs(secs: Long?) {
		secs?.apply {
			put("examPeriodSecs", secs)
		} ?: remove("examPeriodSecs")
	}

	fun setExamType(value: String) {
		put("examType", value)
	}

	var isPremium: Boolean
		get() = getBoolean("premium")
		set(value) { put("premium", value) }

	/**
	 * Null when the key is absent, for example after setExamPeriodSecs(null).
	 */
	val examPeriodSecs
		get() = getNumber("examPeriodSecs")?.toLong()

	fun setExamStartDate(value: Date) {
		put("examStartDate", value)
	}

	fun setClassic(value: Boolean) {
		put("classic", value)
	}

	fun setExamQuestionsWrong(count: Int) {
		put("examQuestionsWrong", count)
	}

	/**
	 * A count that was never set reads as 0, as does the wrong count below.
	 */
	fun getExamQuestionsCorrect() = getInt("examQuestionsCorrect")

	fun setExamMode(mode: Int) {
		put("examMode", mode)
	}

	fun getExamQuestionsWrong() = getInt("examQuestionsWrong")

	val examMode: Int
		get() = getInt("examMode")

	companion object {

		fun createQuery(user: UserAccount, appId: String): ParseQuery<Exam> {
			return ParseQuery.getQuery<Exam>("TEPExam").apply {
				whereEqualTo("user", user)
				whereEqualTo("examType", appId)
			}
		}
	}
}
