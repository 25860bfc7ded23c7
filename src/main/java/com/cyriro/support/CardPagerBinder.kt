package com.cyriro.support

import android.support.v4.view.ViewPager

/**
 * While the pager scrolls, the card coming into view grows to full size and elevation and the one
 * leaving shrinks back to its base.
 */
class CardPagerBinder(viewPager: ViewPager, private val pager: CardPager) : ViewPager.OnPageChangeListener {

    private val maxElevationFactor = 4f
    private val minScale = 0.9f

    init {
        viewPager.addOnPageChangeListener(this)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        raise(position, 1f - positionOffset)
        raise(position + 1, positionOffset)
    }

    private fun raise(position: Int, fraction: Float) {
        val card = pager.getCardViewAt(position) ?: return
        val scale = minScale + (1f - minScale) * fraction
        card.scaleX = scale
        card.scaleY = scale
        card.cardElevation = pager.getBaseElevation() * (1f + (maxElevationFactor - 1f) * fraction)
    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
