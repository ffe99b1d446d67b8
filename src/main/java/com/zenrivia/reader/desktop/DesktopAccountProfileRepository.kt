package com.zenrivia.reader.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** What the Account place shows of the signed-in account. */
data class DesktopAccountProfile(
    val email: String,
    val credits: Long,
)

/** The account's profile: its credits come from the billing service (DesktopCloudConfig.billingUrl). */
class DesktopAccountProfileRepository(private val config: DesktopCloudConfig = DesktopCloudConfig()) {
    val profile = mutableStateOf<DesktopAccountProfile?>(null)

    suspend fun fetchProfile(session: DesktopAuthSession): DesktopAccountProfile {
        val reply = desktopCloudCall("GET", "${config.billingUrl}/billing/credits", session.idToken).foundOrNull()
        val credits = reply?.json()?.get("credits")?.jsonPrimitive?.long ?: 0L
        return DesktopAccountProfile(session.email, credits).also { profile.value = it }
    }
}
