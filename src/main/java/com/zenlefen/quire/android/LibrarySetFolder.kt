/*
 * Click handler that makes its stored path the workspace's current folder.
 */
package com.zenlefen.quire.android

internal class LibrarySetFolder(
    private val workspace: Workspace,
    private val path: String
) : () -> Unit {
    override fun invoke() { workspace.folder = path }
}
