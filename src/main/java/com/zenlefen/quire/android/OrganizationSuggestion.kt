/*
 * Carries a suggested folder, title and optional merge target for a note.
 */
package com.zenlefen.quire.android

internal data class OrganizationSuggestion(
    val path: String,
    val folder: String,
    val title: String,
    val mergeWith: String?,
)
