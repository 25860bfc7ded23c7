/*
 * Keeps one in-memory map of question metrics keyed by question serial, backed by rows pinned
 * locally under "QuestionMetrics" and by a cloud query for the current user and app id. Reads go
 * through getQuestionMetrics, which loads the pinned rows into the map on first use or whenever
 * the map is empty, then returns a copy. syncMetrics merges cloud rows, pins them, and adds
 * default metrics for cached questions that have none. Writes take one shared lock, and the
 * derived queries (subjects, counts, availability, unlocking) run inside Single.defer and block on
 * other Singles while subscribed.
 */
package com.cyriro.exam

import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.billing.PremiumTier
import com.cyriro.data.Question
import com.cyriro.extensions.getProductTier
import com.cyriro.extensions.getTier
import com.cyriro.model.AccessTier
import com.cyriro.model.AnswerRecord
import com.cyriro.model.KnowledgeAreaStats
import com.cyriro.model.MetricQuestion
import com.cyriro.model.QuestionCounts
import com.cyriro.model.Subject
import com.cyriro.support.ParseSync
import com.cyriro.support.UpgradeRouter
import com.lanvivex.synthesize.findAllOrEmpty as findAll
import com.lanvivex.synthesize.findAllSingle
import io.reactivex.Single
import timber.log.Timber
import java.util.concurrent.Callable

/**
 * Single shared instance, so every member below reads and writes the same map and flag.
 */
object QuestionMetricsCache : BaseRepository() {
    val instance get() = this

    /**
     * Guards the map and cacheLoaded. putMetric and putMetrics also take it, which works while the
     * lock is already held because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * Set after pinned or synced metrics are merged and reset by clear. It is read together with
     * map emptiness, so an empty map still triggers a pinned reload.
     */
    private var cacheLoaded = false
    /**
     * Map from question serial to its metric, created on first access.
     */
    private val cachedQuestionMetricsLazy = lazy {
        mutableMapOf<String, QuestionMetrics>()
    }

    /**
     * Default metric for a question: not viewed, not attempted, zero experience. It copies serial,
     * knowledge area and the free and classic flags from the question, and stamps the current user
     * and app id from the base repository.
     */
    private fun buildMetric(question: Question): QuestionMetrics {
        return QuestionMetrics().apply {
            questionSerial = question.serial
            knowledgeArea = question.knowledgeArea
            user = currentUser
            hasViewed = false
            isQotdAttempted = false
            isFree = question.isFree
            isClassic = question.isClassic
            experienceCount = 0
            examType = appId
        }
    }

    private fun getMetricsMap() = cachedQuestionMetricsLazy.value

    /**
     * A metric with an existing serial replaces the earlier entry.
     */
    private fun putMetric(metric: QuestionMetrics) = synchronized(lock) {
        getMetricsMap()[metric.questionSerial] = metric
    }

    private fun putMetrics(metrics: Collection<QuestionMetrics>) = synchronized(lock) {
        metrics.forEach {
            getMetricsMap()[it.questionSerial] = it
        }
    }

