package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.AiAdapter
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.SummarizationResult
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The AI service behind the hub's page summary and the selection's definition: the text goes to
 * zenrivia.aiServiceUrl (default http://localhost:8771) with the user's own key, and the answer comes
 * back as lines of JSON, each with a piece of text or the request's cost and free requests left.
 * Without a key the paid path applies, and this build has no credits to spend, so it refuses.
 */
class DesktopGeminiAiAdapter(
    private val settings: () -> ReaderAiByokSettings,
    private val serviceUrl: String = System.getProperty("zenrivia.aiServiceUrl") ?: "http://localhost:8771",
) : AiAdapter {
    private val client = HttpClient.newHttpClient()

    override suspend fun summarizeStreaming(
        text: String,
        onMetadata: (cost: Double?, freeRemaining: Int?) -> Unit,
        onChunk: (String) -> Unit,
        feature: ReaderAiFeature,
    ): SummarizationResult {
        val key = settings().sanitized().geminiKey
        if (key.isBlank()) return SummarizationResult(summary = null, error = AI_CREDITS_REQUIRED)
        val answer = StringBuilder()
        var usage = DesktopPaidAiUsage()
        return runCatching {
            streamLines(key, feature, text).collect { line ->
                line.chunk?.let { piece ->
                    answer.append(piece)
                    onChunk(piece)
                }
                if (line.cost != null || line.freeRemaining != null) {
                    usage = DesktopPaidAiUsage(line.cost ?: usage.cost, line.freeRemaining ?: usage.freeRemaining)
                    onMetadata(line.cost, line.freeRemaining)
                }
            }
            SummarizationResult(answer.toString().trim(), cost = usage.cost, freeRequestsRemaining = usage.freeRemaining)
        }.getOrElse { SummarizationResult(summary = null, error = it.message ?: "The AI request failed.") }
    }

    /** The answer's lines, read off the UI thread and handed on where the caller collects. */
    private fun streamLines(key: String, feature: ReaderAiFeature, text: String) = flow {
        val body = buildJsonObject {
            put("feature", feature.name)
            put("text", text)
        }.toString()
        val request = HttpRequest.newBuilder(URI("$serviceUrl/v1/stream"))
            .header("x-goog-api-key", key)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofLines())
        response.body().use { lines ->
            if (response.statusCode() != 200) error(lines.iterator().asSequence().joinToString(" ").ifBlank { "AI service error ${response.statusCode()}" })
            for (line in lines.iterator()) {
                if (line.isBlank()) continue
                val fields = Json.parseToJsonElement(line).jsonObject
                emit(
                    DesktopPaidAiStreamLine(
                        chunk = fields["chunk"]?.jsonPrimitive?.content,
                        cost = fields["cost"]?.jsonPrimitive?.doubleOrNull,
                        freeRemaining = fields["freeRemaining"]?.jsonPrimitive?.intOrNull,
                    ),
                )
            }
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        const val AI_CREDITS_REQUIRED =
            "AI features need a signed-in account with credits. Pro and credits can only be purchased from the Android app."
    }
}
