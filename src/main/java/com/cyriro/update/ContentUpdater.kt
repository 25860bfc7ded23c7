/*
 * Keeps the app's question content and images in step with versions stored under a cloud folder in
 * an S3 bucket. A factory in the companion object wires the S3 client, transfer manager, Gson,
 * context and bucket name before any method runs. The version manifest is downloaded once and
 * cached under a lock. An export is fetched and decrypted by loadExport, and the install and
 * import methods feed it into QuestionCache and QuestionMetricsCache and then record the version
 * in the user's metadata. Every public operation is deferred, so its blocking downloads run only
 * when subscribed, on the subscriber's thread.
 */
package com.cyriro.update

import android.content.Context
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.google.gson.Gson
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.R
import com.cyriro.apps.QuestionBank
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.scheduling.TransferImagesJob
import com.cyriro.support.BrandPointsCalculator
import com.cyriro.support.ContentDecryptor
import com.cyriro.support.GsonFactory
import com.cyriro.support.ImageStorage
import timber.log.Timber
import io.reactivex.Completable
import io.reactivex.Single
import okio.Okio
import java.io.File
import java.util.Date
import java.util.concurrent.Callable

/**
 * The private constructor leaves every lateinit field unset, so instances must come from create,
 * or any method would fail on first access.
 */
class ContentUpdater private constructor() {

    private lateinit var context: Context
    private lateinit var gson: Gson
    private lateinit var amazonS3: AmazonS3
    private lateinit var transferManager: TransferManager

    /**
     * Holds the manifest from the last download; it is cleared only when fetchManifest is called
     * with refresh_cache set.
     */
    private var manifest : VersionManifest? = null

    /**
     * Prefix for every remote key, e.g. "$cloudFolder/manifest.json" and
     * "$cloudFolder/<version>/images".
     */
    private var cloudFolder : String = ""
    private lateinit var contentBucket : String
    /**
     * Guards manifest, so concurrent subscribers to fetchManifest download it at most once between
     * refreshes.
     */
    private val lock = Any()

    /**
     * Extracts the file name (last path segment) from the key of an S3ObjectSummary
     */
    private fun keyFileName(summary: S3ObjectSummary): String {
        // Trailing empty segments are dropped first, so a key like "a/b/" yields "b" rather than
        // an empty name.
        val keyParts = summary.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        return keyParts[keyParts.size - 1]
    }

    /**
     * Needs a key of at least two segments; for "content/v3/images/flags/de.png" it returns
     * "flags".
     */
    private fun keyFolderName(summary: S3ObjectSummary): String {
        val keyParts = summary.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        return keyParts[keyParts.size - 2]
    }

    /**
     * Later summaries replace earlier ones with the same file name, so two remote keys in
     * different folders but sharing a name collapse to one entry.
     */
    private fun summariesByName(result: ListObjectsV2Result?): HashMap<String, S3ObjectSummary> {
        if (result == null || result.objectSummaries == null || result.objectSummaries.isEmpty()) {
            return HashMap()
        }

        val summariesByFileName = HashMap<String, S3ObjectSummary>()
        for (summary in result.objectSummaries) {
            summariesByFileName[keyFileName(summary)] = summary
        }
        return summariesByFileName
    }

    /**
     * Looks one level deep only: files sitting directly in the base directory and anything nested
     * below a subfolder are left out, and names are keyed without their folder.
     */
    private fun localImagesByName(image_directory: File?): HashMap<String, File> {
        if (image_directory?.listFiles() == null) {
            return HashMap()
        }

        val filesByName = HashMap<String, File>()

        // get all directories in the base image directory
        val folders = image_directory.listFiles().filterNot { it.list() == null }
        // Only entries whose list() is non-null, i.e. directories, reach this loop.
        for (folder in folders) {
            for (file in folder.listFiles()) {
                if (!file.isDirectory) {
                    filesByName[file.name] = file
                }
            }
        }

        return filesByName
    }

    /**
     * Mirrors the remote folder name as a local subdirectory, so "…/flags/de.png" lands in
     * <base>/flags/de.png.
     */
    private fun downloadImage(base_directory: File, namespaced_file_name: String, summary: S3ObjectSummary) {
        val subdirectory = File(base_directory, keyFolderName(summary))
        subdirectory.mkdirs()
        val local_file = File(subdirectory, namespaced_file_name)
        local_file.createNewFile()
        downloadFile(summary.key, local_file)
    }

    /**
     * Blocks the calling thread until the transfer finishes.
     */
    private fun downloadFile(key: String, outputFile: File) {
        transferManager.download(contentBucket, key, outputFile).waitForCompletion()
    }

