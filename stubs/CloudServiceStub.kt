// STAND-IN: not the real sign-in, cloud store or billing services. One small loopback server for
// runs and tests on this machine:
// - sign-in (/auth): signs in any e-mail with the password given at setup, refuses any other, and
//   hands out the tokens the app uses (user id, ID token, refresh token, file-store token);
// - cloud store: files (/drive, kept per user with their modified time) and documents (/docs, JSON
//   per user and collection), kept in memory while it runs, so a second data folder pulls down
//   what the first pushed;
// - billing (/billing/credits): answers no credits (unpaid); only a test's own setCredits call sets more.
package com.zenrivia.reader.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CloudServiceStub(private val password: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"
    private val users = ConcurrentHashMap<String, String>() // any token -> user id
    private val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> e-mail
    private val files = ConcurrentHashMap<String, Pair<Long, ByteArray>>() // "user/name" -> modified time, bytes
    private val docs = ConcurrentHashMap<String, String>() // "user/collection/id" -> JSON
    private val credits = ConcurrentHashMap<String, Long>()

    init {
        server.createContext("/auth/") { exchange ->
            val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            val field = { name: String -> body?.get(name)?.jsonPrimitive?.content }
            val email = when (exchange.requestURI.path) {
                "/auth/signIn" -> field("email")?.takeIf { it.contains('@') && field("password") == password }
                "/auth/refresh" -> field("refreshToken")?.let(refreshTokens::get)
                else -> null
            } ?: return@createContext exchange.reply(400, """{"error":"INVALID_PASSWORD"}""")
            val userId = userIdOf(email)
            val (idToken, driveToken, refreshToken) = List(3) { UUID.randomUUID().toString() }
            users[idToken] = userId
            users[driveToken] = userId
            refreshTokens[refreshToken] = email
            exchange.reply(
                200,
                """{"userId":"$userId","email":"$email","idToken":"$idToken","refreshToken":"$refreshToken","driveAccessToken":"$driveToken"}""",
            )
        }
        server.createContext("/billing/credits") { exchange ->
            val user = exchange.user() ?: return@createContext exchange.reply(401, "{}")
            exchange.reply(200, """{"credits":${credits[user] ?: 0}}""")
        }
        server.createContext("/drive/") { exchange ->
            val user = exchange.user() ?: return@createContext exchange.reply(401, "{}")
            val (kind, name) = exchange.requestURI.rawPath.removePrefix("/drive/").split('/', limit = 2).let { it[0] to decode(it.getOrElse(1) { "" }) }
            val key = "$user/$name"
            when (exchange.requestMethod) {
                "PUT" -> {
                    val modified = exchange.requestURI.rawQuery?.substringAfter("modifiedTime=")?.toLongOrNull() ?: System.currentTimeMillis()
                    files[key] = modified to exchange.requestBody.readBytes()
                    exchange.reply(200, "{}")
                }
                "DELETE" -> exchange.reply(if (files.remove(key) != null) 200 else 404, "{}")
                else -> {
                    val file = files[key] ?: return@createContext exchange.reply(404, "{}")
                    if (kind == "meta") exchange.reply(200, """{"name":"$name","modifiedTimeMillis":${file.first}}""")
                    else exchange.reply(200, file.second)
                }
            }
        }
        server.createContext("/docs/") { exchange ->
            val parts = exchange.requestURI.rawPath.removePrefix("/docs/").split('/').map(::decode)
            if (exchange.user() != parts[0]) return@createContext exchange.reply(403, "{}")
            val key = parts.joinToString("/")
            when {
                exchange.requestMethod == "PUT" -> {
                    docs[key] = exchange.requestBody.readBytes().decodeToString()
                    exchange.reply(200, "{}")
                }
                parts.size == 2 -> exchange.reply(200, docs.filterKeys { it.startsWith("$key/") }.values.joinToString(",", "[", "]"))
                else -> exchange.reply(if (docs[key] != null) 200 else 404, docs[key] ?: "{}")
            }
        }
        server.start()
    }

    /** The billing stand-in answers no credits unless a test sets them here. */
    fun setCredits(email: String, amount: Long) {
        credits[userIdOf(email)] = amount
    }

    fun stop() = server.stop(0)

    private fun userIdOf(email: String) = "user-" + UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString().take(8)

    private fun decode(part: String) = URLDecoder.decode(part, Charsets.UTF_8)

    private fun HttpExchange.user() = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(users::get)

    private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray())

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }
}

/** Starts the stand-in: port from zenrivia.cloudStub.port (8770), password from zenrivia.cloudStub.password ("secret"). */
fun main() {
    val stub = CloudServiceStub(
        System.getProperty("zenrivia.cloudStub.password") ?: "secret",
        System.getProperty("zenrivia.cloudStub.port")?.toInt() ?: 8770,
    )
    println("Sign-in, cloud store and billing stand-in at ${stub.url}")
    Thread.currentThread().join()
}
