/*
 * Draws a tutor's adjusted rating as up to five small star images, with visibilityFor from
 * ImageStripLayout deciding which ones show.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import com.cyriro.R
import com.cyriro.model.WyzantTutor

class WyzantStarLayout : ImageStripLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    fun setRating(tutor: WyzantTutor) {
        val rating = tutor.adjustedRating()
        // Here index i follows imageView0 to imageView4, and each image is reset to a full star so
        // a half star from a previous call does not linger.
        listOf(imageView0, imageView1, imageView2, imageView3, imageView4).forEachIndexed { i, it->
            it.visibility = visibilityFor(i, rating)
            it.setImageResource(R.drawable.wyzant_star)
        }
        // Show a half star on the first image if the rating is a half value
        if (rating%1 == 0.5) {
            // For example, 2.5 puts the half star on imageView0, and 2.0 leaves the visible stars
            // full.
            imageView0.setImageResource(R.drawable.wyzant_half_star)
        }
    }
}
