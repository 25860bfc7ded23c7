/*
 * Keeps the current user's answer records in an in-memory list backed by the local "AnswerRecord"
 * pin and the server. loadLocalAnswerRecords fills the list from the pin only when it is empty.
 * The save methods append to both list and pin. syncAnswerRecords replaces the list and pin with
 * the server's records. Load and sync run under lock.
 */
package com.cyriro.exam

import com.cyriro.data.Question
import com.cyriro.support.HtmlFormatter
import com.cyriro.support.ParseSync
import com.lanvivex.synthesize.findAllOrEmpty as findAll
import com.lanvivex.synthesize.findAllSingle
import io.reactivex.Single
import timber.log.Timber

object AnswerRecordRepository : BaseRepository() {

	/**
	 * An empty list counts as not loaded, so when there are no pinned records every load queries
	 * the pin again.
	 */
	private val cachedAnswerRecords: MutableList<AnswerRecord> by lazy { mutableListOf<AnswerRecord>() }
	private val lock = Any()

	fun createAnswerRecord(
		exam: Exam,
		question: Question,
		answers: List<String>,
		attemptedAnswers: Int,
		isCorrect: Boolean,
		seed: Long
	): AnswerRecord {
		// The user and exam type come from the current session, so a signed-in user is required.
		val answerRecord = AnswerRecord.create(currentUser, appId)
		answerRecord.apply {
			setExam(exam)
			setQuestionSerial(question.serial)
			this.selectedAnswers = answers
			// Kotlin's default ", " separator turns ["A", "B"] into "A, B".
			val selectedAnswerText = answers.joinToString()
			setSelectedAnswerText(selectedAnswerText)
			setPlainTextAnswer(HtmlFormatter.instance.stripParagraphTags(selectedAnswerText))
			setAttemptedAnswers(attemptedAnswers)
			this.isCorrectAnswer = isCorrect
			this.seed = seed
		}
		return answerRecord
	}

	fun fetchAnswerRecords() = AnswerRecord.createQuery(currentUser, appId).findAllSingle()

	/**
	 * Deferred so the load runs on subscription. A record with no exam has a null date, so it
	 * matches only an exam whose examDate is also null.
	 */
	fun fetchExamAnswerRecords(exam: Exam): Single<List<AnswerRecord>> = Single.defer {
		Single.just(loadLocalAnswerRecords().blockingGet()
			.filter { it.exam?.examDate == exam.examDate })
	}

	fun saveAnswerRecord(answerRecord: AnswerRecord) {
		// The pinned records are loaded first, so an unloaded cache is not taken for a loaded one.
		loadLocalAnswerRecords().blockingGet()
		cachedAnswerRecords.add(answerRecord)
		ParseSync.pinItem("AnswerRecord", answerRecord)
	}

	fun saveAnswerRecords(answerRecords: List<AnswerRecord>) {
		loadLocalAnswerRecords().blockingGet()
		cachedAnswerRecords.addAll(answerRecords)
		ParseSync.pinItems("AnswerRecord", answerRecords)
	}

	fun loadLocalAnswerRecords(): Single<List<AnswerRecord>> = Single.defer {
		synchronized(lock) {
			if(cachedAnswerRecords.isEmpty()) {
				val query = AnswerRecord.createQuery(currentUser, appId).apply {
					fromPin("AnswerRecord")
				}
				val answerRecords = query.findAll().toMutableList()
				cachedAnswerRecords.clear()
				cachedAnswerRecords.addAll(answerRecords)
				// This branch returns the fetched list, while the else branch returns the cache
				// list itself.
				Single.just(answerRecords)
			} else Single.just(cachedAnswerRecords)
		}
	}

	/**
	 * On any exception the result is false, and the cache and pin are left as they were before the
	 * failing step.
	 */
	fun syncAnswerRecords(): Single<Boolean> = Single.defer {
		synchronized(lock) {
			Timber.d("start sync answer records")
			try {
				val start = System.currentTimeMillis()
				val answerRecords = fetchAnswerRecords().blockingGet()
				cachedAnswerRecords.clear()
				cachedAnswerRecords.addAll(answerRecords)
				ParseSync.replacePinnedItems("AnswerRecord", answerRecords)
				Timber.tag("PerfMatters")
				Timber.d("Sync answer records - ${System.currentTimeMillis() - start}ms")
				Single.just(true)
			} catch (e: Exception) {
				Timber.e(e)
				Single.just(false)
			}
		}
	}

	/**
	 * After clearing, the next load reads from the pin again.
	 */
	override fun clear() {
		super.clear()
		cachedAnswerRecords.clear()
	}
}
