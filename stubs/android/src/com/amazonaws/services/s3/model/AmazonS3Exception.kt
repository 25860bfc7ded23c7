// Stand-in for the AWS SDK's AmazonS3Exception, thrown by the local-folder AmazonS3Client.
package com.amazonaws.services.s3.model

class AmazonS3Exception(message: String, val statusCode: Int, val errorCode: String) :
    RuntimeException("$message (Service: Amazon S3; Status Code: $statusCode; Error Code: $errorCode)")
