/*
 * Drives the desktop Gemini adapters, the define and summary handlers and read-aloud in a reader
 * window, with the adapters pointed at stub.url and stub.ttsUrl and speech counted through
 * stub.spokenTexts. Each test gets a fresh temporary dir, so the settings store, voice cache,
 * summary cache and library database start empty, and the stub is stopped after each test. The
 * zenrivia.ttsAudio system property is set to "none" for the whole class and restored afterwards.
 * The helpers build keyed adapters, a two-chapter session in window "w", and the long argument
 * lists of toggleReaderCloudTts and DefineSelectionHandler, so each test passes only what it
 * varies.
 */
package com.zenrivia.reader.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ReaderAiByokSettings
import com.zenrivia.reader.shared.ReaderAiFeature
import com.zenrivia.reader.shared.ReaderExtrasState
import com.zenrivia.reader.shared.ReaderTtsCacheSummary
import com.zenrivia.reader.shared.ReaderTtsChunk
import com.zenrivia.reader.shared.ReaderTtsPlanner
import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.SharedFeaturePolicy
import com.zenrivia.reader.shared.SharedLibraryStateProjector
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.SummarizationResult
import com.zenrivia.reader.shared.reader.ReaderEngine
import com.zenrivia.reader.shared.reader.ReaderPage
import com.zenrivia.reader.shared.reader.ReaderSemanticBlock
import com.zenrivia.reader.shared.reader.ReaderSessionState
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.ReaderViewState
import com.zenrivia.reader.shared.reader.SharedJvmBook
import com.zenrivia.reader.shared.reader.SharedJvmBookChapter
import com.zenrivia.reader.shared.ui.SharedStringResolver
import com.zenrivia.reader.shared.withTtsReplacements
import com.zenrivia.reader.stubs.AiServiceStub
import java.awt.Rectangle
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AiAndSpeechTest {
    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * directory and its own stub.
     */
    @TempDir
    lateinit var dir: File
    private val stub = AiServiceStub()
    /**
     * Settings with a Gemini key; tests that pass ReaderAiByokSettings() instead run with no key.
     */
    private val keyed = ReaderAiByokSettings(geminiKey = "key")

    @AfterEach
    fun stop() = stub.stop()

    companion object {
        // Read when the companion is initialised, before dropAudio changes it, so restoreAudio can
        // put back the earlier value or clear the property if it had none.
        private val ttsAudio = System.getProperty("zenrivia.ttsAudio")

        @JvmStatic @BeforeAll
        fun dropAudio() {
            System.setProperty("zenrivia.ttsAudio", "none")
        }

        @JvmStatic @AfterAll
        fun restoreAudio() {
            if (ttsAudio == null) System.clearProperty("zenrivia.ttsAudio") else System.setProperty("zenrivia.ttsAudio", ttsAudio)
        }
    }

    /**
     * The speech adapter caches under dir/tts and is configured at once, so its availability
     * follows whether the given settings have a key.
     */
    private fun tts(settings: ReaderAiByokSettings = keyed) = DesktopGeminiCloudTtsAdapter(stub.ttsUrl, File(dir, "tts")).apply { configure(settings) }
    private fun ai(settings: ReaderAiByokSettings = keyed) = DesktopGeminiAiAdapter({ settings }, stub.url)
    /**
     * Each text becomes one chunk whose two leading numbers are its position in the list and whose
     * offsets run from 0 to its length.
     */
    private fun chunks(vararg texts: String) = texts.mapIndexed { i, text -> ReaderTtsChunk(i, i, 0, text.length, text) }

    private val book = BookItem("b", null, "Novel", FileType.EPUB)
    /**
     * Pages 0 and 1 belong to chapter 0 and page 2 to chapter 1, with page 0 current. Reading to
     * the end of the chapter from here therefore covers two pages.
     */
    private fun session(): ReaderSessionState {
        val chapters = listOf("One", "Two").map { SharedJvmBookChapter(it, "", "", emptyList()) }
        val pages = listOf("First page of one.", "Second page of one.", "Chapter two.")
            .mapIndexed { i, text -> ReaderPage(i, if (i < 2) 0 else 1, 0, listOf(ReaderSemanticBlock.Text(text))) }
        return ReaderSessionState(ReaderViewState(SharedJvmBook("Novel", null, chapters, emptyMap()), ReaderSettings(), IntSize(400, 600), pages, 0), null, emptyList(), emptyList())
    }
    private fun windows() = mutableStateOf(listOf(DesktopReaderWindowState("w", "b", book, 1, DesktopReaderWindowContent.Text(session(), book))))

    /**
     * Starts chapter read-aloud for window "w", with empty state for everything else the call
     * needs and a library database in the temporary dir.
     */
    private fun readAloud(windows: androidx.compose.runtime.MutableState<List<DesktopReaderWindowState>>, adapter: DesktopGeminiCloudTtsAdapter, scope: CoroutineScope) =
        toggleReaderCloudTts(
            "w", ReaderTtsReadScope.CHAPTER, ConcurrentHashMap(), ReaderEngine(), windows, mutableStateOf(SharedReaderScreenState()),
            mutableStateOf(emptySet()), mutableStateOf(emptyMap()), mutableStateOf(emptySet()), SharedLibraryStateProjector(), mutableStateOf(emptyList()),
            mutableStateOf(emptyList()), AtomicReference(null), scope, mutableStateOf(emptyList()), DesktopLibraryDatabase(File(dir, "library.db")),
            ConcurrentHashMap(), mutableStateOf(emptyMap()), mutableStateOf(emptySet()), SharedStringResolver(), adapter, mutableStateOf(keyed),
        )

    /**
     * Builds a DefineSelectionHandler and calls it at once with a selection covering the whole
     * text. By default the entitlement check always answers false.
     */
    private fun define(text: String, requestId: androidx.compose.runtime.MutableState<Long>, dismissed: androidx.compose.runtime.MutableState<Long?>,
                       extras: androidx.compose.runtime.MutableState<ReaderExtrasState>, scope: CoroutineScope,
                       settings: ReaderAiByokSettings = keyed, entitlement: (ReaderAiFeature, String?) -> Boolean = { _, _ -> false }) =
        DefineSelectionHandler(settings, entitlement, scope, requestId, dismissed, extras, ai(settings), {}, null, 0,
            mutableStateOf<SummarizationResult?>(null), DesktopSummaryCacheStore(File(dir, "summaries")))(DesktopPdfTextSelection(0, text.length, text, emptyList()))

    /**
     * Saving settings through the handler should trim the key, persist it, configure the adapter
     * and mark speech available in open windows.
     */
    @Test
    fun `an API key and voice saved in settings are kept across a reload and make speech available`() {
        val store = DesktopAiByokStore(File(dir, "ai.properties"))
        val adapter = tts(ReaderAiByokSettings())
        val windows = windows()
        // Unconfined runs launched work in the caller until its first suspension, so the handler's
        // work has run before the scope is cancelled.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        ReaderAiByokSettingsHandler(adapter, scope, mutableStateOf(ReaderAiByokSettings()), SnackbarHostState(), SharedStringResolver(), windows,
            SharedFeaturePolicy(false) {}, DesktopBuildProfile(), false, mutableStateOf(SharedReaderScreenState()), store)(ReaderAiByokSettings(" key ", voiceId = "Puck"))
        scope.cancel()
        // A fresh store loads the saved file, and the key " key " comes back trimmed to "key".
        assertEquals(ReaderAiByokSettings("key", voiceId = "Puck"), DesktopAiByokStore(File(dir, "ai.properties")).load())
        assertTrue(adapter.isAvailable())
        // The open text window's own state is updated as well as the adapter.
        assertTrue((windows.value.single().content as DesktopReaderWindowContent.Text).extrasState.cloudTts.isAvailable)
    }

    /**
     * Summaries should arrive as growing partial texts and, on a second request, come from the
     * cache.
     */
    @Test
    fun `a page summary streams in pieces onto the screen and is then read from the cache`() {
        val file = File(dir, "page.pptx")
        // A one-slide presentation with a single text box is the document being summarized.
        XMLSlideShow().use { show ->
            show.createSlide().createTextBox().apply { anchor = Rectangle(20, 20, 680, 100) }.setText("Rain fell. Cats sleep and cats chase other cats daily. Dogs bark.")
            file.outputStream().use(show::write)
        }
        val shown = mutableListOf<String>()
        // Records every non-null summary set, trimmed, so the partial results of the stream can be
        // checked after the call.
        val summary = object : MutableState<SummarizationResult?> {
            override var value: SummarizationResult? = null
                set(result) { field = result.also { shown += listOfNotNull(it?.summary?.trim()) } }
            override fun component1() = value
            override fun component2(): (SummarizationResult?) -> Unit = { value = it }
        }
        val loading = mutableStateOf(false)
        val document = DesktopPdfium.loadPptx(file)
        // force = false lets the second call use the summary cached by the first.
        fun summarize() = runBlocking {
            generatePdfHubSummary(0, DesktopSummaryCacheStore(File(dir, "summaries")), { _, _ -> false }, this, document, SharedStringResolver(), summary, loading, ai(), {}, force = false)
        }
        try {
            summarize()
            val texts = shown.distinct()
            // More than one distinct text must appear, and each must be a prefix of the final one,
            // which shows the summary grew in pieces.
            assertTrue(texts.size > 1 && texts.all { texts.last().startsWith(it) }, "$texts")
            assertFalse(loading.value)
            summarize()
            // The second call should give the final text of the first, marked as read from the
            // cache.
            assertEquals(SummarizationResult(texts.last(), fromCache = true), summary.value)
        } finally {
            // The document is closed even when an assertion fails.
            document.close()
        }
    }

    /**
     * The handler should trim the selection and show the whole streamed definition.
     */
    @Test
    fun `define shows the streamed definition of the selection`() {
        val extras = mutableStateOf(ReaderExtrasState())
        runBlocking { define("  photosynthesis ", mutableStateOf(0L), mutableStateOf(null), extras, this) }
        val result = extras.value.aiResult
        assertEquals(ReaderAiFeature.DEFINE, result.feature)
        assertFalse(result.isLoading)
        // The padded selection "  photosynthesis " is stored trimmed.
        assertEquals("photosynthesis", result.sourceText)
        // The expected text is whatever the adapter itself streams for the trimmed word, so the
        // test does not depend on the stub's wording.
        assertEquals(runBlocking { ai().summarizeStreaming("photosynthesis", { _, _ -> }, {}, ReaderAiFeature.DEFINE) }.summary, result.text)
    }

    /**
     * A dismissed request and a superseded request must both leave the screen unchanged.
     */
    @Test
    fun `a late answer is dropped once dismissed or superseded by a newer request`() {
        val requestId = mutableStateOf(0L)
        val dismissed = mutableStateOf<Long?>(null)
        val extras = mutableStateOf(ReaderExtrasState())
        runBlocking {
            define("alpha", requestId, dismissed, extras, this)
            // dismissed is set to the latest request id inside the same runBlocking, before the
            // block waits for the launched work, so that answer is expected to be thrown away.
            dismissed.value = requestId.value
        }
        // The dismissed answer leaves the result text empty.
        assertEquals("", extras.value.aiResult.text)
        runBlocking {
            define("alpha", requestId, dismissed, extras, this)
            // The second define starts a newer request, so only the answer for "beta" may be
            // shown.
            define("beta", requestId, dismissed, extras, this)
        }
        assertTrue(extras.value.aiResult.text.startsWith("“beta”"), extras.value.aiResult.text)
    }

    /**
     * Chunks should be spoken in order with progress reported for each, and cached chunks should
     * not be sent again.
     */
    @Test
    fun `chunks are spoken in order with progress, and spoken again from the cache`() {
        val adapter = tts()
        val started = mutableListOf<Int>()
        runBlocking { adapter.speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("Alpha.", "Beta.", "Gamma.")) { started += it } }
        assertEquals(listOf(0, 1, 2), started)
        // Three chunks reach the stub once each.
        assertEquals(3, stub.spokenTexts.get())
        // The cache is counted under the voice "Kore", although the keyed settings set no voice.
        assertEquals(3, adapter.cacheSummary("Book", "Kore").chunkCount)
        runBlocking { adapter.speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("Alpha.", "Beta.")) {} }
        // Both chunks of the second run are already cached, so the stub's count stays at 3.
        assertEquals(3, stub.spokenTexts.get())
    }

    /**
     * Pausing should hold back the next chunk, and stop should end the run.
     */
    @Test
    fun `pause holds the next chunk until resumed, and stop ends speaking`() {
        val adapter = tts()
        val starts = mutableListOf<Long>()
        runBlocking {
            adapter.speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("Alpha.", "Beta.")) { index ->
                starts += System.nanoTime()
                if (index == 0) {
                    adapter.pause()
                    // The first chunk pauses speaking and schedules a resume 400 ms later in the
                    // same runBlocking scope.
                    launch { delay(400); adapter.resume() }
                }
            }
        }
        // 400_000_000 ns is the 400 ms the resume waits, so the second chunk cannot start sooner
        // than that.
        assertTrue(starts[1] - starts[0] >= 400_000_000L)
        val started = mutableListOf<Int>()
        // Calling stop from the first chunk's callback ends the run with a CancellationException,
        // and the second chunk never starts.
        assertThrows<CancellationException> {
            runBlocking { adapter.speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("One.", "Two.")) { started += it; adapter.stop() } }
        }
        assertEquals(listOf(0), started)
    }

    /**
     * Clearing the voice cache for a book and voice should leave an empty cache summary.
     */
    @Test
    fun `clearing the voice cache empties it for the book and voice`() {
        val adapter = tts()
        runBlocking { adapter.speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("Alpha.")) {} }
        adapter.clearBookCacheForSpeaker("Book", "Kore")
        assertEquals(ReaderTtsCacheSummary(), adapter.cacheSummary("Book", "Kore"))
    }

    /**
     * A failed turn should end speaking with the service's error message.
     */
    @Test
    fun `a failed turn ends speaking with the service's message`() {
        // A single blank chunk gives the service nothing to speak, and its message comes back as
        // an IllegalStateException.
        val error = assertThrows<IllegalStateException> { runBlocking { tts().speakChunks("Book", ReaderTtsReadScope.PAGE, chunks(" ")) {} } }
        assertEquals("No text to speak", error.message)
    }

    /**
     * Reading a chapter aloud in a text book should speak each page and turn the pages with it.
     */
    @Test
    fun `a text book reads its chapter aloud, turning pages with the chunks`() {
        val windows = windows()
        runBlocking { readAloud(windows, tts(), this) }
        val content = windows.value.single().content as DesktopReaderWindowContent.Text
        // Two texts are spoken for the two pages of chapter 0, and page 2 in chapter 1 is not
        // read.
        assertEquals(2, stub.spokenTexts.get())
        // The window has moved from page 0 to page 1, the last page spoken.
        assertEquals(1, content.session.reader.currentPageIndex)
        assertEquals("Finished", content.extrasState.cloudTts.statusMessage)
    }

    /**
     * Without a key, every paid path should refuse with a credits message and never reach the
     * stub.
     */
    @Test
    fun `without a key the paid path refuses with the credits message`() {
        // Summarizing without a key returns the credits message as an error instead of throwing.
        assertEquals(DesktopGeminiAiAdapter.AI_CREDITS_REQUIRED, runBlocking { ai(ReaderAiByokSettings()).summarizeStreaming("Text.", { _, _ -> }, {}) }.error)
        val error = assertThrows<IllegalStateException> { runBlocking { tts(ReaderAiByokSettings()).speakChunks("Book", ReaderTtsReadScope.PAGE, chunks("A.")) {} } }
        assertEquals(DesktopGeminiCloudTtsAdapter.CLOUD_TTS_CREDITS_REQUIRED, error.message)
        val windows = windows()
        // Through the window flow the same speech refusal becomes the window's cloudTts error
        // message.
        runBlocking { readAloud(windows, tts(ReaderAiByokSettings()), this) }
        assertEquals(DesktopGeminiCloudTtsAdapter.CLOUD_TTS_CREDITS_REQUIRED, (windows.value.single().content as DesktopReaderWindowContent.Text).extrasState.cloudTts.errorMessage)
        val notices = mutableListOf<String>()
        val extras = mutableStateOf(ReaderExtrasState())
        // The entitlement check built by desktopReaderAiEntitlementRequired posts its notice to
        // the list, and define shows no content.
        runBlocking { define("word", mutableStateOf(0L), mutableStateOf(null), extras, this, ReaderAiByokSettings(), desktopReaderAiEntitlementRequired({ ReaderAiByokSettings() }, notices::add)) }
        assertEquals(listOf(DesktopGeminiAiAdapter.AI_CREDITS_REQUIRED), notices)
        assertFalse(extras.value.aiResult.hasContent)
        // Across all these refusals not a single text reached the stub.
        assertEquals(0, stub.spokenTexts.get())
    }

    /**
     * The planner should cut long text into whole sentences within MAX_CHUNK_CHARS, keeping each
     * chunk's offsets.
     */
    @Test
    fun `read-aloud cuts long text into whole sentences within the chunk size limit`() {
        val text = (1..40).joinToString(" ") { "Sentence number $it is here." }
        // The text is planned for page 3, starting at offset 100 within it.
        val planned = ReaderTtsPlanner.chunksForText(text, 3, startOffset = 100)
        assertTrue(planned.size > 1 && planned.all { it.text.length <= ReaderTtsPlanner.MAX_CHUNK_CHARS && it.pageIndex == 3 })
        // Joining the chunks with single spaces gives back the original text, so each cut falls on
        // a space between sentences.
        assertEquals(text, planned.joinToString(" ") { it.text })
        // Subtracting the start offset of 100 maps each chunk's offsets back onto the text,
        // trimmed.
        assertTrue(planned.all { text.substring(it.startOffset - 100, it.endOffset - 100).trim() == it.text })
    }

    /**
     * Replacements should match whole words only; global ones apply to every book and per-book
     * ones only to their own path.
     */
    @Test
    fun `replacements apply to whole words, for every book and for their own book only`() {
        val prefs = ReaderTtsReplacementPreferences(mapOf("Dr" to "Doctor"), mapOf("/a.pdf" to mapOf("NASA" to "nasa")))
        val source = chunks("Dr Who met nasa and NASA at the Drive.")
        // "Dr" becomes "Doctor" but "Drive" stays, and NASA changes only because the path is
        // "/a.pdf".
        assertEquals("Doctor Who met nasa and nasa at the Drive.", source.withTtsReplacements(prefs, "/a.pdf").single().text)
        // For "/b.pdf" only the global replacement applies, so "NASA" is kept.
        assertEquals("Doctor Who met nasa and NASA at the Drive.", source.withTtsReplacements(prefs, "/b.pdf").single().text)
    }
}
