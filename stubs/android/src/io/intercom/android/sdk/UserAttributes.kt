// Stand-in for the Intercom Android SDK's UserAttributes and its Builder (the service is not rebuilt): holds the attributes given.
package io.intercom.android.sdk

import java.util.Date

class UserAttributes private constructor(val attributes: Map<String, Any?>, val customAttributes: Map<String, Any?>) {

    class Builder {
        private val attributes = LinkedHashMap<String, Any?>()
        private val customAttributes = LinkedHashMap<String, Any?>()

        fun withName(name: String?) = apply { attributes["name"] = name }

        /** Kept as epoch seconds, as Intercom sends dates. */
        fun withSignedUpAt(signedUpAt: Date?) = apply { attributes["signed_up_at"] = signedUpAt?.let { it.time / 1000 } }

        fun withCustomAttribute(key: String, attribute: Any?) = apply { customAttributes[key] = attribute }

        fun build() = UserAttributes(LinkedHashMap(attributes), LinkedHashMap(customAttributes))
    }
}
