package com.parse

import bolts.Continuation
import bolts.Task

/**
 * The app's own class in Parse's package, so it can read Parse's package-private state.
 */
object ParseExtended {

    @JvmStatic
    fun getUserAuthData(user: ParseUser): Map<String, Map<String, String>> = user.getAuthData()

    @JvmStatic
    fun hasParseBeenInitialized(): Boolean = Parse.isInitialized()

    /**
     * Drops the saveEventually calls not yet sent to the server. Each ends as a failed save: its
     * changes stay on the object, unsent, and nothing is left waiting for it.
     */
    @JvmStatic
    fun clearEventuallyQueue() {
        val queue = Parse.getEventuallyQueue()
        val connected = queue.isConnected
        // A save runs once its pin meets its object's queued save. Offline, the saves that meet wait
        // and the pause fails them unsent; after the pause, every save that meets fails at once.
        queue.setConnected(false)
        try {
            // Returns once the saves already asked for have their pins.
            queue.pendingCount()
            fun saves() = ParseTaskUtils.wait(EventuallyPin.findAllPinned()).filter { it.type == EventuallyPin.TYPE_SAVE }
            saves().forEach { queue.waitForOperationSetAndEventuallyPin(null, it) }
            queue.pause()
            val dropped = saves()
            dropped.forEach { queue.waitForOperationSetAndEventuallyPin(null, it) }
            dropped.forEach { ParseTaskUtils.wait(it.`object`.taskQueue.enqueue(Continuation<Void, Task<Void>> { toAwait -> toAwait })) }
            queue.clear()
            for (pin in dropped) {
                val item = pin.`object`
                synchronized(item.mutex) { item.operationSetQueue.firstOrNull { it.uuid == pin.operationSetUUID } }?.let {
                    ParseTaskUtils.wait(item.handleSaveResultAsync(null as ParseObject.State?, it))
                    Parse.getLocalDatastore()?.updateDataForObjectAsync(item)
                }
            }
        } finally {
            queue.setConnected(connected)
        }
    }
}
