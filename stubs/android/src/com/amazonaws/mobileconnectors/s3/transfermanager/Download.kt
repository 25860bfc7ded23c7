// Stand-in for the AWS SDK's transfermanager Download, made by the stand-in TransferManager.
package com.amazonaws.mobileconnectors.s3.transfermanager

interface Download {
    /** Returns once the transfer has ended; throws what made it fail. */
    fun waitForCompletion()
}
