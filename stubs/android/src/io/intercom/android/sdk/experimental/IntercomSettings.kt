// Stand-in for the Intercom Android SDK's experimental IntercomSettings (the service is not rebuilt): the keys and user the app boots with.
package io.intercom.android.sdk.experimental

class IntercomSettings {
    var apiKey: String? = null
        private set
    var appId: String? = null
        private set
    var userId: String? = null
        private set
    var email: String? = null
        private set

    fun withApiKey(apiKey: String) = apply { this.apiKey = apiKey }

    fun withAppId(appId: String) = apply { this.appId = appId }

    fun withUserId(userId: String) = apply { this.userId = userId }

    fun withEmail(email: String) = apply { this.email = email }
}