    /**
     * Downloads to a fixed cache file name, so each call overwrites the export left by the
     * previous one.
     */
    private fun loadExport(version: String): Single<QuestionBank> {
        return Single.defer(
            Callable {
                val start = System.currentTimeMillis()
                val remotePath = "$cloudFolder/$version/export.json"
                val local_file = File(context.cacheDir, "export.json")
                transferManager.download(contentBucket, remotePath, local_file).waitForCompletion()

                val source = Okio.buffer(Okio.source(local_file))
                val json = source.readUtf8()
                source.close()
                // The export is stored encrypted and must be decrypted before Gson can parse it.
                val decrypted = ContentDecryptor.decrypt(json)
                val exported = gson.fromJson(decrypted, QuestionBank::class.java)
                Single.just(exported)
            }
        )
    }

    /**
     * With refresh_cache false a cached manifest is returned without any network call.
     */
    fun fetchManifest(refresh_cache: Boolean = false): Single<VersionManifest> {
        return Single.defer( Callable {
            // The whole check-download-store sequence runs under the lock, so a second caller
            // waits and then finds the freshly cached manifest.
            synchronized(lock) {
                if (refresh_cache) {
                    manifest = null
                }
                val cached = manifest
                if (cached != null) {
                    return@Callable Single.just(cached)
                }
                val remote_path = "$cloudFolder/manifest.json"
                Timber.d("Remote Path: $remote_path")
                val local_file = File(context.cacheDir, "manifest.json")
                transferManager.download(contentBucket, remote_path, local_file).waitForCompletion()

                val source = Okio.buffer(Okio.source(local_file))
                val json = source.readUtf8()
                source.close()
                val loaded = gson.fromJson(json, VersionManifest::class.java)
                manifest = loaded
                Single.just(loaded)
            }
        } )

    }

    /**
     * Only compares timestamps and image names.
     */
    fun downloadImages(version: String): Completable {
        // Syncs the local image directory against the remote images folder: downloads new images,
        // re-downloads those older than the remote copy, and deletes local images no longer listed
        // remotely.
        return Completable.defer(Callable {
            val remote_path = "$cloudFolder/$version/images"
            val image_directory = ImageStorage.getImageDirectory(context)

            // One call returns at most 1000 keys under this prefix; the later pages are added to it.
            val result = amazonS3.listObjectsV2(contentBucket, remote_path)
            // Each further page is fetched with the previous page's continuation token, and its
            // summaries are appended to the first result so summariesByName sees every key.
            var page = result
            while (page.isTruncated) {
                page = amazonS3.listObjectsV2(ListObjectsV2Request().withBucketName(contentBucket)
                        .withPrefix(remote_path).withContinuationToken(page.nextContinuationToken))
                result.objectSummaries.addAll(page.objectSummaries)
            }

            Timber.d("Found " + result.keyCount + " remote images")

            val local_images_by_name = localImagesByName(image_directory)
            val remote_objects_by_name = summariesByName(result)
            // Matching is by bare file name only; the folder an image sits in is ignored on both
            // sides.
            for (object_name in remote_objects_by_name.keys) {
                val local_file = local_images_by_name[object_name]
                val object_summary = remote_objects_by_name[object_name]!!
                if (local_file == null) {
                    Timber.d("New image: $object_name needs a fresh download")
                    /**
                     * We store the image in a subfolder. However, this doesn't matter since we only work
                     * based on object_name as a unique id
                     */
                    downloadImage(image_directory, object_name, object_summary)
                } else {
                    val local_updated_date = Date(local_file.lastModified())
                    val remote_updated_date = object_summary.getLastModified()
                    // A local file is replaced only when its modification time is strictly earlier
                    // than the remote object's; equal or later times keep it.
                    if (local_updated_date.before(remote_updated_date)) {
                        Timber.d("Image has been modified more recently. Downloading $object_name")
                        downloadFile(object_summary.key, local_file)
                    } else {
                        Timber.d("Image $object_name was not modified")
                    }
                }
            }

            // Runs after the downloads, so only names absent from the remote listing are deleted.
            for (object_name in local_images_by_name.keys) {
                if (!remote_objects_by_name.containsKey(object_name)) {
                    Timber.d("Deleting now obsolete image $object_name")
                    local_images_by_name[object_name]!!.delete()
                }
            }

            Completable.complete()
        })
    }

