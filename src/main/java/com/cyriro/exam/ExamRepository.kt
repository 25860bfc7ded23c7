/*
 * Keeps a user's exams and exam history for the current app, reading from Parse's local pin store
 * and the server and holding in-memory copies guarded by two locks. createExam picks question
 * metrics and builds a pinned in-progress exam. gradeExam later turns that exam into a saved Exam,
 * answer records, updated metrics and an updated history, then unpins the in-progress data. Most
 * public methods return Rx Singles built with defer whose bodies block on other Singles, so they
 * are meant to run on a background scheduler. Sync methods replace the caches from the server;
 * load methods fill them from pins only when they are empty.
 */
package com.cyriro.exam

import com.commit451.result.Result
import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.extensions.getFirstOptional
import com.cyriro.extensions.getFirstOptionalSingle
import com.cyriro.model.AnswerRecord as ExamQuestionRecord
import com.cyriro.model.ExamWithQuestions
import com.cyriro.model.ExamWithRecords
import com.cyriro.sort.DateComparator
import com.cyriro.support.ParseSync
import com.cyriro.support.QuestionAnswers
import com.cyriro.support.RunningAverage
import com.cyriro.support.ScoreMath
import com.lanvivex.synthesize.findAllOrEmpty as findAll
import com.lanvivex.synthesize.findAllSingle
import timber.log.Timber
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable

object ExamRepository : BaseRepository() {
  val instance get() = this
  /**
   * Exams held in memory, guarded by examsLock; an empty list means not loaded, so an account with
   * no pinned exams is looked up again on each load.
   */
  private val cachedExams: MutableList<Exam> by lazy { mutableListOf<Exam>() }
  /**
   * History held in memory after a load, sync or save; null makes loadExamHistory read from the
   * pin store.
   */
  private var cachedHistory: ExamHistory? = null
  private val examsLock = Any()
  private val historyLock = Any()

  private fun addCachedExam(exam: Exam) {
    // The pinned exams are loaded first, so an unloaded cache is not taken for a loaded one.
    loadCachedExams().blockingGet()
    synchronized(examsLock) { cachedExams.add(exam) }
  }

  private fun isQuestionEligible(metric: QuestionMetrics, premiumStatus: PremiumTier, flaggedOnly: Boolean,
                                 knowledgeAreas: List<String>): Boolean {
    // A question passes only if its knowledge area is one of the requested ones and
    // QuestionMetricsCache reports it available for the tier; flaggedOnly further keeps just
    // flagged questions.
    val inKA = knowledgeAreas.contains(metric.knowledgeArea)
    val available = inKA && QuestionMetricsCache.isAvailable(metric, premiumStatus)
    return if (flaggedOnly) {
      available && metric.isFlagged
    } else {
      available
    }
  }

  private fun buildExamQuery(): ParseQuery<Exam> {
    val query = Exam.createQuery(currentUser, appId)
    // Server results come newest first.
    query.orderByDescending("examDate")
    return query
  }

  /**
   * Deferred so the server query runs at subscription, not when this is called.
   */
  private fun fetchRemoteHistory(): Single<Result<ExamHistory>> = Single.defer(Callable { ExamHistory.query(currentUser, appId).getFirstOptionalSingle() })

  private fun createNewHistory(): ExamHistory {
    return ExamHistory().apply {
      setUser(currentUser)
      setAppId(ExamRepository.appId)
    }
  }

  fun fetchExams(): Single<List<Exam>> = buildExamQuery().findAllSingle()

