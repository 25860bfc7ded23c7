/*
 * A SwipeRefreshLayout whose progress indicator uses the app's primary and accent colors, set in
 * both constructors so it applies whether created in code or inflated from XML.
 */
package com.cyriro.view

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import com.cyriro.R

/**
 * [SwipeRefreshLayout] with a hard coded color scheme.
 */
class ColorSwipeRefreshLayout : SwipeRefreshLayout {
    constructor(context: Context) : super(context) {
        setColorSchemeResources(R.color.primary, R.color.accent)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setColorSchemeResources(R.color.primary, R.color.accent)
    }
}
