/*
 * Keeps one in-memory map of questions by serial and one cached questions-metadata object, backed
 * by the question database and Parse pinned objects. On import, loadAndSaveMetadata calls
 * loadMetadata, which reads and parses the bundled export and hands it to importExport.
 * importExport then rebuilds the map, writes the questions to the database and pins the new
 * metadata, after which the user's content version is updated. Reads go through
 * getCachedQuestions, which refills the map from the database when it is empty. Every public call
 * returns a deferred Single, so its work runs on subscription, and nested calls use blockingGet on
 * the subscribing thread.
 */
package com.cyriro.exam

import android.content.Context
import com.commit451.result.Result
import com.parse.ParseObject
import com.cyriro.R
import com.cyriro.apps.QuestionBank
import com.cyriro.data.DatabaseHolder
import com.cyriro.data.Question
import com.cyriro.extensions.getFirstOptional
import com.cyriro.extensions.toQuestionSet
import com.cyriro.model.MetadataAndQuestions
import com.cyriro.model.PlanQuestionCounts
import com.cyriro.support.AssetCopier
import com.cyriro.support.ContentDecryptor
import com.cyriro.support.GsonFactory
import com.cyriro.support.ImageStorage
import com.cyriro.support.ParseSync
import com.cyriro.update.VersionUpdater
import io.reactivex.Single
import okio.Okio
import timber.log.Timber
import java.util.concurrent.Callable

object QuestionCache : BaseRepository() {
    private val metadataLock = Any()
    private val questionsLock = Any()
    /**
     * Keyed by question serial. Filled lazily from the database by getCachedQuestions, or
     * replaced wholesale by buildSnapshot during an import.
     */
    private val cachedQuestions: MutableMap<String, Question> by lazy { mutableMapOf<String, Question>() }

    private var metadata: QuestionsMetadata? = null

    /**
     * Reads the whole raw export as UTF-8 and decrypts it only when the decrypt_export flag is
     * true. It then parses it into a QuestionBank, imports it without the delete flag, and only
     * after that copies the "images" asset folder into the image directory.
     */
    private fun loadMetadata(context: Context): Single<MetadataAndQuestions> {
        return Single.defer(Callable {
            // Read the serialized QuestionBank object
            val contentStream = context.resources.openRawResource(R.raw.export)
            val gson = GsonFactory.create()
            val source = Okio.buffer(Okio.source(contentStream))
            val content = source.readUtf8()
            source.close()
            val questionBank = gson.fromJson(
                    if (context.resources.getBoolean(R.bool.decrypt_export)) ContentDecryptor.decrypt(content) else content,
                    QuestionBank::class.java)
            val metadataAndQuestions = importExport(questionBank, false).blockingGet()

            // Copy images from assets to local storage
            val destPath = ImageStorage.getImageDirectory(context).path
            AssetCopier.copyAssets(context.assets, "images", destPath)

            Single.just(metadataAndQuestions)
        })
    }

    /**
     *
     * Looks up the metadata cache, and if not present fetches it and saves it to the cache. If
     * present, returns the item in the cache.
     */
    fun fetchMetadata(): Single<QuestionsMetadata> {
        // The metadataLock makes the first call the only one that queries; later calls get the
        // stored object. If the query throws, metadata stays null and the Single fails.
        return Single.defer(Callable {
            synchronized(metadataLock) {
                val current = metadata
                if (current == null) {
                    // synchronized is inline, so return@Callable leaves the lambda from inside the
                    // block and the lock is still released.
                    QuestionsMetadata.createPinnedQuery().getFirst().also { metadata = it }
                    .let { return@Callable Single.just(it) }
                }

                Single.just(current)
            }
        })
    }

    /**
     * Uses the R.raw.export resource in the current project to load the question bank.
     */
    fun loadAndSaveMetadata(context: Context): Single<QuestionsMetadata> {
        // The order matters: the user's currentContentVersion can only be set once the import has
        // produced a version, and the questions are passed on only after that pin.
        return Single.defer(Callable {
            val metadataAndQuestions = loadMetadata(context).blockingGet()

            // Update the user's metadata
            val user = SessionManager.getUserOrFetch().blockingGet()
            val userMetadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
            userMetadata.currentContentVersion = metadataAndQuestions.metadata.version
            ParseSync.pinItem("UserAppMetadata", userMetadata)

            QuestionMetricsCache.saveQuestions(metadataAndQuestions.questions)

            Single.just(metadataAndQuestions.metadata)
        })
    }

    /**
     * Replaces both caches. The map and database are rebuilt in buildMetadata, then the new
     * metadata becomes the cached object and the only item pinned as "QuestionsMetadata".
     */
    fun importExport(export: QuestionBank, deleteExistingQuestions: Boolean): Single<MetadataAndQuestions> {
        return Single.defer(Callable {
            val metadataAndQuestions = buildMetadata(export, deleteExistingQuestions)

            metadata = metadataAndQuestions.metadata
            ParseSync.replacePinnedItems("QuestionsMetadata", listOf(metadataAndQuestions.metadata))

            Single.just(metadataAndQuestions)
        })
    }

    /**
     * An unknown serial gives a null lookup, and the Single then fails instead of emitting.
     */
    fun getQuestion(questionSerial: String): Single<Question> = Single.defer(Callable {
        Single.just(getCachedQuestions().blockingGet()[questionSerial])
    })

