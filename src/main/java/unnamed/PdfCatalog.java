package unnamed;

/**
 * The document catalog (/Root); its /Pages is the root of the page tree.
 */
public final class PdfCatalog {
    private CosDictionary dictionary;

    public PdfCatalog(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public final PageTree getPages() {
        // The cast assumes /Pages holds a dictionary.
        return new PageTree((CosDictionary) this.dictionary.getItem("Pages"));
    }
}
