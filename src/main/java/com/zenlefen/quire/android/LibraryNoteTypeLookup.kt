/*
 * Maps a list index to the content type the given function assigns that item.
 */
package com.zenlefen.quire.android

internal class LibraryNoteTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
