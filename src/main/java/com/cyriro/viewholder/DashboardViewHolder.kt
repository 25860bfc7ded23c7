/*
 * Holds a dashboard row with a title and a percentage text view. The private constructor means
 * rows can only be made through create, which inflates the layout without attaching it to the
 * parent.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R

class DashboardViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): DashboardViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(com.cyriro.R.layout.item_dashboard, parent, false)
            return DashboardViewHolder(view)
        }
    }

    /**
     * The imported R is com.cyriro.cism.R, so this id resolves there, while the layout and
     * textPercent use com.cyriro.R.
     */
    val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    /**
     * The declared TextView type is non-null, so if the id is missing from the inflated layout,
     * the first access throws instead of returning null.
     */
    val textPercent: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textPercent) }
}
