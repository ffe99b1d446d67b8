package com.zenrivia.reader.shared.opds

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import javax.xml.parsers.DocumentBuilderFactory

class OpdsFeedParsingTest {
    private fun parse(body: String) = parseOpdsFeed(
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse("""<feed xmlns="http://www.w3.org/2005/Atom" xmlns:pse="http://vaemendis.net/opds-pse/ns">$body</feed>""".byteInputStream())
            .documentElement,
        "http://host/opds/catalog/root.xml",
    )

    @Test
    fun resolvesRelativeLinksAndReadsNextSearchNavigationAcquisitionAndStreamLinks() {
        val feed = parse(
            """<title>Root</title>
            <link rel="next" href="?page=2"/><link rel="search" type="application/atom+xml" href="/find?q={searchTerms}"/>
            <entry><title>Sub</title><id>n1</id>
              <link rel="alternate" type="application/atom+xml;type=entry;profile=opds-catalog" href="n1.xml"/>
              <link rel="subsection" type="application/atom+xml;profile=opds-catalog" href="../sub.xml"/></entry>
            <entry><title>Book</title><author><name>Ann</name></author>
              <link rel="http://opds-spec.org/acquisition/open-access" type="application/epub+zip" href="b.epub"/>
              <link rel="http://opds-spec.org/acquisition/buy" type="text/html" href="https://shop/b.cbz?x=1"/>
              <link rel="http://vaemendis.net/opds-pse/stream" pse:count="7" href="p?n={pageNumber}"/></entry>""",
        )
        assertEquals("http://host/opds/catalog/root.xml?page=2", feed.nextPageUrl)
        assertEquals("http://host/find?q={searchTerms}", feed.searchUrl)
        assertEquals("http://host/opds/sub.xml", feed.entries[0].navigationUrl)
        val book = feed.entries[1]
        assertNull(book.navigationUrl)
        assertEquals("Ann", book.author)
        assertEquals("http://host/opds/catalog/b.epub", book.id)
        assertEquals(listOf("epub", "cbz"), book.acquisitions.map { it.fileExtension })
        assertEquals("http://host/opds/catalog/p?n={pageNumber}" to 7, book.streamUrlTemplate to book.streamPageCount)
    }

    @Test
    fun fillsTheSearchTemplateAndDropsOptionalParameters() {
        assertEquals("http://h/s?q=moby%20dick&p=", fillSearchTemplate("http://h/s?q={searchTerms}&p={startPage?}", " moby dick "))
    }

    @Test
    fun streamUriRoundTripsAndOtherPathsAreNotStreams() {
        val uri = SharedOpdsStreamUri("cat 1", "http://h/p?page={pageNumber}&w={maxWidth}", 3)
        assertEquals(uri, SharedOpdsStreamUri.parse(uri.toString()))
        assertEquals("http://h/p?page=2&w=800", uri.pageUrl(2, 800))
        assertNull(SharedOpdsStreamUri.parse("/home/me/book.pdf"))
    }
}