  fun createExam(config: ExamConfig, premiumStatus: PremiumTier): Single<ExamWithQuestions> = Single.defer(Callable {
    val questionMetadata = QuestionCache.fetchMetadata().blockingGet()
    // A null list in the config means every knowledge area from the metadata.
    val knowledgeAreas = config.includedKnowledgeAreas ?: questionMetadata.knowledgeAreas
    val inProgressExam = InProgressExam().apply {
      id = UUID.randomUUID().toString()
      creationDate = Date()
      durationSeconds = 0
      examMode = config.examMode
    }

    val metrics = arrayListOf<QuestionMetrics>()
    val questionSerials: List<String>? = config.questionSerials
    // Explicit serials skip the eligibility filter, so tier, knowledge area and flagged settings
    // do not apply to them.
    if (questionSerials != null) {
      metrics.addAll(QuestionMetricsCache.getMetricsByIds(questionSerials).blockingGet())
    } else {
      val all = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
          .filter { isQuestionEligible(it, premiumStatus, config.flaggedQuestionsOnly, knowledgeAreas) }
      metrics.addAll(all)
    }

    // Throwing inside defer makes the returned Single fail with this error instead of emitting an
    // empty exam.
    if (metrics.isEmpty()) throw NoMetricsException()

    metrics.sortWith(DateComparator())
    // At most questionCount metrics are kept from the sorted list: with 50 eligible and
    // questionCount 20, the first 20 are used; with questionCount 80, all 50 are used.
    val sorted = metrics.take(Math.min(config.questionCount, metrics.size))
    // Shuffling after the cut means the comparator decides which questions are chosen, but not the
    // order they appear in.
    Collections.shuffle(sorted)

    val inProgressExamQuestions = arrayListOf<InProgressExamQuestion>()
    sorted.forEachIndexed { index, questionMetrics ->
      inProgressExamQuestions.add(InProgressExamQuestion().apply {
        questionId = questionMetrics.questionSerial
        examId = inProgressExam.id
        isFlagged = questionMetrics.isFlagged
        order = index
        // Adding the index keeps seeds distinct within one exam even when the whole loop runs
        // within one millisecond.
        seed = System.currentTimeMillis() + index
      })
    }

    // Pins start in the background, and the Single emits without waiting for them to finish.
    inProgressExam.pinInBackground("InProgressExam")
    ParseObject.pinAllInBackground("InProgressExamQuestion", inProgressExamQuestions)

    Single.just(ExamWithQuestions(inProgressExam, inProgressExamQuestions))
  })

