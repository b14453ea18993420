package unnamed;

import java.util.Vector;

/**
 * What every document holds: its processing stage, its properties and its pages, with the page
 * the screen shows. Stage codes: 0 initial, 1 stopped, 2 parsing, 3 extracting, 4 failed, 6 done.
 */
public abstract class BaseDocument {
    /**
     * Read in polling loops by the screens' own threads to learn when processing has ended or
     * stopped.
     */
    public int stage = 0;
    public Vector properties = null;
    public String fileName;
    public Vector pages = new Vector();
    private int currentPage = 0;

    /**
     * The second argument is not used.
     */
    public BaseDocument(String fileName, Object unused) {
        this.fileName = fileName;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public final void appendPage(PageContent page) {
        this.pages.addElement(page);
    }

    public final Object getPage(int index) {
        return this.pages.elementAt(index);
    }

    public final int getPageCount() {
        return this.pages.size();
    }

    public final int indexOf(PageContent page) {
        return this.pages.indexOf(page);
    }

    /**
     * Null while the page to show has not been built yet.
     */
    public final PageContent getCurrentPage() {
        // currentPage can point past the pages built so far; then null is returned instead of an
        // exception.
        return this.currentPage < this.pages.size() ? (PageContent) this.pages.elementAt(this.currentPage) : null;
    }

    public final void setCurrentPage(int index) {
        // No range check: an index past the end makes getCurrentPage return null until that page
        // is appended.
        this.currentPage = index;
    }

    /**
     * Stops the processing: every builder and extractor step does nothing at stage 1.
     */
    public void dispose() {
        this.setStage(1);
    }
}
