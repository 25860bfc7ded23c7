/*
 * Supplies repositories with the user, app id and session, read on each access; an absent user or
 * session throws.
 */
package com.cyriro.exam

import com.cyriro.App

abstract class BaseRepository {

	protected val currentUser
		get() = SessionManager.getCurrentUser()!!

	protected val appId
		get() = App.instance.cyriRo.appId

	protected val session
		get() = SessionManager.userAppMetadata!!

	open fun clear() {}
}
