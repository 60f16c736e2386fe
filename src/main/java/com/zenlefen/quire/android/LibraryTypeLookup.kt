package com.zenlefen.quire.android

/**
 * Maps a list position to the content type computed for that item.
 */
internal class LibraryTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType is called.
        return contentType(items[index])
    }
}
