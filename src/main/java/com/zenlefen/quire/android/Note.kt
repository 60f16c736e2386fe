/*
 * Holds a note's path and flags; for example, "work/plan.md" gives the title "plan" and the folder
 * "work".
 */
package com.zenlefen.quire.android

data class Note(
    val path: String,
    val modified: Long,
    val pinned: Boolean,
    val locked: Boolean,
) {
    val title: String
        get() = path.substringAfterLast('/').dropLast(3)

    val folder: String
        get() = path.substringBeforeLast('/', "")
}
