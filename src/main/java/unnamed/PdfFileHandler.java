package unnamed;

/**
 * Opens a PDF of the file list in the document screen and starts reading its text.
 */
public final class PdfFileHandler extends FileHandler {
    public final boolean accepts(String name) {
        // The extension is matched in any case, so "REPORT.PDF" is accepted.
        return name.toLowerCase().endsWith(".pdf");
    }

    public final void open(String basePath, String name) {
        PdfDocument document = new PdfDocument(basePath, name, false);
        Navigator.show(new DocumentScreen(document));
        // Parsing starts only after the screen is shown, and with textOnly false the text is
        // extracted too.
        document.startProcessing();
    }
}
