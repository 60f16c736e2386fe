package com.zenlefen.quire.android

/**
 * Formatted Markdown text with its start and end offsets.
 */
data class FormattedMarkdown(
    val text: String,
    val start: Int,
    val end: Int,
)
