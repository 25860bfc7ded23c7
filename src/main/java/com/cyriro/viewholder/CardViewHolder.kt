/*
 * Shows one dashboard card, copying its title, message and action label into three text views.
 * create inflates the row into the parent without attaching it, and bind fills in the text each
 * time the row is shown.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.R
import com.cyriro.feature.dashboard.DashboardActivity

class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): CardViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_card, parent, false)
            return CardViewHolder(v)
        }
    }

    val textCardTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardTitle) }
    val textCardText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardText) }
    /**
     * bind sets only this button's label. No click handling is attached here to either this button
     * or the close button.
     */
    val buttonCardAction by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCardAction) }
    val buttonCloseCard by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.buttonCloseCard) }

    fun bind(dashboardCard: DashboardActivity.DashboardCard) {
        textCardTitle.text = dashboardCard.title
        textCardText.text = dashboardCard.message
        buttonCardAction.text = dashboardCard.action
    }
}
