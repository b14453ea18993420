package unnamed;

import java.util.Vector;

/**
 * One page: its paragraphs and images in order, and the text buffer their runs index into.
 */
public final class PageContent {
    private PdfDocument document;
    /**
     * Shared with the page's runs, whose start and length index into it.
     */
    private StringBuffer text;
    public boolean loaded = false;
    public Vector items = new Vector();

    public PageContent(PdfDocument document, StringBuffer text) {
        this.document = document;
        this.text = text;
    }

    /**
     * The page is complete; only loaded pages are searched.
     */
    public final void close() {
        // Only sets the flag; items can still be added afterwards.
        this.loaded = true;
    }

    /**
     * Takes a Paragraph or an ImageDrawing.
     */
    public final void add(Object item) {
        this.items.addElement(item);
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * Gives the index of the page passed in, which need not be this one.
     */
    public final int getPageIndex(PageContent page) {
        return this.document.indexOf(page);
    }

    public final int getPageCount() {
        return this.document.getPageCount();
    }

    /**
     * The run that holds the given offset of the page text, or null if none does (a paragraph's
     * newline, for one).
     */
    public final PageMatch getMatchAt(int offset) {
        // A run covers start up to but not including start + length: a run at 10 of length 5 holds
        // offsets 10 to 14. The first matching run in item order wins.
        for (int index = 0; index < this.items.size(); ++index) {
            Object item = this.items.elementAt(index);
            if (item instanceof Paragraph) {
                Vector runs = ((Paragraph) item).runs;
                for (int runIndex = 0; runIndex < runs.size(); ++runIndex) {
                    PageMatch run = (PageMatch) runs.elementAt(runIndex);
                    if (run.start <= offset && offset < run.start + run.length) {
                        return run;
                    }
                }
            }
        }

        return null;
    }
}