  fun gradeExam(inProgressExam: InProgressExam, inProgressExamQuestions: List<InProgressExamQuestion>,
                premiumStatus: PremiumTier
  ): Single<ExamWithRecords> {
    return Single.defer(Callable {
      val startTime = System.currentTimeMillis()
      val examDate = Date()
      val exam = Exam().apply {
        setExamType(ExamRepository.appId)
        setUser(ExamRepository.currentUser)
        setExamDate(examDate)
        setExamStartDate(inProgressExam.creationDate)
        // The period is only recorded for timed exams.
        if (inProgressExam.showTimer) {
          setExamPeriodSecs(inProgressExam.durationSeconds)
        }
        setExamMode(inProgressExam.examMode)
        isPremium = premiumStatus == PremiumTier.ULTIMATE
        setClassic(premiumStatus == PremiumTier.CLASSIC)
      }

      // loadOrCreateHistory creates and saves a new history when none is cached or pinned.
      val history = loadOrCreateHistory().blockingGet()
      val examRecords = arrayListOf<ExamQuestionRecord>()
      val answerRecordList = arrayListOf<AnswerRecord>()
      var correct = 0
      var incorrect = 0

      val serials = inProgressExamQuestions.map { it.questionId }
      val metrics = QuestionMetricsCache.getMetricsByIds(serials).blockingGet()
      val questions = QuestionCache.getQuestions(serials).blockingGet()

      inProgressExamQuestions.forEach {
        // Throws if the question cache returned no question for a serial.
        val question = questions.firstOrNull { candidate -> candidate.serial == it.questionId }!!
        Timber.d("Processing exam question %s", it.questionId)
        // Unanswered questions are skipped entirely: no record, no metric change, and they count
        // toward neither correct nor incorrect, so the score covers answered questions only.
        if (it.answers.isNotEmpty()) {
          val chosenCount = it.answers.size
          val isCorrect = QuestionAnswers.hasCorrectAnswers(question, it.answers)
          if (isCorrect) correct++ else incorrect++

          val record = AnswerRecordRepository.createAnswerRecord(exam, question, it.answers, chosenCount, isCorrect, it.seed)
          answerRecordList.add(record)

          val metric: QuestionMetrics = metrics.firstOrNull { it.questionSerial == question.serial }
              ?: throw RuntimeException("Not able to fetch a metric for this question ${question.serial}")

          // Experience is 2 for a correct answer and 1 for a wrong one, plus 2 more when examMode
          // is 1, so a correct answer in that mode adds 4.
          if (isCorrect) {
            metric.incrementExperienceCount(2)
            metric.incrementAnsweredCorrectlyCount()
          } else {
            metric.incrementExperienceCount(1)
            metric.incrementAnsweredIncorrectlyCount()
          }

          if (inProgressExam.examMode == 1) metric.incrementExperienceCount(2)

          // The history counts a question as answered only the first time it is ever viewed, since
          // hasViewed is set just below.
          if (!metric.hasViewed) {
            history.incrementQuestionsAnswered(1)
            session.incrementQuestionsViewed(1)
          }

          metric.lastSeen = examDate
          metric.hasViewed = true
          metric.isAnswered = true
          if (isCorrect) {
            // Likewise, correct answers are counted once per question over the whole history, not
            // once per exam.
            if (!metric.hasAnsweredCorrectly) {
              history.incrementCorrectAnswers(1)
            }
            metric.hasAnsweredCorrectly = true
          }

          metric.isFlagged = it.isFlagged
          examRecords.add(ExamQuestionRecord(question, record, metric))
        }
      }

      Timber.d("Exam questions complete")
      exam.setExamQuestionsCorrect(correct)
      exam.setExamQuestionsWrong(incorrect)

      // Incremented before reading, so numExamsTaken includes this exam.
      history.incrementExamsTaken()
      val numExamsTaken = history.examsTaken
      var examAvg = history.examOverallPercentage ?: 0.0
      val currentPercent = ScoreMath.calculatePercent(correct + incorrect, correct)

      // When examsTaken is now 1, the average is just this exam's percent; otherwise the previous
      // count, previous average and this percent go to RunningAverage. For example, 7 right and 3
      // wrong call calculatePercent(10, 7).
      history.setExamOverallPercentage(if (numExamsTaken - 1 == 0) {
        currentPercent.toDouble()
      } else {
        RunningAverage.updateAverage((numExamsTaken - 1).toDouble(), examAvg, currentPercent.toDouble())
      })

      Timber.d("Pinning items after grading exam")
      // Every result is handed off for saving before the in-progress exam is unpinned.
      saveExam(exam)
      saveExamHistory(history)
      SessionManager.pinUserAppMetadata(session)
      QuestionMetricsCache.saveMetrics(metrics.toList())
      AnswerRecordRepository.saveAnswerRecords(answerRecordList)

      val examWithRecords = ExamWithRecords(exam, examRecords)

      // Blocks only until the unpin calls are started; they run in the background.
      clearInProgressExam().blockingAwait()

      val perfMatters = System.currentTimeMillis() - startTime
      Timber.d("Grading exam took $perfMatters ms")

      Single.just(examWithRecords)
    })
  }

  fun saveExam(exam: Exam) {
    // The exam goes into the memory cache as well as being saved, so loadCachedExams sees it
    // without a sync.
    addCachedExam(exam)
    ParseSync.save("Exam", exam)
  }

  fun saveExamHistory(examHistory: ExamHistory) {
    // Caching here lets loadExamHistory and the next grading work from the same object.
    cachedHistory = examHistory
    ParseSync.save("ExamHistory", examHistory)
  }

  fun saveInProgressExam(exam: InProgressExam, questions: List<InProgressExamQuestion>) {
    exam.pinInBackground("InProgressExam")
    ParseObject.pinAllInBackground("InProgressExamQuestion", questions)
  }

