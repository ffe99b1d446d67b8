/*
 * Parses small Atom feeds built in memory and checks how entries become navigation links and book
 * fields. Each body is wrapped in a namespaced feed element and resolved against a fixed catalog
 * URL.
 */
package com.zenrivia.reader.shared.opds

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.xml.parsers.DocumentBuilderFactory

/** Feed rules the stub catalog (DesktopOpdsTest) does not reach. */
class OpdsFeedParsingTest {
    /**
     * Namespace awareness lets elements match by the Atom namespace; relative hrefs resolve
     * against the root.xml URL given here.
     */
    private fun parse(body: String) = parseOpdsFeed(
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse("""<feed xmlns="http://www.w3.org/2005/Atom">$body</feed>""".byteInputStream())
            .documentElement,
        "http://host/opds/catalog/root.xml",
    )

    @Test
    fun anEntryLeadsToAFeedNotToItsOwnEntryAndABookWithoutIdOrFileTypeTakesThemFromItsLink() {
        val feed = parse(
            """<entry><title>Sub</title><id>n1</id>
              <link rel="alternate" type="application/atom+xml;type=entry;profile=opds-catalog" href="n1.xml"/>
              <link rel="subsection" type="application/atom+xml;profile=opds-catalog" href="../sub.xml"/></entry>
            <entry><title>Book</title><author><name>Ann</name></author>
              <link rel="http://opds-spec.org/acquisition/buy" type="text/html" href="https://shop/b.cbz?x=1"/></entry>""",
        )
        // The subsection link wins over the entry's own alternate link, and ../sub.xml resolves
        // from /opds/catalog/ to /opds/sub.xml.
        assertEquals("http://host/opds/sub.xml", feed.entries[0].navigationUrl)
        val book = feed.entries[1]
        assertEquals("Ann", book.author)
        // With no id element, the book takes its acquisition href as id, and its extension is cbz
        // although the link type is text/html.
        assertEquals("https://shop/b.cbz?x=1", book.id)
        assertEquals(listOf("cbz"), book.acquisitions.map { it.fileExtension })
    }
}
