/*
 * Maps a list index to the key that the given function computes for that item.
 */
package com.zenlefen.quire.android

internal class LibraryNoteKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
