package com.cyriro.support

import android.content.Context
import com.cyriro.R

/**
 * The app's sync and cache manager (App.cyriRo): syncs the user's progress with the server and
 * clears what the device keeps of it.
 */
class SyncManager(context: Context) {

    val appId: String = context.getString(R.string.app_id)

    /** The app id stored on the user and on its app metadata. */
    val brandConfig: String
        get() = appId
}
