package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderTtsCacheSummary
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsReadScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CompletionStage
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cloud speech (read-aloud). Each chunk's text goes over one WebSocket session to the speech
 * service (zenrivia.ttsServiceUrl, default ws://localhost:8772/tts), which answers with 16-bit mono
 * PCM and a turn-complete message. Audio is kept per book and voice in the data folder's tts-cache
 * and played on the machine's sound output; where there is none (or zenrivia.ttsAudio=none) it goes
 * to a stand-in sink that drops it, and chunks still advance one by one.
 */
class DesktopGeminiCloudTtsAdapter(
    private val serviceUrl: String = System.getProperty("zenrivia.ttsServiceUrl") ?: "ws://localhost:8772/tts",
    private val cacheRoot: File = File(desktopDataDir(), "tts-cache"),
) {
    @Volatile private var settings = ReaderAiByokSettings()
    @Volatile private var paused = false
    @Volatile private var stopped = false
    private val sessionLock = Mutex()
    private var webSocket: WebSocket? = null
    private var socketSettings: ReaderAiByokSettings? = null
    private val turnAudio = ByteArrayOutputStream()
    private var turnComplete = CompletableDeferred<Unit>()
    private var failure = CompletableDeferred<Throwable>()

    /** The key, model and voice that speech runs with, from the settings. */
    fun configure(next: ReaderAiByokSettings) {
        settings = next.sanitized()
    }

    /** Speech needs the user's own key; credits bought elsewhere don't reach this build. */
    fun isAvailable(): Boolean = settings.isCloudTtsAvailable()

    /**
     * Speaks [chunks] in order; [listener] hears each chunk's index (in [chunks]) as it starts.
     * Returns when the last has played; a failure, a cancelled caller or [stop] ends it early.
     */
    suspend fun speakChunks(
        title: String,
        scope: ReaderTtsReadScope,
        chunks: List<ReaderTtsChunk>,
        listener: suspend (Int) -> Unit,
    ) {
        check(isAvailable()) { CLOUD_TTS_CREDITS_REQUIRED }
        val current = settings
        stopped = false
        paused = false
        logDesktopTts("adapter_speak title=\"${logPreview(title)}\" scope=${scope.name} chunks=${chunks.size}")
        chunks.forEachIndexed { index, chunk ->
            if (stopped) throw CancellationException("Cloud TTS stopped")
            listener(index)
            val file = cacheFile(title, current.ttsSpeakerId, current.ttsModel + "\n" + chunk.text)
            val audio = if (file.isFile) file.readBytes() else synthesize(current, chunk.text).also { pcm ->
                file.parentFile.mkdirs()
                file.writeBytes(pcm)
            }
            play(audio)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** Ends playback now: the session that was speaking stops at its next slice of audio, and speaks no further chunk. */
    fun stop() {
        stopped = true
        paused = false
    }

    fun cacheSummary(bookTitle: String, speakerId: String): ReaderTtsCacheSummary {
        val files = bookCacheDir(bookTitle, speakerId).listFiles().orEmpty().filter { it.isFile }
        return ReaderTtsCacheSummary(chunkCount = files.size, bytes = files.sumOf { it.length() })
    }

    fun clearBookCacheForSpeaker(bookId: String, preferredSpeakerId: String) {
        bookCacheDir(bookId, preferredSpeakerId).deleteRecursively()
    }

    private fun bookCacheDir(book: String, speakerId: String) = File(File(cacheRoot, speakerId.replace(Regex("[^A-Za-z0-9_-]"), "_")), sha256(book))

    private fun cacheFile(book: String, speakerId: String, key: String) = File(bookCacheDir(book, speakerId), sha256(key) + ".pcm")

    /** One turn on the session: the chunk's text out, its audio back until the turn completes. */
    private suspend fun synthesize(current: ReaderAiByokSettings, text: String): ByteArray = sessionLock.withLock {
        runCatching {
            val socket = ensureWebSocket(current)
            synchronized(turnAudio) { turnAudio.reset() }
            turnComplete = CompletableDeferred()
            failure = CompletableDeferred()
            socket.sendText(buildJsonObject { put("text", text) }.toString(), true).await()
            awaitTurnCompleteOrFailure(turnComplete, failure)
            synchronized(turnAudio) { turnAudio.toByteArray() }
        }.getOrElse { error ->
            webSocket?.abort()
            webSocket = null
            throw error
        }
    }

    private suspend fun ensureWebSocket(current: ReaderAiByokSettings): WebSocket {
        webSocket?.takeIf { !it.isOutputClosed && !it.isInputClosed && socketSettings == current }?.let { return it }
        webSocket?.abort()
        val uri = URI("$serviceUrl?model=${URLEncoder.encode(current.ttsModel, Charsets.UTF_8)}")
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .header("x-goog-api-key", current.geminiKey)
            .buildAsync(uri, SessionListener())
            .await()
        socket.sendText(buildJsonObject { put("setup", buildJsonObject { put("voice", current.voiceId) }) }.toString(), true).await()
        webSocket = socket
        socketSettings = current
        return socket
    }

    /** Audio frames add to the turn's audio; a text frame completes the turn or reports its failure. */
    private inner class SessionListener : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            val bytes = ByteArray(data.remaining()).also { data.get(it) }
            synchronized(turnAudio) { turnAudio.write(bytes) }
            webSocket.request(1)
            return null
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = runCatching { Json.parseToJsonElement(text.toString()).jsonObject }.getOrNull()
                text.clear()
                val error = message?.get("error")?.jsonPrimitive?.content
                when {
                    error != null -> failure.complete(IllegalStateException(error))
                    message?.get("turnComplete") == JsonPrimitive(true) -> turnComplete.complete(Unit)
                }
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            failure.complete(IllegalStateException(reason.ifBlank { "Speech service closed the session ($statusCode)." }))
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            failure.complete(error)
        }
    }

    private suspend fun play(pcm: ByteArray) = withContext(Dispatchers.IO) {
        val dropAudio = System.getProperty("zenrivia.ttsAudio") == "none"
        val line = if (dropAudio) null else openLine()
        try {
            var offset = 0
            while (offset < pcm.size) {
                ensureActive()
                if (stopped) break
                if (paused) {
                    delay(50)
                    continue
                }
                val length = minOf(SLICE_BYTES, pcm.size - offset)
                // The stand-in sink takes the audio's own time, so progress follows as it would aloud.
                if (line != null) line.write(pcm, offset, length) else if (!dropAudio) delay(length * 1000L / BYTES_PER_SECOND)
                offset += length
            }
            if (!stopped) line?.drain()
        } finally {
            line?.close()
        }
    }

    /** The sound output, or null (the stand-in sink) where the machine has none. */
    private fun openLine(): SourceDataLine? =
        runCatching { AudioSystem.getSourceDataLine(PCM_FORMAT).apply { open(PCM_FORMAT); start() } }.getOrNull()

    companion object {
        /** 24 kHz, 16-bit, mono, little-endian: what the speech service sends. */
        val PCM_FORMAT = AudioFormat(24_000f, 16, 1, true, false)
        private const val SLICE_BYTES = 4_800
        private const val BYTES_PER_SECOND = 48_000
        const val CLOUD_TTS_CREDITS_REQUIRED =
            "Cloud TTS needs a signed-in account with credits. Pro and credits can only be purchased from the Android app."

        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    }
}
