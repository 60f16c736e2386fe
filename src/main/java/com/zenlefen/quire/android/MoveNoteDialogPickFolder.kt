/*
 * Click handler that stores its folder as the chosen destination in shared Compose state.
 */
package com.zenlefen.quire.android

import androidx.compose.runtime.MutableState

internal class MoveNoteDialogPickFolder(
    private val folder: String,
    private val destination: MutableState<String>
) : () -> Unit {
    override fun invoke() { destination.value = folder }
}
