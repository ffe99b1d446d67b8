/*
 * Wraps sequence chunks as a Kotlin Grouping keyed by chapter title, for per-chapter eachCount,
 * fold or aggregate.
 */
package com.zenrivia.reader.desktop

/** Groups sequence chunks by their chapter title. */
private class ChapterTitleGrouping(
    private val source: Iterable<DesktopTtsSequenceChunk>,
) : Grouping<DesktopTtsSequenceChunk, String> {
    override fun sourceIterator(): Iterator<DesktopTtsSequenceChunk> = source.iterator()

    /**
     * Chunks with equal titles fall into one group.
     */
    override fun keyOf(element: DesktopTtsSequenceChunk): String = element.chapterTitle
}
