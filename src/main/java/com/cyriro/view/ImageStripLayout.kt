/*
 * Base FrameLayout that inflates a subclass-chosen layout into itself and exposes five ImageViews
 * found by id, plus a helper that turns a ratio and a threshold into a visibility. Each id lookup
 * runs once, on the first read of its property, so inflateLayout must be called before any
 * imageView is read.
 */
package com.cyriro.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.cyriro.R
import kotlin.LazyThreadSafetyMode

open class ImageStripLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The comparison is strict: with threshold 2, ratio 2.0 gives INVISIBLE and 2.1 gives VISIBLE;
     * INVISIBLE views still take layout space.
     */
    protected fun visibilityFor(threshold: Int, ratio: Double): Int = if (ratio > threshold) View.VISIBLE else View.INVISIBLE

    protected fun inflateLayout(context: Context, layout: Int) {
        inflate(context, layout, this)
    }

    /**
     * NONE skips locking, so first reads belong on the UI thread.
     */
    val imageView0: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.imageView0) }
    val imageView1: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.imageView1) }
    val imageView2: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.imageView2) }
    val imageView3: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.imageView3) }
    val imageView4: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.imageView4) }
}
