// Stand-in for the AWS SDK's ListObjectsV2Result, as listed by the local-folder AmazonS3Client.
package com.amazonaws.services.s3.model

class ListObjectsV2Result(val objectSummaries: List<S3ObjectSummary>) {
    val keyCount: Int
        get() = objectSummaries.size
}
