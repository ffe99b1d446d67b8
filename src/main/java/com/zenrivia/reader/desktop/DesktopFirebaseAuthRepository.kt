package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A signed-in account: its user id and the tokens the cloud calls carry. */
data class DesktopAuthSession(
    val userId: String,
    val email: String,
    val idToken: String,
    val refreshToken: String,
    val driveAccessToken: String,
)

/**
 * The account sign-in at the sign-in service (DesktopCloudConfig.authUrl). The session is kept in
 * the data folder, so the app stays signed in across runs. email and password are the sign-in
 * form the Account place fills in.
 */
class DesktopFirebaseAuthRepository(
    private val config: DesktopCloudConfig = DesktopCloudConfig(),
    private val sessionFile: File = File(desktopDataDir(), "account.json"),
) {
    val email = mutableStateOf("")
    val password = mutableStateOf("")
    val session = mutableStateOf(runCatching { sessionOf(Json.parseToJsonElement(sessionFile.readText()).jsonObject) }.getOrNull())

    /** Signs in; a refused e-mail or password throws with the message to show. */
    suspend fun signIn(config: DesktopCloudConfig, email: String, password: String): DesktopAuthSession {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        val reply = desktopCloudCall("POST", "${config.authUrl}/auth/signIn", null, body.toString().toByteArray())
        if (reply.status == 400) throw IllegalStateException("Sign-in refused: wrong e-mail or password.")
        if (reply.status != 200) throw IllegalStateException("The sign-in service answered ${reply.status}.")
        return store(reply.json())
    }

    /** Fresh tokens for the session; null (and signed out) when the service no longer takes it. */
    suspend fun refresh(): DesktopAuthSession? {
        val current = session.value ?: return null
        val body = buildJsonObject { put("refreshToken", current.refreshToken) }
        val reply = desktopCloudCall("POST", "${config.authUrl}/auth/refresh", null, body.toString().toByteArray())
        if (reply.status != 200) return null.also { signOut() }
        return store(reply.json())
    }

    fun signOut() {
        session.value = null
        sessionFile.delete()
    }

    private fun store(json: JsonObject): DesktopAuthSession {
        val next = sessionOf(json)
        sessionFile.parentFile?.mkdirs()
        sessionFile.writeText(JsonObject(json.filterKeys { it != "error" }).toString())
        session.value = next
        return next
    }

    private fun sessionOf(json: JsonObject): DesktopAuthSession {
        val field = { name: String -> (json[name] as? JsonPrimitive)?.content ?: error("No $name in the sign-in reply") }
        return DesktopAuthSession(field("userId"), field("email"), field("idToken"), field("refreshToken"), field("driveAccessToken"))
    }
}
