package unnamed;

/**
 * The document structure above the COS objects: its catalog is the trailer's /Root.
 */
public final class PdfDocumentModel {
    private CosDocument cosDocument;

    public PdfDocumentModel(CosDocument cosDocument) {
        this.cosDocument = cosDocument;
    }

    public final PdfCatalog getCatalog() {
        // Assumes the trailer is set and its /Root entry is a dictionary.
        return new PdfCatalog((CosDictionary) this.cosDocument.trailer.getItem("Root"));
    }
}
