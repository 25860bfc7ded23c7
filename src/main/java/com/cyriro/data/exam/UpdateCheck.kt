package com.cyriro.data.exam

import com.cyriro.support.SyncManager
import io.reactivex.Single

/**
 * Reads the content store's manifest afresh, so that a newer content version is known before an
 * exam starts.
 */
fun checkForUpdates(syncManager: SyncManager): Single<*> = syncManager.versionChecker.fetchManifest(true)
