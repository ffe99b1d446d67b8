package com.zenrivia.reader.shared.ui

/**
 * Looks the reader's UI strings up by key. This build ships the default (English) texts only, so a key gives its default,
 * formatted with the arguments.
 */
class SharedStringResolver {
    fun pdfString(key: String, default: String, vararg args: Any?): String =
        if (args.isEmpty()) default else String.format(default, *args)
}
