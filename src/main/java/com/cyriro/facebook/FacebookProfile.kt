package com.cyriro.facebook

import com.google.gson.annotations.SerializedName

/**
 * The profile fields fetchUserById asks for. Gson leaves a field null when the response lacks it.
 */
class FacebookProfile {
	@SerializedName("first_name")
	val firstName: String? = null

	@SerializedName("last_name")
	val lastName: String? = null

	@SerializedName("name")
	val name: String? = null

	@SerializedName("email")
	val email: String? = null
}
