// Stand-in for TapTargetView's TapTarget: the view to highlight, its title and description, the overlay colour and the target radius.
package com.getkeepsafe.taptargetview

import android.view.View

class TapTarget private constructor(internal val view: View, internal val title: CharSequence, internal val description: CharSequence?) {

    internal var outerCircleColorRes = 0
    internal var targetRadiusDp = 44

    fun outerCircleColor(colorRes: Int): TapTarget {
        outerCircleColorRes = colorRes
        return this
    }

    fun targetRadius(radiusDp: Int): TapTarget {
        targetRadiusDp = radiusDp
        return this
    }

    companion object {

        fun forView(view: View, title: CharSequence, description: CharSequence?): TapTarget = TapTarget(view, title, description)
    }
}
