/*
 * Binds Parse's built-in _User class to profile properties. Each property maps to a field of its
 * own name, except avatarImageFile, which is stored as "avatarImage". Setting a property to null
 * removes its field through putOrRemove.
 */
package com.cyriro.exam

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseUser
import java.util.Date

@ParseClassName("_User")
class UserAccount : ParseUser() {

    var displayName: String?
        get() = getString("displayName")
        set(value) = putOrRemove("displayName", value)

    var firstName: String?
        get() = getString("firstName")
        set(value) = putOrRemove("firstName", value)

    var lastName: String?
        get() = getString("lastName")
        set(value) = putOrRemove("lastName", value)

    /**
     * The app (brand) the user last opened, and its content version.
     */
    var currentApp: String?
        get() = getString("currentApp")
        set(value) = putOrRemove("currentApp", value)

    var version: String?
        get() = getString("version")
        set(value) = putOrRemove("version", value)

    var avatarImageFile: ParseFile?
        get() = getParseFile("avatarImage")
        set(value) = putOrRemove("avatarImage", value)

    /**
     * Null when no avatar file is set; otherwise it is the URL of that Parse file.
     */
    val avatarUrl: String?
        get() = avatarImageFile?.url

    var signedUp: Date?
        get() = getDate("signedUp")
        set(value) = putOrRemove("signedUp", value)

    var facebookId: String?
        get() = getString("facebookId")
        set(value) = putOrRemove("facebookId", value)

    /**
     * The same null-removes rule as in AppUserMetadata, so a cleared field reads back as null.
     */
    private fun putOrRemove(key: String, value: Any?) {
        if (value == null) remove(key) else put(key, value)
    }
}
