package com.zenlefen.quire.android

/**
 * Formatted Markdown text with its selection start and end offsets.
 */
data class FormattedMarkdown(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
)
