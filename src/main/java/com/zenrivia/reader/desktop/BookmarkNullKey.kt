package com.zenrivia.reader.desktop

// Default content type for lazy items: none.
private object BookmarkNullKey : (Any) -> Any? {
    /**
     * Every bookmark gets the same null, so all share one type.
     */
    override fun invoke(item: Any) = null
}