    /**
     * Installs the given content version and unlocks free questions if points have been earned
     */
    fun installVersion(version: String): Completable {
        // Steps run in order and block: a failed export download or parse ends the chain before
        // any local state changes.
        return Completable.defer(Callable {
            val export = loadExport(version).blockingGet()

            val cyriro = App.instance
            // The version checker is reset before the new questions are imported.
            cyriro.cyriRo.versionChecker.reset()

            val questionsMetaData = QuestionCache.importExport(export, true).blockingGet()
            QuestionMetricsCache.saveQuestions(questionsMetaData.questions)

            val brandConfig = cyriro.brandConfig
            val metadata = SessionManager.getUserAppMetadata()!!
            // Points come from the brand config and the user's metadata; only a positive total
            // unlocks free questions, e.g. 0 points skips the unlock entirely.
            val points = BrandPointsCalculator.calculatePoints(brandConfig, metadata)

            if (points > 0) {
                QuestionMetricsCache.unlockFreeQuestions(points).blockingGet()
            }

            // The version is recorded only after the import succeeded, then pinned and image
            // transfer scheduled for it.
            metadata.currentContentVersion = version
            SessionManager.pinUserAppMetadata(metadata)
            TransferImagesJob.schedule(version)
            Completable.complete()
        })
    }

    /**
     * Clears the installed questions and the progress made on them, so another version installs
     * in their place.
     */
    fun reset() {
        // Questions are cleared before their metrics are unpinned and progress cleared.
        QuestionCache.clearQuestions()
        QuestionMetricsCache.unpinMetrics()
        App.instance.cyriRo.clearProgress()
    }

    /**
     * Unlike installVersion, this replaces existing questions and metrics, refreshes question
     * stats, and neither awards points nor schedules images.
     */
    fun importVersion(version: String): Completable {
        return Completable.defer(
            Callable {
                val export = loadExport(version).blockingGet()

                // Clearing happens only after the export has loaded, so a failed download leaves
                // the current questions in place.
                QuestionCache.clearQuestions()
                QuestionMetricsCache.unpinMetrics()

                val questionsMetaData = QuestionCache.importExport(export, true).blockingGet()
                QuestionMetricsCache.saveQuestions(questionsMetaData.questions)

                App.instance.cyriRo.questionStats.refresh()

                val metadata = SessionManager.getUserAppMetadata()!!
                metadata.currentContentVersion = version
                SessionManager.pinUserAppMetadata(metadata)

                Completable.complete()
            }
        )

    }

    /**
     * Replaces the content with the given version; if the export is missing (an S3 404) it instead
     * records the version of the questions already installed.
     */
    fun importVersionWithFallback(version: String): Completable {
        return Completable.defer(
            Callable {
                try {
                    val export = loadExport(version).blockingGet()
                    // Image transfer is scheduled as soon as the export loads, before the old
                    // questions are cleared.
                    TransferImagesJob.schedule(version)

                    /**
                     * Clear any pinned metrics before the questions
                     */
                    ParseObject.unpinAll("QuestionMetrics")

                    // Questions and progress are cleared only after the QuestionMetrics pins are
                    // removed.
                    QuestionCache.clearQuestions()
                    App.instance.cyriRo.clearProgress()

                    val questionsMetaData = QuestionCache.importExport(export, true).blockingGet()
                    QuestionMetricsCache.saveQuestions(questionsMetaData.questions)

                    App.instance.cyriRo.questionStats.refresh()

                    val metadata = SessionManager.getUserAppMetadata()!!
                    metadata.currentContentVersion = version
                    SessionManager.pinUserAppMetadata(metadata)
                } catch (e: Exception) {
                    // Only a 404 from S3 takes the fallback; any other failure, including one
                    // after clearing has started, is rethrown and fails the Completable.
                    if (e is AmazonS3Exception && e.statusCode == 404) {
                        val metadata = SessionManager.getUserAppMetadata()!!
                        // This local value shadows the parameter, so the metadata gets the version
                        // reported by the installed question metadata, not the one requested.
                        val version = QuestionCache.fetchMetadata().blockingGet().version
                        metadata.currentContentVersion = version
                        SessionManager.pinUserAppMetadata(metadata)
                    } else {
                        throw e
                    }
                }

                Completable.complete()
            }
        )
    }

    companion object {
        /**
         * Builds an updater fixed to the US_EAST_1 region, with the bucket name read from string
         * resources and credentials from a Cognito caching provider.
         */
        fun create(context: Context, cloudFolder: String): ContentUpdater {
            val credentialProvider = CognitoCachingCredentialsProvider(
                context,
                "YOUR_AWS_ACCOUNT_ID",
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                "YOUR_UNAUTH_ROLE_ARN",
                "YOUR_UNAUTH_ROLE_ARN",
                Regions.US_EAST_1
            )
            // Every lateinit field is set below before the instance is returned; the transfer
            // manager is built on the same S3 client used for listings.
            val updater = ContentUpdater()
            updater.amazonS3 = AmazonS3Client(credentialProvider)
            updater.amazonS3.setRegion(Region.getRegion(Regions.US_EAST_1))
            updater.transferManager = TransferManager(updater.amazonS3)
            updater.cloudFolder = cloudFolder
            updater.gson = GsonFactory.create()
            updater.context = context
            updater.contentBucket = context.getString(R.string.content_bucket)

            return updater
        }
    }
}
