/*
 * Lists the markdown marks, each with a label for display.
 */
package com.zenlefen.quire.android

internal enum class MarkdownMark(val label: String) {
    HEADING("Heading"),
    BOLD("Bold"),
    LIST("Bullet list"),
    CHECKLIST("Checklist"),
    CODE("Inline code"),
    LINK("Link"),
}
