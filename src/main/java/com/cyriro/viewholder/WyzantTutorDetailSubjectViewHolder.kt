/*
 * Shows one WyzantTutorSubject as a row in the tutor detail list, writing its name and description
 * into two text views. The layout comes from com.cyriro.R, while the view ids come from
 * com.cyriro.cism.R. Both must match the inflated views, or the casts in the lazy lookups throw on
 * first bind.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cyriro.cism.R
import com.cyriro.model.WyzantTutorSubject

class WyzantTutorDetailSubjectViewHolder(v: View) : RecyclerView.ViewHolder(v){
    val titleTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.textTitle) as TextView }
    val descriptionTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.textDescription) as TextView }

    fun bind(subject: WyzantTutorSubject) {
        titleTextView.text = subject.name
        descriptionTextView.text = subject.description
    }

    companion object Factory {
        fun create(parent: ViewGroup): WyzantTutorDetailSubjectViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(com.cyriro.R.layout.item_wyzant_tutor_detail_subject, parent, false)
            return WyzantTutorDetailSubjectViewHolder(itemView)
        }
    }
}
