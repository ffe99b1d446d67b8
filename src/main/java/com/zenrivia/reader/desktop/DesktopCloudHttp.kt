package com.zenrivia.reader.desktop

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** One call to an account or cloud service: its status and body. */
internal class DesktopCloudReply(val status: Int, val body: ByteArray) {
    fun json(): JsonObject = Json.parseToJsonElement(body.decodeToString()).jsonObject

    /** The reply when the service found what was asked, null when it answered "not found"; other failures throw. */
    fun foundOrNull(): DesktopCloudReply? = when {
        status == 404 -> null
        status >= 400 -> throw IOException("The cloud service answered $status: ${body.decodeToString()}")
        else -> this
    }
}

private val desktopCloudHttpClient: HttpClient = HttpClient.newHttpClient()

internal suspend fun desktopCloudCall(method: String, url: String, token: String?, body: ByteArray? = null): DesktopCloudReply =
    withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(url))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofByteArray) ?: HttpRequest.BodyPublishers.noBody())
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        val response = try {
            desktopCloudHttpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        } catch (error: IOException) {
            throw IOException("Cannot reach the cloud service at ${URI(url).authority}.", error)
        }
        DesktopCloudReply(response.statusCode(), response.body())
    }

/** A name as one part of a service address. */
internal fun desktopCloudPathPart(name: String): String = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
