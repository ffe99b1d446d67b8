// STAND-IN: not the real AI or speech services. A small loopback replacement for runs and tests on
// this machine, answering the calls the app's adapters make:
// - POST /v1/stream (HTTP): {"feature","text"} with the key in x-goog-api-key; answers lines of JSON,
//   the text in pieces ({"chunk"}) then the usage ({"cost","freeRemaining"}). A summary is the
//   text's best-scored sentences (by how often their words occur in it); a definition describes the
//   term sent. No key: 401.
// - WebSocket /tts: after {"setup":{"voice"}}, each {"text"} gets 16-bit mono 24 kHz PCM made from
//   that text (a tone per letter, pitch by letter and voice, silence between words) and
//   {"turnComplete":true}; blank text gets {"error"}. A connection without a key is closed with 1008.
package com.zenrivia.reader.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class AiServiceStub(port: Int = 0, ttsPort: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val speech = SpeechServer(if (ttsPort == 0) ServerSocket(0).use { it.localPort } else ttsPort)
    val url = "http://${http.address.address.hostAddress}:${http.address.port}"
    val ttsUrl = "ws://${http.address.address.hostAddress}:${speech.port}/tts"
    private val freeRequests = AtomicInteger(100)
    /** How many texts the speech service has turned into audio. */
    val spokenTexts = AtomicInteger()

    init {
        http.createContext("/v1/stream") { exchange ->
            val key = exchange.requestHeaders.getFirst("x-goog-api-key").orEmpty()
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val text = body["text"]?.jsonPrimitive?.content.orEmpty()
            if (key.isBlank() || text.isBlank()) {
                exchange.sendResponseHeaders(if (key.isBlank()) 401 else 400, 0)
                exchange.responseBody.use { it.write((if (key.isBlank()) "API key missing" else "No text").toByteArray()) }
                return@createContext
            }
            val answer = if (body["feature"]?.jsonPrimitive?.content == "DEFINE") define(text) else summarize(text)
            exchange.responseHeaders.add("content-type", "application/x-ndjson")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                answer.split(" ").chunked(3).forEach { words ->
                    out.write((buildJsonObject { put("chunk", words.joinToString(" ", postfix = " ")) }.toString() + "\n").toByteArray())
                    out.flush()
                }
                out.write((buildJsonObject { put("cost", 0.0); put("freeRemaining", freeRequests.decrementAndGet()) }.toString() + "\n").toByteArray())
            }
        }
        http.start()
        speech.isReuseAddr = true
        speech.start()
        speech.started.await()
    }

    fun stop() {
        http.stop(0)
        speech.stop(1000)
    }

    private fun summarize(text: String): String {
        val sentences = text.split(Regex("""(?<=[.!?])\s+""")).map { it.trim() }.filter { it.isNotEmpty() }
        val words = { s: String -> Regex("""\p{L}{4,}""").findAll(s.lowercase()).map { it.value }.toList() }
        val counts = words(text).groupingBy { it }.eachCount()
        val best = sentences.withIndex()
            .sortedByDescending { (_, s) -> words(s).sumOf { counts.getValue(it) }.toDouble() / (words(s).size + 1) }
            .take(2).sortedBy { it.index }.map { it.value }
        return best.joinToString(" ").ifBlank { "Nothing to summarize." }
    }

    private fun define(text: String): String {
        val term = text.trim().replace(Regex("""\s+"""), " ")
        val wordCount = term.split(" ").size
        return "“$term”: a term of $wordCount word${if (wordCount == 1) "" else "s"} and ${term.count { it.isLetter() }} letters, " +
            "beginning with ‘${term.first()}’ and ending with ‘${term.last()}’."
    }

    private inner class SpeechServer(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
        val started = CountDownLatch(1)
        private val voices = ConcurrentHashMap<WebSocket, String>()

        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            if (handshake.getFieldValue("x-goog-api-key").isBlank()) conn.close(1008, "API key missing")
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val fields = Json.parseToJsonElement(message).jsonObject
            fields["setup"]?.let { setup -> voices[conn] = setup.jsonObject["voice"]?.jsonPrimitive?.content.orEmpty() }
            val text = fields["text"]?.jsonPrimitive?.content ?: return
            if (text.isBlank()) return conn.fail("No text to speak")
            val pcm = synthesize(text, voices[conn].orEmpty())
            spokenTexts.incrementAndGet()
            pcm.asList().chunked(32_768).forEach { conn.send(it.toByteArray()) }
            conn.send(buildJsonObject { put("turnComplete", JsonPrimitive(true)) }.toString())
        }

        private fun WebSocket.fail(message: String) = send(buildJsonObject { put("error", message) }.toString())

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            voices.remove(conn)
        }

        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
    }

    /** 60 ms a character: a tone for a letter or digit, pitched by it and the voice; silence otherwise. */
    private fun synthesize(text: String, voice: String): ByteArray {
        val samplesPerChar = 24_000 * 60 / 1000
        val buffer = ByteBuffer.allocate(text.length * samplesPerChar * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEach { c ->
            val frequency = if (c.isLetterOrDigit()) 180.0 + (c.lowercaseChar().code % 32) * 15 + voice.hashCode().mod(40) else 0.0
            repeat(samplesPerChar) { i -> buffer.putShort((sin(2 * PI * frequency * i / 24_000) * 8_000).toInt().toShort()) }
        }
        return buffer.array()
    }
}

/**
 * Starts the stand-in: HTTP on zenrivia.aiStub.port (8771), speech on zenrivia.aiStub.ttsPort (8772).
 * Point the app at it with -Dzenrivia.aiServiceUrl and -Dzenrivia.ttsServiceUrl as printed.
 */
fun main() {
    val stub = AiServiceStub(System.getProperty("zenrivia.aiStub.port")?.toInt() ?: 8771, System.getProperty("zenrivia.aiStub.ttsPort")?.toInt() ?: 8772)
    println("AI stand-in: -Dzenrivia.aiServiceUrl=${stub.url} -Dzenrivia.ttsServiceUrl=${stub.ttsUrl}")
    Thread.currentThread().join()
}
