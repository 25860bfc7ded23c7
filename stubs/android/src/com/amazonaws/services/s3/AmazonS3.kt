// Stand-in for the AWS SDK's AmazonS3 interface, as served by the local-folder AmazonS3Client.
package com.amazonaws.services.s3

import com.amazonaws.regions.Region
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import java.io.File

interface AmazonS3 {
    fun setRegion(region: Region)

    /** Up to 1000 keys that start with [prefix], in key order. */
    fun listObjectsV2(bucketName: String, prefix: String): ListObjectsV2Result

    /** The next up to 1000 keys of the request's bucket and prefix, after its continuation token. */
    fun listObjectsV2(request: ListObjectsV2Request): ListObjectsV2Result

    /** Writes the object's content to [destinationFile]. */
    fun getObject(bucketName: String, key: String, destinationFile: File)
}
