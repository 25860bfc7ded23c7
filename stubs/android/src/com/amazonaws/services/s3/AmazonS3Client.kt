// Stand-in for the AWS SDK's AmazonS3Client: serves a local folder instead of Amazon S3. A bucket is the folder <system property "aws.s3.localRoot" (default: the working directory)>/<bucket name>, or the bucket name itself when it is an absolute path; a key is a file path under it.
package com.amazonaws.services.s3

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.S3ObjectSummary
import java.io.File
import java.util.Date

class AmazonS3Client(credentialsProvider: CognitoCachingCredentialsProvider) : AmazonS3 {
    var region: Region? = null
        private set

    override fun setRegion(region: Region) {
        this.region = region
    }

    override fun listObjectsV2(bucketName: String, prefix: String): ListObjectsV2Result =
        listObjectsV2(ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix))

    override fun listObjectsV2(request: ListObjectsV2Request): ListObjectsV2Result {
        val bucketName = request.bucketName!!
        val bucket = bucketFolder(bucketName)
        // The continuation token is the last key of the previous page.
        val keys = bucket.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(bucket).invariantSeparatorsPath to it }
            .filter { (key, _) -> key.startsWith(request.prefix ?: "") && key > (request.continuationToken ?: "") }
            .sortedBy { (key, _) -> key }
            .toList()
        val summaries = keys.take(MAX_KEYS)
            .map { (key, file) -> S3ObjectSummary(bucketName, key, Date(file.lastModified()), file.length()) }
        val truncated = keys.size > MAX_KEYS
        return ListObjectsV2Result(summaries.toMutableList(), truncated, if (truncated) summaries.last().key else null)
    }

    override fun getObject(bucketName: String, key: String, destinationFile: File) {
        val source = File(bucketFolder(bucketName), key)
        if (!source.isFile) {
            throw AmazonS3Exception("The specified key does not exist.", 404, "NoSuchKey")
        }
        source.copyTo(destinationFile, overwrite = true)
    }

    private fun bucketFolder(bucketName: String): File {
        val folder = File(bucketName).takeIf { it.isAbsolute } ?: File(System.getProperty(ROOT_PROPERTY, "."), bucketName)
        if (!folder.isDirectory) {
            throw AmazonS3Exception("The specified bucket does not exist.", 404, "NoSuchBucket")
        }
        return folder
    }

    companion object {
        /** The system property naming the folder that holds the buckets. */
        const val ROOT_PROPERTY = "aws.s3.localRoot"
        private const val MAX_KEYS = 1000
    }
}
