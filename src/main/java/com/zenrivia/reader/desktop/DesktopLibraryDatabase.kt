/*
 * Keeps the desktop library, shelves, custom fonts and app settings in one SQLite file. load reads
 * every table into a DesktopLibrarySnapshot and save deletes and rewrites all six tables inside
 * one transaction. Both go through connect, which opens a new connection per call, creates any
 * missing tables and lets only one call run at a time on an instance. Reader positions sit in
 * their own table and are joined back onto books by id at load. Settings are stored as key/value
 * strings and parsed back, and a missing or unreadable value falls back to the ReaderSettings
 * default.
 */
package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.BookItem
import com.zenrivia.reader.shared.BookShelfRef
import com.zenrivia.reader.shared.CustomFontItem
import com.zenrivia.reader.shared.FileType
import com.zenrivia.reader.shared.ReaderLocator
import com.zenrivia.reader.shared.SharedReaderScreenState
import com.zenrivia.reader.shared.ShelfRecord
import com.zenrivia.reader.shared.reader.ReaderSettings
import com.zenrivia.reader.shared.reader.ReaderTextAlign
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Types

/** What the library database holds: the app state's stored part, the shelves and the fonts. */
data class DesktopLibrarySnapshot(
    val state: SharedReaderScreenState,
    val shelfRecords: List<ShelfRecord>,
    val shelfRefs: List<BookShelfRef>,
    val customFonts: List<CustomFontItem>,
)

/**
 * The library, shelves, custom fonts and app settings in one SQLite file. save replaces the
 * stored library with the given one in a single transaction.
 */