    /**
     * Fetches each question from the cache and returns them in a single response.
     * If a question cannot be found, the returned Single fails with a NullPointerException.
     */
    fun getQuestions(serials: List<String>): Single<Collection<Question>> = Single.defer(Callable {
        // Results keep the order of serials, and a repeated serial appears once per occurrence.
        val questionsBySerial = getCachedQuestions().blockingGet()
        val questions = mutableListOf<Question>()
        for (serial in serials) {
            val question = questionsBySerial[serial]!!
            questions.add(question)
        }
        Single.just<Collection<Question>>(questions)
    })

    fun getCachedQuestions(): Single<Map<String, Question>> {
        return Single.defer(Callable {
            synchronized(questionsLock) {
                // An empty map counts as not loaded, so with an empty database every call queries
                // it again.
                if (cachedQuestions.isEmpty()) {
                    val start = System.currentTimeMillis()
                    val questions = DatabaseHolder.database.questionDao.questions
                    cacheQuestions(questions)
                    Timber.tag("PerfMatters")
                    Timber.d("Question from DB - ${System.currentTimeMillis() - start}ms")
                    // A copy is handed out, so a later cacheQuestions or buildSnapshot does not
                    // change a map that a holder is reading.
                    Single.just<Map<String, Question>>(HashMap(cachedQuestions))
                } else {
                    Timber.d("Got ${cachedQuestions.size} questions from cache")
                    Single.just<Map<String, Question>>(HashMap(cachedQuestions))
                }
            }
        })
    }

    fun getQuestionCounts(): Single<PlanQuestionCounts> {
        return Single.defer(Callable {
            // Example: free and classic counts as free, classic but not free as classicOnly, free
            // only as free, and neither as other.
            var free = 0
            var classicOnly = 0
            var other = 0

            for (question in getCachedQuestions().blockingGet().values) {
                when {
                    question.isFree or question.isClassic -> {
                        if (question.isClassic and !question.isFree) classicOnly++
                        else free++
                    }
                    else -> other++
                }
            }

            Single.just(PlanQuestionCounts(free, classicOnly, other))
        })
    }

    /**
     * Callers hold questionsLock. A repeated serial keeps the last question.
     */
    private fun cacheQuestions(questions: Collection<Question>) {
        cachedQuestions.clear()
        for (question in questions) {
            cachedQuestions[question.serial] = question
        }
    }

    /**
     * After this, the next getCachedQuestions reloads from the database and the next fetchMetadata
     * queries again.
     */
    override fun clear() {
        super.clear()
        synchronized(questionsLock) { cachedQuestions.clear() }
        metadata = null
    }

    /**
     * Runs under questionsLock from buildMetadata. Items with archived == 1 or no serial are
     * skipped, and knowledge areas are deduplicated, skipping nulls. Example: three items, one
     * archived and two in area "A", give two questions and areas ["A"], and those two are inserted
     * into the database.
     */
    private fun buildSnapshot(questionList: List<QuestionBank.Question>): Snapshot {
        val knowledgeAreas = hashSetOf<String>()

        cachedQuestions.clear()
        for (question in questionList) {
            val serial = question.serial
            if (question.archived == 1 || serial == null) continue

            cachedQuestions[serial] = question.toQuestionSet()
            question.knowledgeArea?.let { knowledgeAreas.add(it) }
        }

        val questions = ArrayList(cachedQuestions.values)
        DatabaseHolder.database.questionDao.insertQuestions(questions)
        return Snapshot(questions, knowledgeAreas.toList())
    }

    private fun buildMetadata(bank: QuestionBank, deleteExistingQuestions: Boolean): MetadataAndQuestions {
        // bank.items must be non-null. A missing bank version falls back to
        // VersionUpdater.minVersion, and the count is the number of questions kept.
        val snapshot = synchronized(questionsLock) { buildSnapshot(bank.items!!.toList()) }
        val metadata = QuestionsMetadata(bank.version ?: VersionUpdater.minVersion, snapshot.questions.size, ArrayList(snapshot.knowledgeAreas), deleteExistingQuestions)
        return MetadataAndQuestions(metadata, snapshot.questions)
    }

    /**
     * Wraps the outcome in a Result instead of failing, and takes no lock.
     */
    fun getMetadataResult(): Single<Result<QuestionsMetadata>> {
        Timber.d("Getting questions metadata")
        return Single.defer(Callable {
            // A cached value is returned without querying. A fetched result is stored only when
            // it.isSuccess is true.
            metadata?.let {
                Single.just(Result(it))
            } ?: QuestionsMetadata.createPinnedQuery().getFirstOptional().also {
                // Only a success is stored, so a failed lookup is retried on the next call.
                if (it.isSuccess) metadata = it.value
            }.let { Single.just(it) }
        })
    }

    private class Snapshot(val questions: Collection<Question>, val knowledgeAreas: List<String>)

    /**
     * Deletes only the database rows. The in-memory map keeps serving questions until clear runs.
     */
    fun clearQuestions() {
        DatabaseHolder.database.questionDao.deleteAll()
    }

    /**
     * The cached metadata field is left as is, so it must be reset separately through clear.
     */
    fun unpinMetadata() {
        ParseObject.unpinAll("QuestionsMetadata")
    }
}
