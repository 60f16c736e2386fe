/*
 * Maps a list index to the content type that the given function assigns that item.
 */
package com.zenlefen.quire.android

internal class MoveNoteTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
