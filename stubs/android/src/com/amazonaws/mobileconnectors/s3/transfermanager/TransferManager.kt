// Stand-in for the AWS SDK's transfermanager TransferManager: downloads an object to a file through the given AmazonS3 (the local-folder AmazonS3Client).
package com.amazonaws.mobileconnectors.s3.transfermanager

import com.amazonaws.services.s3.AmazonS3
import java.io.File

class TransferManager(private val s3: AmazonS3) {

    fun download(bucket: String, key: String, file: File): Download {
        val failure = try {
            s3.getObject(bucket, key, file)
            null
        } catch (e: Exception) {
            e
        }
        return object : Download {
            override fun waitForCompletion() {
                failure?.let { throw it }
            }
        }
    }
}