class DesktopLibraryDatabase(val file: File = File(desktopDataDir(), "library.db")) {
    /**
     * The lock on the instance keeps a load and a save, or the debounced save and the closing
     * flush, from running at once on different threads; each call gets its own connection, closed
     * by use once block returns.
     */
    private fun <T> connect(block: (Connection) -> T): T = synchronized(this) {
        // The parent folder is made first so the database file can be created in a data folder
        // that does not exist yet.
        file.parentFile?.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:${file.path}").use { connection ->
            connection.createStatement().use { statement ->
                SCHEMA.forEach { statement.executeUpdate(it) }
            }
            // SCHEMA runs on every connect; IF NOT EXISTS makes it a no-op once the tables exist,
            // so block always sees all six tables.
            block(connection)
        }
    }

    /**
     * Settings and positions are read before books so each book row can take its position by id,
     * and fonts are read before the state so reader_font can be matched to a font by display name.
     */
    fun load(): DesktopLibrarySnapshot = connect { connection ->
        fun <T> query(sql: String, row: (ResultSet) -> T): List<T> =
            connection.prepareStatement(sql).use { statement ->
                statement.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
            }
        val settings = query("SELECT key, value FROM settings") { it.getString(1) to it.getString(2) }.toMap()
        // getInt returns 0 for a SQL NULL, so wasNull turns a stored NULL chapter_index back into
        // null; chapter_offset is NOT NULL and is read directly.
        val positions = query("SELECT book_id, chapter_index, chapter_offset FROM reader_positions") { rs ->
            rs.getString(1) to ReaderLocator(rs.getInt(2).takeUnless { rs.wasNull() }, rs.getInt(3))
        }.toMap()
        // type holds the enum name that save writes with it.type.name, and valueOf maps it back to
        // the same FileType.
        val books = query(
            "SELECT id, path, display_name, type, title, author, added_at, last_page_index, progress FROM books",
        ) { rs ->
            BookItem(
                id = rs.getString(1),
                path = rs.getString(2),
                displayName = rs.getString(3),
                type = FileType.valueOf(rs.getString(4)),
                title = rs.getString(5),
                author = rs.getString(6),
                addedAt = rs.getLong(7),
                lastPageIndex = rs.getInt(8).takeUnless { rs.wasNull() },
                progressPercentage = rs.getFloat(9).takeUnless { rs.wasNull() },
                readerPosition = positions[rs.getString(1)],
            )
        }
        // save joins file_paths with newlines, so they are split back here; empty parts are
        // dropped, e.g. "a.ttf\nb.ttf" gives two paths and "" gives an empty list.
        val customFonts = query("SELECT display_name, file_paths FROM fonts") {
            CustomFontItem(it.getString(1), it.getString(2).split('\n').filter(String::isNotEmpty))
        }
        // Only books, seed color, folder sync and reader settings come from storage; every other
        // state field keeps its default. folder_sync is true only for the exact text "true", and
        // toBooleanStrictOrNull accepts only "true" or "false", so "TRUE" falls back to the
        // default.
        DesktopLibrarySnapshot(
            state = SharedReaderScreenState(
                rawLibraryBooks = books,
                appSeedColorArgb = settings["app_seed_color"]?.toIntOrNull(),
                isFolderSyncEnabled = settings["folder_sync"] == "true",
                readerSettings = ReaderSettings().let { defaults ->
                    defaults.copy(
                        customFont = customFonts.firstOrNull { it.displayName == settings["reader_font"] },
                        themeName = settings["reader_theme"] ?: defaults.themeName,
                        backgroundArgb = settings["reader_background"]?.toIntOrNull() ?: defaults.backgroundArgb,
                        textArgb = settings["reader_text"]?.toIntOrNull() ?: defaults.textArgb,
                        textureId = settings["reader_texture"],
                        pdfTwoPageSpread = settings["pdf_two_page_spread"]?.toBooleanStrictOrNull() ?: defaults.pdfTwoPageSpread,
                        pdfVerticalPageGapVisible = settings["pdf_page_gap"]?.toBooleanStrictOrNull() ?: defaults.pdfVerticalPageGapVisible,
                        pdfPageNumberOverlayVisible = settings["pdf_page_numbers"]?.toBooleanStrictOrNull() ?: defaults.pdfPageNumberOverlayVisible,
                        fontSize = settings["reader_font_size"]?.toFloatOrNull() ?: defaults.fontSize,
                        textAlign = ReaderTextAlign.entries.firstOrNull { it.name == settings["reader_text_align"] } ?: defaults.textAlign,
                        pageWidth = settings["reader_page_width"]?.toIntOrNull() ?: defaults.pageWidth,
                    )
                },
            ),
            shelfRecords = query("SELECT id, name FROM shelves") { ShelfRecord(it.getString(1), it.getString(2)) },
            shelfRefs = query("SELECT shelf_id, book_id FROM shelf_books") { BookShelfRef(it.getString(1), it.getString(2)) },
            customFonts = customFonts,
        )
    }

    /**
     * The given lists replace everything stored: books, positions, shelves, shelf links, fonts and
     * settings that are not in them are gone after the commit.
     */
    fun save(
        state: SharedReaderScreenState,
        shelfRecords: List<ShelfRecord>,
        shelfRefs: List<BookShelfRef>,
        customFonts: List<CustomFontItem>,
    ): Unit = connect { connection ->
        fun <T> insertAll(sql: String, rows: List<T>, values: (T) -> List<Any?>) {
            // One prepared statement per table: each row binds its values by position (JDBC
            // parameters start at 1, hence index + 1), nulls go through setNull, and the whole
            // batch runs once; an empty list runs an empty batch.
            connection.prepareStatement(sql).use { statement ->
                rows.forEach { row ->
                    values(row).forEachIndexed { index, value ->
                        if (value == null) statement.setNull(index + 1, Types.NULL) else statement.setObject(index + 1, value)
                    }
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
        // With autocommit off, the deletes and all inserts form one transaction, so a failure
        // part-way leaves the previous library untouched.
        connection.autoCommit = false
        try {
            // Every table is cleared before inserting, which is how removed books and shelves
            // disappear; a book id or font name given twice breaks its PRIMARY KEY and rolls the
            // whole save back.
            connection.createStatement().use { statement ->
                listOf("books", "reader_positions", "shelves", "shelf_books", "fonts", "settings").forEach { statement.executeUpdate("DELETE FROM $it") }
            }
            insertAll(
                "INSERT INTO books (id, path, display_name, type, title, author, added_at, last_page_index, progress) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                state.rawLibraryBooks,
            ) { listOf(it.id, it.path, it.displayName, it.type.name, it.title, it.author, it.addedAt, it.lastPageIndex, it.progressPercentage) }
            // Only books that have a readerPosition get a row, and load gives the others a null
            // position.
            insertAll(
                "INSERT INTO reader_positions (book_id, chapter_index, chapter_offset) VALUES (?, ?, ?)",
                state.rawLibraryBooks.mapNotNull { book -> book.readerPosition?.let { book.id to it } },
            ) { (id, locator) -> listOf(id, locator.chapterIndex, locator.chapterOffset) }
            insertAll("INSERT INTO shelves (id, name) VALUES (?, ?)", shelfRecords) { listOf(it.id, it.name) }
            insertAll("INSERT INTO shelf_books (shelf_id, book_id) VALUES (?, ?)", shelfRefs) { listOf(it.shelfId, it.bookId) }
            insertAll("INSERT INTO fonts (display_name, file_paths) VALUES (?, ?)", customFonts) {
                listOf(it.displayName, it.filePaths.joinToString("\n"))
            }
            // Settings with a null value (seed color, custom font, texture) get no row, so load
            // reads them back as null; the custom font is stored by display name only.
            insertAll(
                "INSERT INTO settings (key, value) VALUES (?, ?)",
                listOfNotNull(
                    state.appSeedColorArgb?.let { "app_seed_color" to it.toString() },
                    "folder_sync" to state.isFolderSyncEnabled.toString(),
                    state.readerSettings.customFont?.let { "reader_font" to it.displayName },
                    "reader_theme" to state.readerSettings.themeName,
                    "reader_background" to state.readerSettings.backgroundArgb.toString(),
                    "reader_text" to state.readerSettings.textArgb.toString(),
                    state.readerSettings.textureId?.let { "reader_texture" to it },
                    "pdf_two_page_spread" to state.readerSettings.pdfTwoPageSpread.toString(),
                    "pdf_page_gap" to state.readerSettings.pdfVerticalPageGapVisible.toString(),
                    "pdf_page_numbers" to state.readerSettings.pdfPageNumberOverlayVisible.toString(),
                    "reader_font_size" to state.readerSettings.fontSize.toString(),
                    "reader_text_align" to state.readerSettings.textAlign.name,
                    "reader_page_width" to state.readerSettings.pageWidth.toString(),
                ),
            ) { listOf(it.first, it.second) }
            // Nothing is visible in the file until this commit.
            connection.commit()
        } catch (error: Throwable) {
            // The rollback restores the old contents, and the error is rethrown so the caller sees
            // it, e.g. the closing flush prints it.
            connection.rollback()
            throw error
        }
    }

    private companion object {
        /**
         * shelf_books has no key, so the same shelf and book pair can be stored twice.
         */
        val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS books (id TEXT PRIMARY KEY, path TEXT, display_name TEXT NOT NULL, " +
                "type TEXT NOT NULL, title TEXT, author TEXT, added_at INTEGER NOT NULL, last_page_index INTEGER, progress REAL)",
            "CREATE TABLE IF NOT EXISTS reader_positions (book_id TEXT PRIMARY KEY, chapter_index INTEGER, chapter_offset INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS shelves (id TEXT PRIMARY KEY, name TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS shelf_books (shelf_id TEXT NOT NULL, book_id TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS fonts (display_name TEXT PRIMARY KEY, file_paths TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)",
        )
    }
}
