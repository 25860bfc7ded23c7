/*
 * Gson model of the "me" response; only id is read, null when absent.
 */
package com.cyriro.facebook

import com.google.gson.annotations.SerializedName

class FacebookUser {
	@SerializedName("id")
	val id: String? = null
}
