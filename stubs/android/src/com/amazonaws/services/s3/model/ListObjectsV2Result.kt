// Stand-in for the AWS SDK's ListObjectsV2Result, as listed by the local-folder AmazonS3Client.
package com.amazonaws.services.s3.model

class ListObjectsV2Result(
    val objectSummaries: MutableList<S3ObjectSummary>,
    val isTruncated: Boolean = false,
    /** Set when the listing is truncated: pass it on to get the next page. */
    val nextContinuationToken: String? = null
) {
    val keyCount: Int
        get() = objectSummaries.size
}