    /**
     * Both branches return a HashMap copy, so callers can iterate after the lock is released while
     * the cache keeps changing.
     */
    object PinnedMetricsCallable : Callable<Single<Map<String, QuestionMetrics>>> {
        override fun call(): Single<Map<String, QuestionMetrics>> {
            synchronized(lock) {
                return if (!cacheLoaded || getMetricsMap().isEmpty()) {
                    val query = ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics").apply {
                        fromPin("QuestionMetrics")
                    }
                    // Runs synchronously while holding the lock.
                    val list = query.findAll()
                    putMetrics(list)
                    cacheLoaded = true
                    Single.just(HashMap(getMetricsMap()))
                } else {
                    Single.just(HashMap(getMetricsMap()))
                }
            }
        }
    }

    /**
     * defer runs the callable at subscription rather than at call time, so each subscriber sees
     * the cache as it is then.
     */
    fun getQuestionMetrics() = Single.defer(PinnedMetricsCallable)

    /**
     * The whole sync holds the lock, so readers wait until cloud rows and generated defaults are
     * both in the map. Any exception is logged and reported as false instead of an error signal.
     */
    object SyncCallable : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            synchronized(lock) {
                try {
                    val syncStart = System.currentTimeMillis()
                    var fetchStart = System.currentTimeMillis()
                    // Blocks the calling thread until the cloud query completes.
                    val cloudMetrics = fetchMetrics().blockingGet()
                    putMetrics(cloudMetrics)
                    // Pinning runs in the background, so true can be returned before the pin
                    // finishes.
                    ParseObject.pinAllInBackground("QuestionMetrics", cloudMetrics)
                    // A Timber tag applies only to the next log call, so only the timing line
                    // below carries it.
                    Timber.tag("PerfMatters")
                    Timber.d("Fetch question metrics - ${System.currentTimeMillis() - fetchStart}ms")
                    Timber.d("Got metrics from sync, generating the rest")
                    val questions = QuestionCache.getCachedQuestions().blockingGet().values
                    questions.forEach {
                        // Only serials without a cloud row get a default, so cloud values win. For
                        // example, 100 cached questions and 60 cloud rows add 40 defaults. These
                        // defaults are not pinned here.
                        if (getMetricsMap()[it.serial] == null) {
                            getMetricsMap()[it.serial] = buildMetric(it)
                        }
                    }
                    cacheLoaded = true
                    Timber.tag("PerfMatters")
                    Timber.d("Sync question metrics - ${System.currentTimeMillis() - syncStart}ms")
                } catch (e: Exception) {
                    Timber.e(e)
                    return Single.just(false)
                }

                return Single.just(true)
            }
        }
    }

    fun syncMetrics() = Single.defer(SyncCallable)

    object SubjectsCallable : Callable<Single<List<Subject>>> {
        override fun call(): Single<List<Subject>> {
            val statsList = mutableSetOf<KnowledgeAreaStats>()
            val subjectsList = mutableListOf<Subject>()

            val questions = QuestionCache.getCachedQuestions().blockingGet().values

            // Only metrics available at the current premium tier count, so subject stats cover
            // accessible questions only.
            val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
                    .filter { isAvailable(it, UpgradeRouter.getPremiumStatus()) }
            val answers = AnswerRecordRepository.loadLocalAnswerRecords().blockingGet().filter {
                it.exam != null
            }

            metrics.forEach { metric ->
                val stat = statsList.find { it.knowledgeArea == metric.knowledgeArea } ?: run {
                    KnowledgeAreaStats(metric.knowledgeArea).also { statsList += it }
                }

                stat.addMetric(metric)
            }

            answers.forEach { answer ->
                val question = questions.find { it.serial == answer.questionSerial }
                val metric = metrics.find { it.questionSerial == answer.questionSerial }
                // An answer counts only if its question, an available metric and that metric's
                // area stats all exist, so answers to locked questions are skipped. Lookups are
                // linear, so cost grows with answers times questions.
                val stats = statsList.find { it.knowledgeArea == metric?.knowledgeArea }

                if (question != null && metric != null && stats != null) {
                    val answerRecord = AnswerRecord(question, answer, metric)

                    // The lookup uses the question's knowledge area, but a new Subject is built
                    // from the metric's area stats, whose counts are copied at creation.
                    val subject = subjectsList.find { it.name == question.knowledgeArea }
                            ?: run {
                                Subject(stats.knowledgeArea, stats.questionCount, stats.unlockedCount, stats.answeredCount)
                                        .also { subjectsList += it }
                            }

                    subject.addAnswerRecord(answerRecord)
                }
            }

            return Single.just(subjectsList)
        }
    }

    fun getSubjects() = Single.defer(SubjectsCallable)

    fun fetchMetrics(): Single<List<QuestionMetrics>> {
        // Cloud query scoped to the current user and app id.
        return QuestionMetrics.queryForUserAndExam(currentUser, appId).findAllSingle()
    }

    fun unlockFreeQuestions(qty: Int): Single<Boolean> {
        return Single.defer(UnlockCallable(qty))
    }

    /**
     * Frees the first `count` locked metrics in the map's iteration order. A count of 0 or less
     * changes nothing but still returns true. With count 5 and 3 locked metrics, all 3 are freed.
     */
    class UnlockCallable(private val count: Int) : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            val result = getQuestionMetrics().blockingGet().values.asSequence().groupBy {
                it.isFree
            }

            val unlockedList = result[true] ?: emptyList()
            val toUnlock = result[false]?.toMutableList() ?: mutableListOf()
            val newUnlocked = mutableListOf<QuestionMetrics>()

            if (count > 0) {
                // Mark up to `count` locked questions as free
                (0 until count).forEach {
                    if (it < toUnlock.size) {
                        toUnlock[it].apply {
                            isFree = true
                        }.also {
                            newUnlocked += it
                        }
                    }
                }

                // The pending-unlock flag is cleared and pinned only when count is positive.
                session.hasPendingUnlock = false
                SessionManager.pinUserAppMetadata(session)

                // Saves the already-free metrics together with the newly freed ones, so the whole
                // free set is pinned again.
                saveMetrics(unlockedList + newUnlocked)
            }

            return Single.just(true)
        }
    }

    object AvailableCountCallable : Callable<Single<Int>> {
        override fun call(): Single<Int> {
            val availableQuestions = mutableListOf<QuestionMetrics>()

            // An empty map yields 0.
            val metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet()

            if (metrics.isNotEmpty()) {

                metrics.forEach { (_, metric) ->
                    if (isAvailable(metric, UpgradeRouter.getPremiumStatus())) {
                        availableQuestions += metric
                    }
                }
            }

            return Single.just(availableQuestions.size)
        }
    }

    fun countUnlockedQuestions(): Single<Int> {
        return Single.defer(AvailableCountCallable)
    }

    fun getQuestionAndMetric(metric: QuestionMetrics) = Single.defer(QuestionWithMetricCallable(metric))

    /**
     * ULTIMATE sees every question, CLASSIC sees free or classic ones, and any other tier sees
     * only free ones. For example, a classic, non-free question counts for CLASSIC but not for a
     * lower tier.
     */
    fun isAvailable(metric: QuestionMetrics, premiumStatus: PremiumTier): Boolean =
            when (premiumStatus) {
                PremiumTier.ULTIMATE -> true
                PremiumTier.CLASSIC -> metric.isFree || metric.isClassic
                else -> metric.isFree
            }

    fun saveMetrics(questionMetrics: List<QuestionMetrics>) {
        // Updates the map before pinning, so in-memory reads see the change at once.
        putMetrics(questionMetrics)
        ParseSync.pinItems("QuestionMetrics", questionMetrics)
    }

    fun saveMetric(questionMetrics: QuestionMetrics) {
        putMetric(questionMetrics)
        ParseSync.pinItem("QuestionMetrics", questionMetrics)
    }

    /**
     * Replaces the whole map with default metrics for the given questions, dropping earlier
     * progress from memory. Metrics are built outside the lock, and the clear and put happen
     * together inside it, so readers never see a half-filled map.
     */
    fun saveQuestions(questions: Collection<Question>) {
        val questionMetrics = questions.map {
            buildMetric(it)
        }
        synchronized(lock) {
            getMetricsMap().clear()
            putMetrics(questionMetrics)
        }
        ParseObject.pinAllInBackground("QuestionMetrics", questionMetrics)
    }

    /**
     * Also resets cacheLoaded, so the next getQuestionMetrics reloads from the pin.
     */
    override fun clear() {
        super.clear()
        synchronized(lock) {
            getMetricsMap().clear()
            cacheLoaded = false
        }
    }

    fun unpinMetrics() {
        // Removes pinned rows only; the in-memory map is left as it is.
        ParseObject.unpinAll("QuestionMetrics")
    }

    /**
     * Returns metrics in the order of questionIds. A serial missing from the map makes `!!` throw,
     * and defer turns that into an error of the Single.
     */
    class MetricsByIdsCallable(private val questionIds: Collection<String>) : Callable<Single<Collection<QuestionMetrics>>> {
        override fun call(): Single<Collection<QuestionMetrics>> {
            val map = getQuestionMetrics().blockingGet()
            val metrics = mutableListOf<QuestionMetrics>()

            questionIds.forEach {
                metrics += map[it]!!
            }
            return Single.just(metrics)
        }
    }

    fun getMetricsByIds(questionIds: Collection<String>) = Single.defer(MetricsByIdsCallable(questionIds))

    class QuestionWithMetricCallable(private val metric: QuestionMetrics) : Callable<Single<MetricQuestion>> {
        override fun call(): Single<MetricQuestion> {
            val question = QuestionCache.getQuestion(metric.questionSerial).blockingGet()
            return Single.just(MetricQuestion(question, metric))
        }
    }

    /**
     * total counts metrics whose area is in the list, and flagged counts the flagged subset. A
     * repeated area in the list does not double-count.
     */
    class KnowledgeAreaCountCallable(private val knowledgeAreas: List<String>) : Callable<Single<QuestionCounts>> {
        override fun call(): Single<QuestionCounts> {
            var flagged = 0
            var total = 0
            getQuestionMetrics().blockingGet().values.forEach {
                if (knowledgeAreas.contains(it.knowledgeArea)) {
                    total++
                    if (it.isFlagged) {
                        flagged++
                    }
                }
            }
            return Single.just(QuestionCounts(flagged, total))
        }
    }

    fun getKnowledgeAreaCount(knowledgeAreas: List<String>) = Single.defer(KnowledgeAreaCountCallable(knowledgeAreas))

    /**
     * True when answered metrics in the selected tiers are at least as many as questions in those
     * tiers. With no tier selected, both counts are 0 and the result is true.
     */
    class AvailabilityCountCallable(
            private val ultimate: Boolean,
            private val classic: Boolean,
            private val free: Boolean) : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            val questions = QuestionCache.getCachedQuestions().blockingGet().values
                    .filter {
                        when (it.getProductTier()) {
                            AccessTier.ULTIMATE -> ultimate
                            AccessTier.CLASSIC -> classic
                            AccessTier.FREE -> free
                        }
                    }
            val answeredMetrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
                    .filter {
                        when (it.getTier()) {
                            AccessTier.ULTIMATE -> ultimate
                            AccessTier.CLASSIC -> classic
                            AccessTier.FREE -> free
                        }
                        && it.isAnswered
                    }
            return Single.just(answeredMetrics.size >= questions.size)
        }
    }

    /**
     * Parameter order here differs from the constructor's, and the arguments are passed by
     * position.
     */
    fun countAvailableQuestions(free: Boolean, classic: Boolean, ultimate: Boolean) =
        Single.defer(AvailabilityCountCallable(ultimate, classic, free))
}
