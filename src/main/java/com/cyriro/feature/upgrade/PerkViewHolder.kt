/*
 * Holds one perk row's views, each found on first access, and fills them from a Perk; the adapter
 * creates holders through the factory and reads icon and buttonDisclaimer directly.
 */
package com.cyriro.feature.upgrade

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyriro.R

class PerkViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object Factory {
        fun create(parent: ViewGroup): PerkViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_perk, parent, false)
            return PerkViewHolder(view)
        }
    }

    /**
     * NONE skips locking, so each view must be read from a single thread.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.text)
    }
    val icon by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<ImageView>(R.id.icon)
    }
    val buttonDisclaimer by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.buttonDisclaimer)
    }

    fun bind(perk: Perk) {
        textView.text = perk.message
        icon.setImageResource(if (perk.checked) R.drawable.ic_check_blue_24dp else R.drawable.dot_blue_grey)
        // INVISIBLE still takes up space, so rows with and without a title keep the same layout.
        buttonDisclaimer.visibility = if (perk.title == null) View.INVISIBLE else View.VISIBLE
    }

}
