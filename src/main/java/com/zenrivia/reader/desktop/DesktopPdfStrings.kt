package com.zenrivia.reader.desktop

import com.zenrivia.reader.shared.ui.SharedStringResolver

/** A PDF reader string through the app's resolver: the text for [key], or [fallback] formatted with [args]. */
internal fun pdfString(resolver: SharedStringResolver, key: String, fallback: String, vararg args: Any?): String =
    resolver.string(key, fallback, *args)

@JvmName("pdfStringOf")
internal fun SharedStringResolver.pdfString(key: String, fallback: String, vararg args: Any?): String =
    pdfString(this, key, fallback, *args)
