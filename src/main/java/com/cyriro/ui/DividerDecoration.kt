/*
 * Draws a horizontal divider below RecyclerView items: getItemOffsets reserves dividerHeight
 * pixels under each item, and onDraw paints the divider drawable into that gap across the list's
 * padded width. shouldSkip is shared by both, so an item that gets no space also gets no divider.
 */
package com.cyriro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cyriro.R

class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The !! throws during construction if the lookup returns null.
     */
    private val divider: Drawable = ContextCompat.getDrawable(context, R.color.light_grey)!!
    private val dividerHeight: Int = context.resources.getDimensionPixelSize(R.dimen.divider_height)
    private val showFirstDivider = true
    /**
     * With showFirstDivider true and hideLastDivider false, shouldSkip skips only the last adapter
     * position.
     */
    private var hideLastDivider = false

    private fun drawDividers(canvas: Canvas, parent: RecyclerView) {
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (shouldSkip(child, parent)) {
                continue
            }

            val params = child.layoutParams as RecyclerView.LayoutParams

            // The divider starts below the child's bottom margin, inside the space getItemOffsets
            // reserved.
            val dividerTop = child.bottom + params.bottomMargin
            val dividerBottom = dividerTop + dividerHeight

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
            divider.draw(canvas)
        }
    }

    private fun shouldSkip(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // Example: with 5 items, position 4 matches itemCount - 1 and is skipped; positions 0 to 3
        // get dividers. The adapter must be set, or !! throws.
        return (!showFirstDivider && position == 0) || (!hideLastDivider && position == parent.adapter!!.itemCount - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (shouldSkip(view, parent)) {
            return
        }

        // Only the bottom inset is set; left, top and right stay 0.
        outRect[0, 0, 0] = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawDividers(c, parent)
    }
}
