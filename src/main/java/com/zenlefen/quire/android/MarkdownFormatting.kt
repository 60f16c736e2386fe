/*
 * Applies a markdown mark to the selected range of a text and returns the new text with the
 * selection moved to match; it also ticks or clears a checklist box on one line. Heading, list and
 * checklist marks insert a prefix at the start of the line holding the selection. Bold, code and
 * link marks wrap the selection instead.
 */
package com.zenlefen.quire.android

import kotlin.math.max
import kotlin.math.min

internal fun formatMarkdown(
    text: String,
    start: Int,
    end: Int,
    mark: MarkdownMark,
): FormattedMarkdown {
    // The ends may arrive reversed or out of range, so they are ordered first and then clamped;
    // this keeps substring and replaceRange within bounds.
    val clampedStart = min(start, end).coerceIn(0, text.length)
    val clampedEnd = max(start, end).coerceIn(0, text.length)
    val lineInsert = when (mark) {
        MarkdownMark.HEADING -> "## "
        MarkdownMark.LIST -> "- "
        MarkdownMark.CHECKLIST -> "- [ ] "
        MarkdownMark.BOLD,
        MarkdownMark.CODE,
        MarkdownMark.LINK,
        -> null
    }
    if (lineInsert != null) {
        // For "ab\ncd" with the selection starting at 4, the search from index 3 finds '\n' at 2,
        // so lineStart is 3. At offset 0 the search yields -1, so lineStart is 0.
        val lineStart = text.lastIndexOf('\n', clampedStart - 1) + 1
        val formatted = text.replaceRange(lineStart, lineStart, lineInsert)
        return FormattedMarkdown(
            text = formatted,
            selectionStart = clampedStart + lineInsert.length,
            selectionEnd = clampedEnd + lineInsert.length,
        )
    }

    val (prefix, suffix) = when (mark) {
        MarkdownMark.BOLD -> "**" to "**"
        MarkdownMark.CODE -> "`" to "`"
        MarkdownMark.LINK -> "[" to "](https://)"
        MarkdownMark.HEADING,
        MarkdownMark.LIST,
        MarkdownMark.CHECKLIST,
        -> error("Unsupported inline format.")
    }
    val selectedText = text.substring(clampedStart, clampedEnd)
    // For "say hi" with "hi" selected (4..6), BOLD gives "say **hi**". The selection becomes 6..8,
    // so it still covers "hi".
    val formatted = text.replaceRange(clampedStart, clampedEnd, prefix + selectedText + suffix)
    return FormattedMarkdown(
        text = formatted,
        selectionStart = clampedStart + prefix.length,
        selectionEnd = clampedEnd + prefix.length,
    )
}

/** A checklist line: "- [ ] task" or "- [x] task". */
internal val checklistLine = Regex("""\s*[-*+] \[[ xX]](\s.*)?""")

/**
 * Ticks or clears the checklist box on the given line of the body; other lines stay as they are.
 */
internal fun toggleChecklist(body: String, line: Int): String {
    val lines = body.split('\n').toMutableList()
    // An out-of-range index or a line that is not a checklist leaves the body unchanged.
    val text = lines.getOrNull(line)?.takeIf(checklistLine::matches) ?: return body
    // The regex puts the box bracket first on the line, so box indexes the mark. A space becomes
    // "x", and "x" or "X" becomes a space.
    val box = text.indexOf('[') + 1
    lines[line] = text.replaceRange(box, box + 1, if (text[box] == ' ') "x" else " ")
    return lines.joinToString("\n")
}
