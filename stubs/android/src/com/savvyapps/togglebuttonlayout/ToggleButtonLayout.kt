// Stand-in for savvyapps ToggleButtonLayout: a row whose child views (by id) are toggles, one toggled at a time; a tap toggles one and tells the listener.
package com.savvyapps.togglebuttonlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ToggleButtonLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var listener: ((Toggle, Boolean) -> Unit)? = null

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            setToggled(child.id, true)
            listener?.invoke(Toggle(child.id), true)
        }
    }

    fun setToggled(id: Int, toggled: Boolean) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.id == id) {
                child.isSelected = toggled
            } else if (toggled) {
                child.isSelected = false
            }
        }
    }

    fun setOnToggledListener(listener: (Toggle, Boolean) -> Unit) {
        this.listener = listener
    }
}
