/*
 * Item function that ignores its argument and always returns null.
 */
package com.zenlefen.quire.android

internal object MoveNoteNullLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
