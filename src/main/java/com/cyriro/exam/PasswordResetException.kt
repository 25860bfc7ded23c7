/*
 * Exception whose message is fixed; it carries no cause or other state.
 */
package com.cyriro.exam

class PasswordResetException : Exception() {

	override val message: String
		get() = "Password reset attempted for non-email user"
}
