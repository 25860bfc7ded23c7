// Stand-in for Commit451 Untriggered's UntriggeredSwitchCompat: a switch that can be checked without calling its listener.
package com.commit451.untriggered

import android.content.Context
import android.support.v7.widget.SwitchCompat
import android.util.AttributeSet
import android.widget.CompoundButton

class UntriggeredSwitchCompat : SwitchCompat {

    private var listener: CompoundButton.OnCheckedChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setCheckedUntriggered(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
