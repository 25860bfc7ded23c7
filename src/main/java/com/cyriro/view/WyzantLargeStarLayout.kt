/*
 * Draws a tutor's adjusted rating as up to five large star images. visibilityFor from
 * ImageStripLayout decides which images show, and one visible star is swapped for a half star when
 * the rating ends in .5.
 */
package com.cyriro.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.cyriro.R
import com.cyriro.model.WyzantTutor

class WyzantLargeStarLayout : ImageStripLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    fun setRating(tutor: WyzantTutor) {
        val rating = tutor.adjustedRating()
        val resources = context.resources
        var modifiedImage: ImageView? = null
        // The list runs from imageView4 down to imageView0, so imageView4 gets index 0, and
        // modifiedImage ends as the visible image with the highest index.
        listOf(imageView4, imageView3, imageView2, imageView1, imageView0).forEachIndexed { i, it->
            it.visibility = visibilityFor(i, rating)
            if (it.visibility == View.VISIBLE) {
                modifiedImage = it
            }
            // Every image is reset to a freshly decoded full star, so a half star left by an
            // earlier call is replaced.
            it.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.wyzant_star))
        }
        if (modifiedImage == null) return
        // Set modified image
        if (rating%1 == 0.5) {
            // For example, 3.5 % 1 is exactly 0.5, so this image becomes a half star; 3.4 leaves
            // every star full.
            modifiedImage!!.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.wyzant_half_star))
        }
    }
}
