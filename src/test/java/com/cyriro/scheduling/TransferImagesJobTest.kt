/*
 * Tests TransferImagesJob, which mirrors a content version's figures folder from an S3 store into
 * the app's files directory. The store is a local directory named by the aws.s3.localRoot system
 * property. Each test seeds local files, schedules and runs the job through transferImages(), then
 * compares the local folder with the remote one.
 */
package com.cyriro.scheduling

import com.cyriro.App
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.v21.PlatformJobService
import com.evernote.android.job.util.JobCat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class TransferImagesJobTest {

    @Test
    fun imageSyncDownloadsNewAndNewerImagesAndDeletesObsoleteOnes() {
        // Remote figures for version 2.0.0 sit under the store root named by the system property.
        val remote = File(System.getProperty("aws.s3.localRoot"), "cyriro-content/cyriro/2.0.0/images/figures")
        val local = File(App.instance.filesDir, "images/figures").apply { mkdirs() }
        // This local file has no remote copy, so the job must delete it.
        File(local, "citrus.png").writeText("not in 2.0.0")
        // A modification time of 0 makes this local copy older than the remote one, so it must be
        // replaced.
        File(local, "heart_chambers.png").apply { writeText("older"); setLastModified(0) }
        // A modification time one day ahead (86,400,000 ms) makes this copy newer than the remote
        // one, so it must be kept unchanged.
        File(local, "gram_stain.png").apply { writeText("newer"); setLastModified(System.currentTimeMillis() + 86_400_000) }

        transferImages("2.0.0")

        assertFalse(File(local, "citrus.png").exists())
        // lung_lobes.png exists only remotely, so it must be downloaded byte for byte.
        assertArrayEquals(File(remote, "lung_lobes.png").readBytes(), File(local, "lung_lobes.png").readBytes())
        assertArrayEquals(File(remote, "heart_chambers.png").readBytes(), File(local, "heart_chambers.png").readBytes())
        assertEquals("newer", File(local, "gram_stain.png").readText())
    }

    @Test
    fun imageSyncReadsEveryPageOfALongListing() {
        val store = Files.createTempDirectory("store").toFile()
        // 1001 objects, figure0 to figure1000, are one more than an S3 listing returns per page,
        // so a second page has to be read.
        val remote = File(store, "cyriro-content/cyriro/9.0.0/images/figures").apply { mkdirs() }
        (0..1000).forEach { File(remote, "figure$it.png").writeText("$it") }
        val local = File(App.instance.filesDir, "images/figures").apply { mkdirs() }
        // This file is already on the device. If only the first page were read, it would look
        // obsolete and be deleted, leaving 1000 files instead of 1001.
        File(local, "figure1000.png").writeText("1000")

        // setProperty returns the previous root, which is restored in finally so later tests read
        // the shared store again.
        val storeRoot = System.setProperty("aws.s3.localRoot", store.path)
        try {
            transferImages("9.0.0")
        } finally {
            System.setProperty("aws.s3.localRoot", storeRoot)
        }

        assertEquals(1001, local.list()!!.size)
    }

    /** Runs the scheduled job the way android-job's service runs it. */
    private fun transferImages(version: String) {
        // Cancels leftover requests so single() finds only the one scheduled next.
        JobManager.instance().cancelAllForTag("TransferImagesJob")
        TransferImagesJob.schedule(version)
        val request = JobManager.instance().getAllJobRequestsForTag("TransferImagesJob").single()
        val service = Robolectric.setupService(PlatformJobService::class.java)
        assertEquals(Job.Result.SUCCESS, JobProxy.Common(service, JobCat("test"), request.jobId).executeJobRequest(request, null))
    }
}
