/*
 * Fills the footer row of a tutor detail list with a contact button labelled with the tutor's name
 * and a line linking to the full profile. bind accepts a null tutor, and in that case the profile
 * line is hidden. The button and text views are found lazily from itemView on first use, so
 * declaring them after bind is fine.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.cyriro.App
import com.cyriro.cism.R
import com.cyriro.model.WyzantTutor

class WyzantTutorDetailFooterViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    fun bind(tutor: WyzantTutor?) {
        // A null tutor gives base "" and the label "Contact "; only a tutor whose name is null
        // gives plain "Contact".
        val base = if (tutor != null) tutor.name else ""
        buttonContact.text = if (base != null) "Contact $base" else "Contact"

        textViewProfile.text = App.instance.baseContext.getString(com.cyriro.R.string.view_full_profile_on_wyzant)
        // The profile link is shown only when a tutor with a profileUrl exists.
        textViewProfile.visibility = if (tutor?.profileUrl == null) View.GONE else View.VISIBLE
    }

    val buttonContact by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.buttonContact) as Button }
    val textViewProfile by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textViewProfile) as TextView }

    companion object Factory {
        fun create(parent: ViewGroup): WyzantTutorDetailFooterViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(com.cyriro.R.layout.item_wyzant_tutor_detail_footer, parent, false)
            return WyzantTutorDetailFooterViewHolder(v = itemView)
        }
    }
}
