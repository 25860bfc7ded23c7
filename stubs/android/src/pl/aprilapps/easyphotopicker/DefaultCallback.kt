// Stand-in for EasyImage's DefaultCallback: what the picker reports back (photos picked, cancelled, error).
package pl.aprilapps.easyphotopicker

import java.io.File

abstract class DefaultCallback {

    open fun onImagePickerError(error: Exception?, source: EasyImage.ImageSource?, requestCode: Int) {
    }

    abstract fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, requestCode: Int)

    open fun onCanceled(source: EasyImage.ImageSource?, requestCode: Int) {
    }
}
