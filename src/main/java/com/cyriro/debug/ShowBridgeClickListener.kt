package com.cyriro.debug

import android.view.View
import com.cyriro.state.ShowBridgeEvent
import com.cyriro.support.BridgeNavigator

/**
 * One shared instance; a click only posts a ShowBridgeEvent through BridgeNavigator.
 */
internal class ShowBridgeClickListener private constructor() : View.OnClickListener {

    override fun onClick(v: View) {
        BridgeNavigator.post(ShowBridgeEvent())
    }

    companion object {

        val instance = ShowBridgeClickListener()

    }
}
