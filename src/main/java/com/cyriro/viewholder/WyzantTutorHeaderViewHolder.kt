/*
 * A header row of the tutor list that carries no data. It only inflates header_wyzant_tutor, so it
 * has no bind method and adapters just create it.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyriro.R

class WyzantTutorHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    companion object Factory {
        fun create(parent: ViewGroup): WyzantTutorHeaderViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_wyzant_tutor, parent, false)
            return WyzantTutorHeaderViewHolder(itemView)
        }
    }

}
