package com.cyriro.support

import android.support.v7.widget.CardView

/**
 * A pager of cards that CardPagerBinder raises as they come into view.
 */
interface CardPager {

    fun getBaseElevation(): Float

    fun getCardViewAt(position: Int): CardView?
}
