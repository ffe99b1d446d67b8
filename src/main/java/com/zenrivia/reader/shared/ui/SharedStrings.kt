package com.zenrivia.reader.shared.ui

/**
 * Looks up the reader's UI strings by key. The app ships no translated tables, so every key yields
 * its default text, formatted with the arguments.
 */
open class SharedStringResolver {
    open fun string(key: String, default: String, vararg args: Any?): String =
        if (args.isEmpty()) default else String.format(default, *args)
}

/** The UI string for [key]: its default text, formatted with [args]. */
fun readerString(key: String, default: String, vararg args: Any?): String =
    if (args.isEmpty()) default else String.format(default, *args)
