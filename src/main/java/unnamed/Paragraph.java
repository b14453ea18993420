package unnamed;

import java.util.Vector;

/**
 * A block of text that starts on a new line: its text runs in order.
 */
public final class Paragraph {
    /**
     * Holds the PageMatch runs in the order add received them.
     */
    public Vector runs = new Vector();

    /**
     * The page and the font id it was opened with are not needed: each run carries its own font.
     */
    public Paragraph(PageContent page, int fontId) {
    }

    /**
     * No more runs are added.
     */
    public final void close() {
        // Releases spare capacity once the paragraph is complete.
        this.runs.trimToSize();
    }

    public final void add(PageMatch run) {
        this.runs.addElement(run);
    }
}
