// Stand-in for an InkPageIndicator: one dot per page of a ViewPager, the current page's dot drawn solid.
package com.commit451.inkpageindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class InkPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Sizes and colours are fixed here, unlike the library, which reads them from XML attributes.
     */
    private val density = resources.displayMetrics.density
    private val dotRadius = 4 * density
    private val gap = 12 * density
    private val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80FFFFFF.toInt() }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private var viewPager: ViewPager? = null
    private var pageCount = 0
    private var currentPage = 0

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        // The solid dot jumps straight to the new page, where the library animates ink between the
        // dots.
        override fun onPageSelected(position: Int) {
            currentPage = position
            invalidate()
        }
    }

    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            update()
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        viewPager.adapter?.registerDataSetObserver(adapterObserver)
        update()
    }

    private fun update() {
        pageCount = viewPager?.adapter?.count ?: 0
        currentPage = viewPager?.currentItem ?: 0
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = paddingLeft + paddingRight + (pageCount * 2 * dotRadius + maxOf(pageCount - 1, 0) * gap).toInt()
        val height = paddingTop + paddingBottom + (2 * dotRadius).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val dotsWidth = pageCount * 2 * dotRadius + maxOf(pageCount - 1, 0) * gap
        val left = paddingLeft + (width - paddingLeft - paddingRight - dotsWidth) / 2
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until pageCount) {
            val x = left + dotRadius + i * (2 * dotRadius + gap)
            canvas.drawCircle(x, y, dotRadius, if (i == currentPage) selectedPaint else unselectedPaint)
        }
    }
}
