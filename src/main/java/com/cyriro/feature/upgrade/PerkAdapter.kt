/*
 * Binds Perk items into PerkViewHolder rows by calling bind for each item. Setup that runs once
 * per holder at creation can shrink the icon for level-2 plans and makes the disclaimer button
 * show a dialog and log the view for the given mode.
 */
package com.cyriro.feature.upgrade

import com.cyriro.analytics.EventTracker

class PerkAdapter(private val paymentPath: PremiumPlan, mode: UpgradeMode) : com.commit451.aloy.AloyAdapter<Perk, PerkViewHolder>(onBind = { holder, _, item -> holder.bind(item) }) {

    init {
        onCreate { parent, _ ->
            PerkViewHolder.create(parent).apply {
                // Plan level 2 shrinks the perk icon to 8dp
                if (paymentPath.level == 2) {
                    icon.layoutParams = icon.layoutParams.apply {
                        // 8 dp in pixels, e.g. density 2.0 gives 16 px.
                        width = (8 * parent.context.resources.displayMetrics.density).toInt()
                        height = width
                    }
                }
                buttonDisclaimer.setOnClickListener {
                    // The row is looked up at click time because holders are created before any
                    // item is bound, and they get reused.
                    val perk = items[com.commit451.adapterlayout.AdapterLayout.getAdapterPosition(this)]
                    com.afollestad.materialdialogs.MaterialDialog.Builder(itemView.context)
                            .title(perk.title.toString())
                            .content(perk.description.toString())
                            .show()
                    EventTracker.logPassGuaranteeView(mode)
                }
            }
        }
    }
}
