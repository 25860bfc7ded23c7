package com.cyriro.support

import org.greenrobot.eventbus.EventBus

/**
 * The one wrapper over the default greenrobot EventBus: @Subscribe holders register here and
 * events are posted here, on the poster's thread.
 */
object EventBusRegistry {

    fun register(subscriber: Any) = EventBus.getDefault().register(subscriber)

    fun unregister(subscriber: Any) = EventBus.getDefault().unregister(subscriber)

    fun post(event: Any) = EventBus.getDefault().post(event)
}
