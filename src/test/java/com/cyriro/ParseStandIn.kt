package com.cyriro

import android.Manifest
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Test access to the Parse stand-in (stubs/parse-server) and to work the app finishes in the background. */
object ParseStandIn {

    /** Parse's saveEventually checks this permission; Robolectric grants none by itself. */
    fun grantNetwork() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    /** Calls the stand-in's REST API and returns its answer. */
    fun rest(method: String, path: String, body: JSONObject, session: String? = null): JSONObject {
        val connection = URL("http://127.0.0.1:1337/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Parse-Application-Id", "cyriro")
        connection.setRequestProperty("Content-Type", "application/json")
        session?.let { connection.setRequestProperty("X-Parse-Session-Token", it) }
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun createUser(username: String, email: String, password: String): String =
            rest("POST", "parse/users", JSONObject(mapOf("username" to username, "email" to email, "password" to password))).getString("objectId")

    /** The password-reset mails the stand-in recorded. */
    val mails: File
        get() = listOf("stubs", "../stubs").map { File(it, "parse-server/data/mails.jsonl") }.first { it.exists() }

    fun <T> eventually(check: () -> T?): T {
        repeat(50) { check()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }
}
