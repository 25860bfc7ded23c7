package com.cyriro.debug

import android.view.View
import com.cyriro.state.ShowBridgeEvent
import com.cyriro.support.EventBusRegistry

/**
 * One shared instance; a click only posts a ShowBridgeEvent through EventBusRegistry.
 */
internal class ShowBridgeClickListener private constructor() : View.OnClickListener {

    override fun onClick(v: View) {
        EventBusRegistry.post(ShowBridgeEvent())
    }

    companion object {

        val instance = ShowBridgeClickListener()

    }
}
