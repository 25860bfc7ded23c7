/*
 * Row holder for a tutor list. create inflates the item layout, and bind fills the row's views
 * from one WyzantTutor. Each view is looked up once, on first use. A no-ratings label shows when
 * the adjusted rating is not above zero.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.cism.R
import com.cyriro.model.WyzantTutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantStarLayout

class TutorViewHolder(v: View) : RecyclerView.ViewHolder(v) {

  companion object Factory {
    fun create(parent: ViewGroup): TutorViewHolder {
      val view = LayoutInflater.from(parent.context)
          .inflate(com.cyriro.R.layout.item_wyzant_tutor, parent, false)
      return TutorViewHolder(view)
    }
  }

  /**
   * Lazy without locking is enough because views are only touched on the UI thread.
   */
  val profileView: ProfileView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ProfileView>(R.id.profileView) }
  val nameTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textName) }
  val starLayout: WyzantStarLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<WyzantStarLayout>(com.cyriro.R.id.starLayout) }
  val textNoRatings: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textNoRatings) }
  val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
  val locationTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(com.cyriro.R.id.textLocation) }

  fun bind(tutor: WyzantTutor) {
    // Throws if imageUrl is null, so every bound tutor needs an image URL.
    profileView.setImageUrl(tutor.imageUrl!!)
    nameTextView.text = tutor.name
    starLayout.setRating(tutor)
    // Rows are reused, so both branches set visibility; otherwise a label left from an earlier
    // tutor could stay.
    if (tutor.adjustedRating() <= 0) {
      textNoRatings.visibility = View.VISIBLE
    } else {
      textNoRatings.visibility = View.GONE
    }
    titleTextView.text = tutor.title
    locationTextView.text = tutor.formattedAddress()
  }
}
