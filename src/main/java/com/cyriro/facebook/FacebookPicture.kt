/*
 * Gson model of the picture response; url is null when either data or its url is missing.
 */
package com.cyriro.facebook

import com.google.gson.annotations.SerializedName

class FacebookPicture {

	@SerializedName("data")
	private val data: PictureData? = null

	val url: String?
		get() = data?.url

	private class PictureData {
		@SerializedName("url")
		val url: String? = null
	}
}
