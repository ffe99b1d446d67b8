package com.zenrivia.reader.shared

/**
 * The user's own AI key and the read-aloud voice. With a key set, summaries, definitions and cloud
 * speech run on it; without one they need the account's credits.
 */
data class ReaderAiByokSettings(
    val geminiKey: String = "",
    val ttsModel: String = DEFAULT_TTS_MODEL,
    val voiceId: String = DEFAULT_VOICE_ID,
) {
    /** The voice the speech cache is kept under. */
    val ttsSpeakerId: String get() = voiceId

    val areReaderAiFeaturesAvailable: Boolean get() = geminiKey.isNotBlank()

    fun isCloudTtsAvailable(): Boolean = geminiKey.isNotBlank()

    /** Surrounding blanks trimmed; an empty model or voice falls back to the default. */
    fun sanitized(): ReaderAiByokSettings = ReaderAiByokSettings(
        geminiKey = geminiKey.trim(),
        ttsModel = ttsModel.trim().ifBlank { DEFAULT_TTS_MODEL },
        voiceId = voiceId.trim().ifBlank { DEFAULT_VOICE_ID },
    )

    companion object {
        const val DEFAULT_TTS_MODEL = "gemini-2.5-flash-preview-tts"
        const val DEFAULT_VOICE_ID = "Kore"
        /** The voices the settings offer. */
        val VOICES = listOf("Kore", "Puck", "Charon", "Aoede", "Fenrir", "Leda")
    }
}
