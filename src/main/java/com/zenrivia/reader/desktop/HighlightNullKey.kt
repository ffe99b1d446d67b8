package com.zenrivia.reader.desktop

// Default content type for lazy items: none.
private object HighlightNullKey : (Any) -> Any? {
    /**
     * Every highlight gets the same null, so all share one type.
     */
    override fun invoke(item: Any) = null
}
