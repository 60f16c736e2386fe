/*
 * Adds one row per folder to a lazy list, and all rows share a single destination state. Tapping a
 * row or its radio button writes that folder into the state. Because the button shows as selected
 * only when the state equals its folder, at most one row is selected.
 */
package com.zenlefen.quire.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One selectable row per destination folder; an empty folder stands for the top level.
internal fun LazyListScope.moveNoteItems(
    folders: List<String>,
    destination: MutableState<String>,
) {
    items(folders) { item ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(item) { { destination.value = item } })
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button has its own click handler, so tapping it directly selects the folder too.
            RadioButton(
                selected = destination.value == item,
                onClick = remember(item) { { destination.value = item } },
            )
            // The empty folder gets a readable label.
            Text(
                text = if (item.isEmpty()) {
                    "All notes"
                } else {
                    item
                },
            )
        }
    }
}