  fun loadCachedExams(): Single<List<Exam>> = Single.defer(Callable {
    synchronized(examsLock) {
      if (cachedExams.isEmpty()) {
        val query = buildExamQuery()
        query.fromPin("Exam")
        val list = query.findAll().toMutableList()

        if (list.size > 1) {
          // Pinned exams are held oldest first, the reverse of the query order.
          list.sortWith(compareBy { it.examDate })
        }
        cachedExams.clear()
        cachedExams.addAll(list)
        return@Callable Single.just(list)
      } else {
        // A copy is returned, so a later sync does not change a list that a holder is reading.
        return@Callable Single.just(ArrayList(cachedExams))
      }
    }
  })

  fun loadExams() = loadCachedExams()

  fun syncExams(): Single<Boolean> = Single.defer(Callable {
    Timber.d("start sync exams")
    try {
      val startTime = System.currentTimeMillis()
      val cloudExams = fetchExams().blockingGet()
      synchronized(examsLock) {
        // The cache takes the server order, newest first.
        cachedExams.clear()
        cachedExams.addAll(cloudExams)
      }
      ParseSync.replacePinnedItems("Exam", cloudExams)

      Timber.tag("PerfMatters")
      val perfMatters = System.currentTimeMillis() - startTime
      Timber.d("Sync exams - $perfMatters" + "ms")
      return@Callable Single.just(true)
    } catch (e: Exception) {
      Timber.e(e)
      return@Callable Single.just(false)
    }
  })

  override fun clear() {
    super.clear()
    cachedExams.clear()
    cachedHistory = null
  }

  fun syncExamHistory(): Single<Boolean> = Single.defer(Callable {
    try {
      val startTime = System.currentTimeMillis()
      val history = fetchRemoteHistory().blockingGet().value
      // An absent server history leaves the cache and pin untouched and still reports success.
      if (history != null) {
        cachedHistory = history
        history.pinInBackground("ExamHistory")
      }

      Timber.tag("PerfMatters")
      val perfMatters = System.currentTimeMillis() - startTime
      Timber.d("Sync exam history - " + perfMatters + "ms")
      return@Callable Single.just(true)
    } catch (e: Exception) {
      Timber.e(e)
      return@Callable Single.just(false)
    }
  })

  fun loadExamHistory(): Single<Result<ExamHistory>> = Single.defer(Callable {
    synchronized(historyLock) {
      val history = cachedHistory
      if (history == null) {
        val query = ExamHistory.query(currentUser, appId)
        query.fromPin("ExamHistory")
        val result = query.getFirstOptional()
        // A miss is not cached, so the pin store is queried again on the next call.
        if (result.value != null) {
          cachedHistory = result.value
        }
        return@Callable Single.just(result)
      } else {
        return@Callable Single.just(Result(history))
      }
    }
  })

  fun loadOrCreateHistory(): Single<ExamHistory> = Single.defer(Callable {
    val result = loadExamHistory().blockingGet()
    // The new history is saved but not cached here; gradeExam caches it through saveExamHistory.
    if (result.isSuccess) {
      Single.just<ExamHistory>(result.value)
    } else {
      val history = createNewHistory()
      ParseSync.save("ExamHistory", history)
      Single.just<ExamHistory>(history)
    }
  })

  fun loadInProgressExam(): Single<Result<ExamWithQuestions>> = Single.defer(Callable {
    var result = Result<ExamWithQuestions>()
    val examResult = InProgressExam.createQuery().getFirstOptional()
    // With no pinned in-progress exam, the empty Result is returned.
    if (examResult.isSuccess) {
      val exam = examResult.value!!
      val questions = InProgressExamQuestion.queryByExamId(exam.id).find()
      result = Result(ExamWithQuestions(exam, questions))
    }
    Single.just(result)
  })

  fun discardInProgressExam() = clearInProgressExam()

  fun clearInProgressExam(): Completable = Completable.defer(Callable {
    // Unpinning is started in the background, and the Completable completes at once.
    ParseObject.unpinAllInBackground("InProgressExam")
    ParseObject.unpinAllInBackground("InProgressExamQuestion")
    Completable.complete()
  })

  class NoMetricsException : Exception() {
    override val message: String
      get() = "Cannot create exam. No metrics found"
  }
}
