/*
 * Turns a key function over items into a key lookup by list index.
 */
package com.zenlefen.quire.android

internal class LibraryKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
