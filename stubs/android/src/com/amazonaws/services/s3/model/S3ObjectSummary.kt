// Stand-in for the AWS SDK's S3ObjectSummary, as listed by the local-folder AmazonS3Client.
package com.amazonaws.services.s3.model

import java.util.Date

class S3ObjectSummary(val bucketName: String, val key: String, private val lastModified: Date, val size: Long) {

    fun getLastModified() = lastModified
}
