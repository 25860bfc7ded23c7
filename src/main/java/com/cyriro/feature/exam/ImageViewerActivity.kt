/*
 * Displays a single image from the app's private files directory full-screen in a zoomable
 * PhotoView, loaded through Glide. The image's relative path arrives as the "image_path" Intent
 * extra that createIntent sets, and the toolbar's close icon simply goes back.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.cyriro.R
import com.cyriro.base.BaseActivity
import timber.log.Timber
import java.io.File

class ImageViewerActivity : BaseActivity() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val imagePath = intent.getStringExtra("image_path")
        Timber.d("Showing fullscreen image with path: %s", imagePath)

        val photoView = findViewById<PhotoView>(R.id.photoView)
        // imagePath is resolved relative to filesDir. If the extra were missing it would be null
        // here, and File(parent, null) throws NullPointerException.
        val file = File(filesDir, imagePath)
        Glide.with(this)
                .load(file)
                .into(photoView)
    }

    companion object {

        /**
         * imagePath should be relative to the app's filesDir, since the viewer looks it up only
         * there.
         */
        fun createIntent(context: Context, imagePath: String): Intent {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra("image_path", imagePath)
            return intent
        }
    }
}
