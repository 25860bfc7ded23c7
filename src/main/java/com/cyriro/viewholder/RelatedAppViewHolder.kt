/*
 * Shows one related app in a RecyclerView row. create inflates item_related_app, and bind loads
 * the app's icon from its URL with Glide and sets its name.
 */
package com.cyriro.viewholder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.cyriro.R
import com.cyriro.apps.OtherApps

class RelatedAppViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): RelatedAppViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_related_app, parent, false)
            return RelatedAppViewHolder(v)
        }
    }

    val icon        by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val textName    by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textName) }

    fun bind(relatedApp: OtherApps.OtherApp) {
        // Glide ties the load to itemView and runs it asynchronously. Calling into(icon) again on
        // rebinding replaces the earlier request for this ImageView.
        Glide.with(itemView).load(relatedApp.iconUrl).into(icon)
        textName.setText(relatedApp.name)
    }
}
