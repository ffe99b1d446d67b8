/*
 * Builds the list of spoken chunks for a PDF cloud text-to-speech run.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ReaderTtsReadScope
import com.zenrivia.reader.shared.ReaderTtsReplacementPreferences
import com.zenrivia.reader.shared.ui.SharedStringResolver
import com.zenrivia.reader.shared.withTtsReplacements

/**
 * Gathers the chunks for the read scope, starting at pageIndex, and drops blank ones. It then
 * applies the per-document replacements, keyed by document.path. Because blank chunks are dropped
 * first, a chunk that a replacement makes blank is still kept.
 */
internal fun pdfCloudTtsChunks(
    readScope: ReaderTtsReadScope,
    pageIndex: Int,
    ttsReplacementPreferences: ReaderTtsReplacementPreferences,
    document: DesktopPdfDocument,
    stringResolver: SharedStringResolver,
) = pdfTtsChunksForScope(
    pageIndex = pageIndex,
    document = document,
    stringResolver = stringResolver,
    readScope = readScope,
    startPageIndex = pageIndex,
).filter { it.text.isNotBlank() }.withTtsReplacements(
    ttsReplacementPreferences,
    document.path,
)
