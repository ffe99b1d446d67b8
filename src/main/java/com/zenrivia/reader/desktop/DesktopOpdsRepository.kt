package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.opds.OpdsCatalog
import java.io.File

/**
 * The saved OPDS catalogs, kept in opds-catalogs.tsv in the app's data folder (one catalog a line:
 * id, title, URL, tab-separated).
 */
class DesktopOpdsRepository(dataDir: File) {
    private val file = File(dataDir, "opds-catalogs.tsv")

    @Volatile
    var catalogs: List<OpdsCatalog> = load()
        private set

    fun catalogById(catalogId: String): OpdsCatalog? = catalogs.firstOrNull { it.id == catalogId }

    fun save(catalogs: List<OpdsCatalog>) {
        this.catalogs = catalogs
        file.parentFile?.mkdirs()
        file.writeText(catalogs.joinToString("") { "${it.id}\t${it.title.replace('\t', ' ')}\t${it.url.trim()}\n" })
    }

    private fun load(): List<OpdsCatalog> =
        if (!file.isFile) emptyList() else file.readLines().mapNotNull { line ->
            line.split('\t').takeIf { it.size == 3 }?.let { (id, title, url) -> OpdsCatalog(id, title, url) }
        }
}
