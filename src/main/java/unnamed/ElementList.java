package unnamed;

import java.util.Vector;

/**
 * The elements of one page in the order the content stream shows them. A text starts a new line
 * when its baseline is more than half its font size away from the previous text's; on the same
 * line, a gap wider than a fifth of the font size becomes a space.
 */
public final class ElementList {
    /**
     * Each entry pairs an element with whether it starts a new line.
     */
    private Vector entries = new Vector();
    private TextElement lastText = null;

    /**
     * The page's width and height are not needed to find lines.
     */
    public ElementList(float width, float height) {
    }

    /**
     * Ignores null. The first text of the page starts no new line: the page starts with a
     * paragraph already.
     */
    public final void add(LayoutElement element) {
        if (element == null) {
            return;
        }

        boolean newLine = false;
        if (element instanceof TextElement) {
            TextElement text = (TextElement) element;
            if (this.lastText != null) {
                // The new text's font size sets the limits: with size 12, baselines more than 6
                // apart start a new line.
                float distance = text.y - this.lastText.y;
                if (distance > text.fontSize / 2 || -distance > text.fontSize / 2) {
                    newLine = true;
                } else if (text.x > this.lastText.x + this.lastText.width + text.fontSize / 5 && !text.text.startsWith(" ")
                        && !this.lastText.text.endsWith(" ")) {
                    // With size 12, a gap over 2.4 past the previous text's end adds one space,
                    // unless either side already has one; this changes the element's text in
                    // place.
                    text.text = new StringBuffer().append(" ").append(text.text).toString();
                }
            }

            // Images leave lastText as it is, so the next text is compared with the last text, not
            // with an image.
            this.lastText = text;
        }

        this.entries.addElement(new ElementEntry(element, newLine));
    }

    public final ItemIterator iterator() {
        return new ItemIterator(this.entries);
    }
}
