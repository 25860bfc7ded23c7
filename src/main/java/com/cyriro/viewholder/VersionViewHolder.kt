/*
 * Displays one Version as a selectable list row. The title falls back from the name to the version
 * string, an empty description collapses its row, and a check icon marks the selected row. Views
 * are found on first access and then cached. Factory.create inflates item_version for a
 * RecyclerView adapter, which then calls bind for each position.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cyriro.cism.R
import com.cyriro.update.Version

class VersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.textTitle) as TextView }
    val iconChecked by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.iconChecked) as ImageView }
    val textDescription by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.textDescription) as TextView }

    fun bind(version: Version, isSelected: Boolean) {
        // TextUtils.isEmpty counts null as empty, so a name of null or "" with version "2.1" gives
        // the title "2.1".
        val title =  version.name.let { if (TextUtils.isEmpty(it)) version.version else it }
        val description = version.description
        if (TextUtils.isEmpty(description)) {
            // Both branches set visibility because a recycled holder still has the state of the
            // row it showed before.
            textDescription.visibility = View.GONE
        } else {
            textDescription.visibility = View.VISIBLE
            textDescription.text = description
        }
        textTitle.text = title
        iconChecked.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    companion object Factory {
        fun create(parent: ViewGroup): VersionViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(com.cyriro.R.layout.item_version, parent, false)
            return VersionViewHolder(itemView = itemView)
        }
    }
}
