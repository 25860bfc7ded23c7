/*
 * Fills the top row of a tutor detail list from one WyzantTutor: photo, name, title, address,
 * hourly fee, and either a star rating or a no-ratings notice. The subjects caption is shown
 * unless the tutor's subject list is present and empty. Each bind sets every visibility in both
 * directions, because RecyclerView reuses holders across rows.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cyriro.App
import com.cyriro.cism.R
import com.cyriro.model.WyzantTutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantLargeStarLayout

import android.support.v4.content.ContextCompat

class WyzantTutorDetailHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    fun bind(tutor: WyzantTutor) {
        profileView.setImageUrl(tutor.imageUrl)
        nameTextView.text = tutor.name
        // The rating is passed to the stars before the check below, so the star layout has current
        // data even when it ends up hidden.
        starLayout.setRating(tutor)
        // A zero or negative adjusted rating counts as no ratings. For example, 0.0 hides the
        // stars and shows textNoRatings.
        if (tutor.adjustedRating() <= 0.0) {
            starLayout.visibility = View.GONE
            textNoRatings.visibility = View.VISIBLE
        } else {
            starLayout.visibility = View.VISIBLE
            textNoRatings.visibility = View.GONE
        }
        titleTextView.text = tutor.title
        locationTextView.text = tutor.formattedAddress()
        // The color is resolved through the application context, not through the item view's
        // context.
        locationTextView.setTextColor(ContextCompat.getColor(App.instance.applicationContext, com.cyriro.R.color.primary))
        // The fee is appended as it is, with no number formatting, so a feePerHour of 40 shows
        // "$40".
        hourlyRateTextView.text = "$"+tutor.feePerHour
        // Hidden only when the tutor has a subject list and it is empty
        textSubjects.visibility = if (tutor.subjects == null || !tutor.subjects.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * View ids come from two R classes: profileView and textTitle from com.cyriro.cism.R, the
     * rest from com.cyriro.R.
     */
    val profileView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.profileView) as ProfileView }
    val nameTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textName) as TextView }
    val titleTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.textTitle) as TextView }
    val locationTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textLocation) as TextView }
    val hourlyRateTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textHourly) as TextView }
    val starLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.starLayout) as WyzantLargeStarLayout}
    val textNoRatings by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textNoRatings) as TextView }
    val textSubjects by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(com.cyriro.R.id.textSubjects) as TextView }

    companion object Factory {
        fun create(parent: ViewGroup): WyzantTutorDetailHeaderViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(com.cyriro.R.layout.item_wyzant_tutor_detail_header, parent, false)
            return WyzantTutorDetailHeaderViewHolder(v = itemView)
        }
    }
}
