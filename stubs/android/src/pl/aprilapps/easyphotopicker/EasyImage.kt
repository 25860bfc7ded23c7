// Stand-in for EasyImage: opens the gallery or the camera and hands the picked photo back as a file in the app's cache.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object EasyImage {

    enum class ImageSource { GALLERY, CAMERA_IMAGE }

    // The picker's own request codes keep the caller's type in the low byte.
    private const val REQUEST_GALLERY = 0x3400
    private const val REQUEST_CAMERA = 0x3500
    private const val PREFS = "easyimage"
    private const val KEY_CAMERA_FILE = "camera_file"

    private fun galleryIntent() = Intent(Intent.ACTION_PICK).setType("image/*")

    private fun photoDir(context: Context) = File(context.cacheDir, "EasyImage").apply { mkdirs() }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun canDeviceHandleGallery(context: Context): Boolean = galleryIntent().resolveActivity(context.packageManager) != null

    fun openGallery(activity: Activity, type: Int) {
        activity.startActivityForResult(galleryIntent(), REQUEST_GALLERY or (type and 0xff))
    }

    fun openCamera(activity: Activity, type: Int) {
        val file = File(photoDir(activity), "${System.currentTimeMillis()}.jpg")
        file.createNewFile()
        prefs(activity).edit().putString(KEY_CAMERA_FILE, file.path).apply()
        // Unlike EasyImage, which hands the camera a file to write through
        // MediaStore.EXTRA_OUTPUT, this stub passes none, so the photo comes back only as the
        // small bitmap in the result.
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA or (type and 0xff))
    }

    fun lastlyTakenButCanceledPhoto(context: Context): File? {
        val path = prefs(context).getString(KEY_CAMERA_FILE, null) ?: return null
        prefs(context).edit().remove(KEY_CAMERA_FILE).apply()
        return File(path).takeIf { it.exists() }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callbacks: DefaultCallback) {
        val source = when (requestCode and 0xff00) {
            REQUEST_GALLERY -> ImageSource.GALLERY
            REQUEST_CAMERA -> ImageSource.CAMERA_IMAGE
            else -> return
        }
        val type = requestCode and 0xff
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type)
            return
        }
        try {
            val file = if (source == ImageSource.GALLERY) copyPicked(activity, data) else saveCameraPhoto(activity, data)
            callbacks.onImagesPicked(listOf(file), source, type)
        } catch (e: Exception) {
            callbacks.onImagePickerError(e, source, type)
        }
    }

    private fun copyPicked(context: Context, data: Intent?): File {
        val uri = data?.data ?: throw IOException("No image was picked")
        val file = File(photoDir(context), "${System.currentTimeMillis()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        input.use { stream -> FileOutputStream(file).use { stream.copyTo(it) } }
        return file
    }

    // Without an output file the camera app returns its photo as a bitmap in the result.
    private fun saveCameraPhoto(context: Context, data: Intent?): File {
        val bitmap = data?.extras?.get("data") as? Bitmap ?: throw IOException("The camera returned no photo")
        val path = prefs(context).getString(KEY_CAMERA_FILE, null)
        prefs(context).edit().remove(KEY_CAMERA_FILE).apply()
        val file = if (path != null) File(path) else File(photoDir(context), "${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }
}
