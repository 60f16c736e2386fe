/*
 * Draws one folder of a lazy library list as a row that, when tapped, makes that folder the
 * workspace's current folder.
 */
package com.zenlefen.quire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LibraryFolderItem(
    private val items: List<String>,
    private val workspace: Workspace
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        val action = remember(workspace, folder) { LibrarySetFolder(workspace, folder) }
        LibraryRow(
            title = folder.substringAfterLast('/'),
            subtitle = "Folder",
            badge = "▱",
            action = action
        )
    }
}
