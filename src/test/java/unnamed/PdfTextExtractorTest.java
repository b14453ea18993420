/*
 * Runs PdfDocument in full mode over documents built with PdfBytes. It checks each PageContent's
 * text, its Paragraph items, and their PageMatch runs with font and colour. read wraps one content
 * stream in a one-page document and checks that it gives exactly one page. text returns a page's
 * text, in which each paragraph starts with "\n".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Reading a document's pages (PdfDocument in full mode) and the content rules it rests on. */
public class PdfTextExtractorTest {

    @Test
    public void readsEachPageIntoParagraphsAndStyledRuns() throws Exception {
        // F2 is Helvetica-Bold at 24 and F1 is Helvetica at 12. The 0 -30 Td moves the baseline,
        // starting a second paragraph. The repeated spaces in "Plain   text" are collapsed to one.
        // Setting colour 1 0 0 rg starts a new run in the same paragraph.
        PdfDocument doc = PdfBytes.run("pages.pdf", PdfBytes.pages(new String[] {
            "BT /F2 24 Tf 72 720 Td (Title) Tj /F1 12 Tf 0 -30 Td (Plain   text) Tj 1 0 0 rg ( in red) Tj ET",
            "BT /F1 12 Tf 72 720 Td (Page two.....................end) Tj ET"}, false, null), false);

        assertEquals(6, doc.stage);
        assertEquals(2, doc.getPageCount());
        PageContent page = (PageContent) doc.getPage(0);
        assertTrue(page.loaded);
        assertEquals("\nTitle\nPlain text in red", page.getText());
        assertEquals(2, page.items.size());
        Vector title = ((Paragraph) page.items.elementAt(0)).runs;
        Vector body = ((Paragraph) page.items.elementAt(1)).runs;
        assertEquals(1, title.size());
        assertEquals(2, body.size());
        // The run only stores a fontId, so FontManager maps it back to a Font: bold at large size
        // for the 24 title, small size for the 12 body.
        Font bold = FontManager.getInstance().getFont(((PageMatch) title.elementAt(0)).fontId);
        assertTrue(bold.isBold());
        assertEquals(Font.SIZE_LARGE, bold.getSize());
        assertEquals(Font.SIZE_SMALL, FontManager.getInstance().getFont(((PageMatch) body.elementAt(0)).fontId).getSize());
        assertEquals(0x000000, ((PageMatch) body.elementAt(0)).color);
        assertEquals(" in red", ((PageMatch) body.elementAt(1)).getText());
        assertEquals(0xFF0000, ((PageMatch) body.elementAt(1)).color);
        // The long row of dots on page two is cut down to the shorter row expected here.
        assertEquals("\nPage two.........end", text(doc, 1));
    }

    @Test
    public void startsANewLineOnlyWhenTheBaselineMovesByHalfTheSize() throws Exception {
        // The font size is 10, so the threshold is 5. The move 40 0 keeps the line. The move 40 4
        // raises the baseline by only 4, so "2" stays on the same line. The move -80 -18 drops it
        // by 18, which starts "Next" on a new line. Each horizontal move between shows adds a
        // single space.
        assertEquals("\nHello World 2\nNext", read(
                "BT /F1 10 Tf 72 700 Td (Hello) Tj 40 0 Td (World) Tj 40 4 Td (2) Tj -80 -18 Td (Next) Tj ET"));
    }

    @Test
    public void showsTjArraysAndQuoteOperators() throws Exception {
        // In the TJ array, the -20 adjustment joins "Wo" and "rd" into one word, while -300 adds a
        // space before "two". The ' and " operators each move to the next line using the 14
        // leading before showing their string; " also takes the word and character spacing 2 and
        // 1.
        assertEquals("\nWord two\nline\nthird", read(
                "BT /F1 10 Tf 14 TL 72 700 Td [(Wo) -20 (rd) -300 (two)] TJ (line) ' 2 1 (third) \" ET"));
    }

    @Test
    public void decodesFlateContent() throws Exception {
        // With flate set, PdfBytes compresses each stream and adds /Filter /FlateDecode to its
        // dictionary.
        PdfDocument doc = PdfBytes.run("flate.pdf", PdfBytes.pages(new String[] {"BT /F1 12 Tf (Packed text) Tj ET"}, true, null), false);

        assertEquals("\nPacked text", text(doc, 0));
    }

    @Test
    public void joinsTheStreamsOfAContentArray() throws Exception {
        PdfBytes pdf = new PdfBytes();
        pdf.obj("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.obj("<< /Type /Pages /Kids [3 0 R] /Count 1 /Resources << /Font << /F1 6 0 R >> >> >>");
        pdf.obj("<< /Type /Page /Parent 2 0 R /Contents [4 0 R 5 0 R] >>");
        // The first stream is compressed and the second is not. The text object opened in the
        // first stream closes only in the second, so the streams must be joined before reading. "
        // part" continues the same line, and the -20 move starts "Second part" on a new line.
        pdf.stream("", "BT /F1 12 Tf 72 700 Td (First) Tj", true);
        pdf.stream("", "( part) Tj 0 -20 Td (Second part) Tj ET", false);
        pdf.obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        PdfDocument doc = PdfBytes.run("array.pdf", pdf.end("/Root 1 0 R"), false);

        assertEquals("\nFirst part\nSecond part", text(doc, 0));
    }

    @Test
    public void aPageThatCannotBeReadShowsTheFailureInItsPlace() throws Exception {
        PdfBytes pdf = new PdfBytes();
        pdf.obj("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.obj("<< /Type /Pages /Kids [3 0 R 4 0 R 6 0 R] /Count 3 >>");
        // Page 1 gives /Contents as a plain number, not a reference. Page 2's only stream uses an
        // LZWDecode filter. Both pages show the failure message in place of their text.
        pdf.obj("<< /Type /Page /Parent 2 0 R /Contents 12 >>");
        pdf.obj("<< /Type /Page /Parent 2 0 R /Contents [5 0 R] >>");
        pdf.stream("/Filter /LZWDecode", "BT (Hidden) Tj ET", false);
        pdf.obj("<< /Type /Page /Parent 2 0 R /Contents 7 0 R >>");
        pdf.stream("", "BT (Last page) Tj ET", false);
        PdfDocument doc = PdfBytes.run("failing.pdf", pdf.end("/Root 1 0 R"), false);

        // Stage 6 with three pages shows that a failing page does not stop the document, and page
        // 3 is still read normally.
        assertEquals(6, doc.stage);
        assertEquals(3, doc.getPageCount());
        String failed = "\n" + Messages.getString("operationFailed.msg") + "!";
        assertEquals(failed, text(doc, 0));
        assertEquals(failed, text(doc, 1));
        PageMatch run = (PageMatch) ((Paragraph) ((PageContent) doc.getPage(0)).items.elementAt(0)).runs.elementAt(0);
        // The failure text is drawn as a run in colour 0x990000.
        assertEquals(0x990000, run.color);
        assertEquals("\nLast page", text(doc, 2));
    }

    /** The text of the one page of a document with this content. */
    private static String read(String content) throws Exception {
        PdfDocument doc = PdfBytes.run("rule.pdf", PdfBytes.pages(new String[] {content}, false, null), false);
        assertEquals(1, doc.getPageCount());
        return text(doc, 0);
    }

    private static String text(PdfDocument doc, int page) {
        return ((PageContent) doc.getPage(page)).getText();
    }
}
