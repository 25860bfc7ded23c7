package com.cyriro.support

import bolts.Task
import com.lanvivex.synthesize.ParseHelper
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Keeps the app's Parse objects in the local datastore under a pin label and sends them to the
 * server, at once or, offline, when the device is back online.
 */
object ParseSync {

    /**
     * The user whose data is being synced: set at the anonymous start and at login, cleared at logout.
     */
    var currentUser: ParseUser? = null
        private set

    fun setCurrentUser(user: ParseUser) {
        currentUser = user
    }

    fun clearCurrentUser() {
        currentUser = null
    }

    fun save(label: String, item: ParseObject) = pinItem(label, item)

    fun saveItem(item: ParseObject) {
        item.saveEventually()
    }

    fun pinItem(label: String, item: ParseObject) {
        queue(item.pinInBackground(label).continueWith { item.saveEventually() })
    }

    fun pinItems(label: String, items: List<ParseObject>) {
        queue(ParseObject.pinAllInBackground(label, items).continueWith { ParseHelper.saveAllEventually(items) })
    }

    /** Resolves once every pin made so far has queued its save. */
    private var queued: Task<*> = Task.forResult(null)

    private fun queue(pinThenSave: Task<*>) = synchronized(this) { queued = Task.whenAll(listOf(queued, pinThenSave)) }

    /** Blocks until every pin made so far has queued its save. */
    fun awaitQueued() = synchronized(this) { queued }.waitForCompletion()

    /**
     * For items read from the server: blocks until the label holds exactly these items.
     */
    fun replacePinnedItems(label: String, items: List<ParseObject>) {
        ParseObject.unpinAll(label)
        ParseObject.pinAll(label, items)
    }
}
