// Stand-in for the AWS SDK's ListObjectsV2Request, as listed by the local-folder AmazonS3Client.
package com.amazonaws.services.s3.model

class ListObjectsV2Request {
    var bucketName: String? = null
    var prefix: String? = null
    var continuationToken: String? = null

    fun withBucketName(bucketName: String) = apply { this.bucketName = bucketName }

    fun withPrefix(prefix: String) = apply { this.prefix = prefix }

    fun withContinuationToken(continuationToken: String?) = apply { this.continuationToken = continuationToken }
}
