// Stand-in for the Intercom Android SDK's experimental Intercom client (the service is not rebuilt): records the booted user, its attributes, the events logged and the screens opened; the unread count starts at 0 and only a test sets it.
package io.intercom.android.sdk.experimental

import android.app.Application
import android.os.Handler
import android.os.Looper
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import java.util.concurrent.CopyOnWriteArrayList

class Intercom private constructor() {
    private val listeners = CopyOnWriteArrayList<UnreadConversationCountListener>()
    private val userAttributes = LinkedHashMap<String, Any?>()
    private val userCustomAttributes = LinkedHashMap<String, Any?>()
    private val loggedEvents = ArrayList<Pair<String, Map<String, *>?>>()

    var settings: IntercomSettings? = null
        private set
    val attributes: Map<String, Any?>
        @Synchronized get() = LinkedHashMap(userAttributes)
    val customAttributes: Map<String, Any?>
        @Synchronized get() = LinkedHashMap(userCustomAttributes)
    /** Each event logged: its name and metadata (null when none was given). */
    val events: List<Pair<String, Map<String, *>?>>
        @Synchronized get() = ArrayList(loggedEvents)
    var launcherVisibility = io.intercom.android.sdk.Intercom.Visibility.VISIBLE
        private set
    var unreadConversationCount = 0
        private set
    var helpCenterDisplayCount = 0
        private set
    var messageComposerDisplayCount = 0
        private set

    @Synchronized
    fun shutdown() {
        booted = false
        settings = null
        userAttributes.clear()
        userCustomAttributes.clear()
    }

    fun setLauncherVisibility(visibility: io.intercom.android.sdk.Intercom.Visibility) {
        launcherVisibility = visibility
    }

    fun addUnreadConversationCountListener(listener: UnreadConversationCountListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeUnreadConversationCountListener(listener: UnreadConversationCountListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun updateUser(attributes: UserAttributes) {
        userAttributes.putAll(attributes.attributes)
        userCustomAttributes.putAll(attributes.customAttributes)
    }

    @Synchronized
    fun logEvent(name: String) {
        loggedEvents.add(name to null)
    }

    @Synchronized
    fun logEvent(name: String, metaData: Map<String, *>) {
        loggedEvents.add(name to HashMap(metaData))
    }

    fun displayHelpCenter() {
        helpCenterDisplayCount++
    }

    fun displayMessageComposer() {
        messageComposerDisplayCount++
    }

    companion object {
        private val instance = Intercom()

        @Volatile
        private var booted = false

        @JvmStatic
        fun isBooted() = booted

        @JvmStatic
        fun client() = instance

        @JvmStatic
        fun boot(application: Application, settings: IntercomSettings) {
            synchronized(instance) {
                instance.settings = settings
                booted = true
            }
        }

        /** For tests only: the unread conversation count; each listener hears it on the main thread. */
        @JvmStatic
        fun testSetUnreadConversationCount(count: Int) {
            instance.unreadConversationCount = count
            Handler(Looper.getMainLooper()).post {
                instance.listeners.forEach { it.onCountUpdate(count) }
            }
        }

        /** For tests only: not booted, nothing recorded, no unread conversations. */
        @JvmStatic
        fun testReset() {
            synchronized(instance) {
                instance.shutdown()
                instance.listeners.clear()
                instance.loggedEvents.clear()
                instance.launcherVisibility = io.intercom.android.sdk.Intercom.Visibility.VISIBLE
                instance.unreadConversationCount = 0
                instance.helpCenterDisplayCount = 0
                instance.messageComposerDisplayCount = 0
            }
        }
    }
}
