/*
 * Checks the Markdown helpers on their own: the text and new selection from formatMarkdown, and
 * which lines toggleChecklist flips.
 */
package com.zenlefen.quire.android

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules of the editor's toolbar and of the preview's checklist toggle. */
class MarkdownTest {
    @Test
    fun marksWrapTheSelectionOrPrefixItsLine() {
        assertEquals(FormattedMarkdown("a **bc** d", 4, 6), formatMarkdown("a bc d", 2, 4, MarkdownMark.BOLD))
        // The selection 9 to 3 is reversed and runs past the end. The heading goes on line "yz",
        // and the result 6 to 7 is the clamped 3 to 4 shifted by the three added characters.
        assertEquals(FormattedMarkdown("x\n## yz", 6, 7), formatMarkdown("x\nyz", 9, 3, MarkdownMark.HEADING))
        assertEquals(FormattedMarkdown("[t](https://)", 1, 2), formatMarkdown("t", 0, 1, MarkdownMark.LINK))
    }

    @Test
    fun onlyAChecklistLineIsToggled() {
        val body = "- [ ] milk\n- [x] bread\n- plain\n[ ] not a list"
        assertEquals("- [x] milk\n- [x] bread\n- plain\n[ ] not a list", toggleChecklist(body, 0))
        assertEquals("- [ ] milk\n- [ ] bread\n- plain\n[ ] not a list", toggleChecklist(body, 1))
        // A plain list item, a box without a dash and a line index past the end all leave the body
        // unchanged.
        assertEquals(body, toggleChecklist(body, 2))
        assertEquals(body, toggleChecklist(body, 3))
        assertEquals(body, toggleChecklist(body, 9))
    }
}
