/*
 * Tests SessionManager's sign-in paths against the Parse server: an anonymous start that saves the
 * user and pins its metadata, and email login with and without a separate username. It also covers
 * a wrong password and password reset mails. Each test starts logged out with no current user or
 * metadata, and a random eight-character id keeps each test's accounts apart.
 */
package com.cyriro.exam

import com.cyriro.ParseStandIn.createUser
import com.cyriro.ParseStandIn.eventually
import com.cyriro.ParseStandIn.grantNetwork
import com.cyriro.ParseStandIn.mails
import com.cyriro.ParseStandIn.rest
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    private val id = UUID.randomUUID().toString().take(8)

    @Before
    fun signOut() {
        grantNetwork()
        ParseUser.logOut()
        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
    }

    @Test
    fun anonymousStartSavesUserAndPinsMetadata() {
        val user = SessionManager.getUserOrFetch().blockingGet()
        val metadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()

        // Fetching the user by objectId from the server shows it was saved there, not only
        // locally.
        assertEquals(user.objectId, ParseUser.getQuery().get(user.objectId).objectId)
        // Polled until the UserAppMetadata pin holds metadata for this user.
        val pinned = eventually {
            ParseQuery.getQuery(AppUserMetadata::class.java).fromPin("UserAppMetadata")
                    .whereEqualTo("userId", user.objectId).find().firstOrNull()
        }
        assertEquals(metadata.appId, pinned.appId)
        assertTrue(pinned.isLaunchedAppBefore)
    }

    @Test
    fun loginWithEmailRetriesWithTheAccountsUsername() {
        // One account's username is its email; the other's username differs from its email.
        val sameId = createUser("same$id@example.com", "same$id@example.com", "secret")
        val otherId = createUser("name$id", "other$id@example.com", "secret")
        val context = RuntimeEnvironment.getApplication()

        assertEquals(sameId, SessionManager.login(context, "same$id@example.com", "secret").blockingGet().objectId)
        // An email that isn't a username still reaches its account, which becomes the current
        // Parse user.
        assertEquals(otherId, SessionManager.login(context, "other$id@example.com", "secret").blockingGet().objectId)
        assertEquals(otherId, ParseUser.getCurrentUser().objectId)
    }

    @Test
    fun wrongPasswordFailsLogin() {
        createUser("wrong$id@example.com", "wrong$id@example.com", "secret")
        val error = SessionManager.login(RuntimeEnvironment.getApplication(), "wrong$id@example.com", "nope").test().errors().single()
        // A wrong password surfaces as a ParseException with code OBJECT_NOT_FOUND.
        assertEquals(ParseException.OBJECT_NOT_FOUND, (error as ParseException).code)
    }

    @Test
    fun passwordResetMailsEmailUsersOnly() {
        createUser("reset$id", "reset$id@example.com", "secret")
        SessionManager.requestPasswordReset("reset$id@example.com").blockingAwait()
        // Each line of mails is a JSON object; the test waits for one addressed to the account's
        // email.
        eventually { mails.readLines().firstOrNull { JSONObject(it).getString("to") == "reset$id@example.com" } }

        // An anonymous user is created over REST and then given an email using its own session
        // token. A reset for that email must fail with PasswordResetException.
        val anonymous = rest("POST", "parse/users", JSONObject(mapOf("authData" to mapOf("anonymous" to mapOf("id" to id)))))
        rest("PUT", "parse/users/" + anonymous.getString("objectId"), JSONObject(mapOf("email" to "anon$id@example.com")),
                anonymous.getString("sessionToken"))
        SessionManager.requestPasswordReset("anon$id@example.com").test().assertError(PasswordResetException::class.java)
    }
}
