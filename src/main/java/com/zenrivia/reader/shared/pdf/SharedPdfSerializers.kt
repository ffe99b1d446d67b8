/*
 * Turns annotation lists, bookmark lists and rich-text documents into JSON text and back by
 * building and reading kotlinx.serialization's JSON tree by hand, with no generated serializers.
 * Each encode writes the same key names its decode reads, so renaming a key on one side makes
 * files from the other side unreadable. Decoding reads every key through the primitive, string and
 * array helpers at the foot of the file, so one missing or wrongly typed field fails the whole
 * decode instead of falling back to a default.
 */
package com.zenrivia.reader.shared.pdf

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

// The sidecar files beside a PDF: JSON arrays of annotations and bookmarks, and the rich-text pages.

object SharedPdfAnnotationSerializer {
    fun encode(annotations: List<SharedPdfAnnotation>): String = JsonArray(annotations.map { it.toJson() }).toString()

    fun decode(json: String): List<SharedPdfAnnotation> =
        Json.parseToJsonElement(json).jsonArray.map { it.jsonObject.toAnnotation() }

    private fun SharedPdfAnnotation.toJson() = buildJsonObject {
        put("id", id)
        put("pageIndex", pageIndex)
        put("kind", kind.name)
        put("tool", tool.name)
        // Each point is a three-element array [x, y, timestamp] rather than an object;
        // toAnnotation reads it back by position, so this order must not change.
        put("points", buildJsonArray { points.forEach { add(JsonArray(listOf(JsonPrimitive(it.x), JsonPrimitive(it.y), JsonPrimitive(it.timestamp)))) } })
        // rect is written only when present; toAnnotation reads it with get, so an absent key
        // comes back as null.
        rect?.let { put("rect", it.toJson()) }
        put("bounds", JsonArray(bounds.map { it.toJson() }))
        put("text", text)
        put("colorArgb", colorArgb)
        put("strokeWidth", strokeWidth)
        put("fontSize", fontSize)
        put("sourceStartIndex", sourceStartIndex)
        put("sourceEndIndex", sourceEndIndex)
        put("createdAt", createdAt)
    }

    /**
     * kind and tool are stored by enum name, so valueOf throws IllegalArgumentException for a name
     * that is not a current PdfAnnotationKind or PdfInkTool constant.
     */
    private fun JsonObject.toAnnotation() = SharedPdfAnnotation(
        id = string("id"),
        pageIndex = primitive("pageIndex").int,
        kind = PdfAnnotationKind.valueOf(string("kind")),
        tool = PdfInkTool.valueOf(string("tool")),
        points = array("points").map { point ->
            point.jsonArray.let { PdfPagePoint(it[0].jsonPrimitive.float, it[1].jsonPrimitive.float, it[2].jsonPrimitive.long) }
        },
        rect = get("rect")?.toBounds(),
        bounds = array("bounds").map { it.toBounds() },
        text = string("text"),
        colorArgb = primitive("colorArgb").int,
        strokeWidth = primitive("strokeWidth").float,
        fontSize = primitive("fontSize").float,
        sourceStartIndex = primitive("sourceStartIndex").int,
        sourceEndIndex = primitive("sourceEndIndex").int,
        createdAt = primitive("createdAt").long,
    )

    /**
     * Bounds are a four-number array in the order left, top, right, bottom, which toBounds reads
     * back by index.
     */
    private fun PdfPageBounds.toJson() = floats(left, top, right, bottom)

    /**
     * An array shorter than four numbers throws on indexing, and any extra numbers are ignored.
     */
    private fun JsonElement.toBounds() = jsonArray.map { it.jsonPrimitive.float }.let { PdfPageBounds(it[0], it[1], it[2], it[3]) }

    private fun floats(vararg values: Float) = JsonArray(values.map { JsonPrimitive(it) })
}

object SharedPdfBookmarkSerializer {
    fun encode(bookmarks: List<SharedPdfBookmark>): String = JsonArray(
        bookmarks.map {
            buildJsonObject {
                put("pageIndex", it.pageIndex)
                put("label", it.label)
                put("createdAt", it.createdAt)
            }
        },
    ).toString()

    /**
     * Bookmarks are objects with pageIndex, label and createdAt, matching the keys encode writes.
     */
    fun decode(json: String): List<SharedPdfBookmark> = Json.parseToJsonElement(json).jsonArray.map {
        val bookmark = it.jsonObject
        SharedPdfBookmark(bookmark.primitive("pageIndex").int, bookmark.string("label"), bookmark.primitive("createdAt").long)
    }
}

object SharedPdfRichTextSerializer {
    fun encode(document: SharedPdfRichDocument): String = buildJsonObject {
        // toSortedMap writes pages in ascending page index, so two equal documents always encode
        // to the same text.
        put(
            "pages",
            JsonArray(
                document.pageTexts.toSortedMap().map { (pageIndex, text) ->
                    buildJsonObject {
                        put("pageIndex", pageIndex)
                        put("text", text)
                    }
                },
            ),
        )
    }.toString()

    fun decode(json: String): SharedPdfRichDocument = SharedPdfRichDocument(
        Json.parseToJsonElement(json).jsonObject.array("pages").associate {
            val page = it.jsonObject
            page.primitive("pageIndex").int to page.string("text")
        },
    )
}

/**
 * getValue throws NoSuchElementException when the key is absent, and jsonPrimitive throws when the
 * value is an object or an array.
 */
private fun JsonObject.primitive(name: String): JsonPrimitive = getValue(name).jsonPrimitive

/**
 * content gives a string's text without quotes; a number, boolean or null is accepted too and
 * yields its literal text.
 */
private fun JsonObject.string(name: String): String = primitive(name).content

private fun JsonObject.array(name: String): JsonArray = getValue(name).jsonArray
