/*
 * Empties the given EPUB pagination cache first, then the shared JVM book loader's cache.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.reader.SharedEpubPaginationCache
import com.zenrivia.reader.shared.reader.SharedJvmBookLoader

internal fun clearBookCaches(desktopEpubPaginationCache: SharedEpubPaginationCache) {
    desktopEpubPaginationCache.clearAll()
    SharedJvmBookLoader.clearCache()
}
