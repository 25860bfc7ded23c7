/*
 * A TabLayout that gives each tab passed to this addTab overload the R.layout.tab custom view
 * before TabLayout adds it.
 */
package com.cyriro.view

import android.content.Context
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import com.cyriro.R

/**
 * [TabLayout] that properly inflates views for its tabs.
 */
class CustomViewTabLayout : TabLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun addTab(tab: TabLayout.Tab, position: Int, selected: Boolean) {
        // The custom view is set before super.addTab, so it is already in place when the tab is
        // attached and possibly selected.
        tab.setCustomView(R.layout.tab)
        super.addTab(tab, position, selected)
    }
}
