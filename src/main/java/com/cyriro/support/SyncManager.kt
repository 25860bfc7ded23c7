package com.cyriro.support

import android.content.Context
import com.cyriro.R
import com.cyriro.exam.SessionManager
import com.parse.ParseExtended
import io.reactivex.Completable

/**
 * The app's sync and cache manager (App.cyriRo): syncs the user's progress with the server and
 * clears what the device keeps of it.
 */
class SyncManager(context: Context) {

    val appId: String = context.getString(R.string.app_id)

    /** The app id stored on the user and on its app metadata. */
    val brandConfig: String
        get() = appId

    /** Blocks while the user and its app metadata are read again from the server. */
    fun refreshMetadata() {
        SessionManager.refreshUser().blockingGet()
        SessionManager.syncUserAppMetadata().blockingGet()
    }

    /** Drops the saves still waiting to reach the server. */
    fun clearCloudUpdates(): Completable = Completable.fromAction {
        ParseExtended.clearEventuallyQueue()
    }
}
