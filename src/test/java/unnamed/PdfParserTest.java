/*
 * Tests the first pass of PdfDocument (textOnly) and PdfParser on its own. Files are built with
 * PdfBytes. run writes each file under the mount and waits for stage 6 (done) or 4 (failed). parse
 * feeds the bytes straight to PdfParser through an InputBuffer, with null as the second argument
 * and the byte count as the length. properties prints the [label, value] pairs in their order, so
 * one string comparison checks labels, values and order together.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** The document's first pass (Document info) and the parser rules it rests on. */
public class PdfParserTest {

    @Test
    public void firstPassGivesTheLabelledInfoProperties() throws Exception {
        // /Producer is given but does not appear in the expected list.
        byte[] bytes = PdfBytes.pages(new String[] {"BT /F1 12 Tf (Hi) Tj ET"}, false,
                "/Title (Annual report) /Author (Ann Lee) /Producer (maker 1.0) /CreationDate (D:20240115103000+01'00')"
                        + " /Creator (Writer)");
        PdfDocument doc = PdfBytes.run("info.pdf", bytes, true);

        assertEquals(6, doc.stage);
        // The date is shown as DD.MM.YYYY HH:MM:SS followed by the offset with its trailing
        // apostrophe dropped. A file of a few hundred bytes shows Size: 0 kB.
        assertEquals("[Title: Annual report, Author: Ann Lee, Creation date: 15.01.2024 10:30:00 +01'00, Application: Writer, Size: 0 kB]",
                properties(doc.properties));
        // The text-only pass reports no pages even though the file holds one.
        assertEquals(0, doc.getPageCount());
    }

    @Test
    public void readsHexAndEscapedStrings() throws Exception {
        // The hex string ignores whitespace and pads its odd last digit with 0, which gives the
        // trailing space in "Hello ". Inside the parentheses, \( \) \\ are kept as plain
        // characters, \101 is octal for A and \n is a newline. Balanced nested parentheses stay in
        // the text. <FEFF00e9> is read as UTF-16BE after its byte-order mark. A backslash before
        // CR LF joins the two lines into "onetwo".
        Vector properties = parse(PdfBytes.pages(new String[0], false,
                "/Title <48 65 6C6C6F 2> /Author (a\\(b\\) \\\\ \\101\\nc) /Subject (x (nested) y) /Keywords <FEFF00e9>"
                        + " /Creator (one\\\r\ntwo)"));

        assertEquals("[Title: Hello , Author: a(b) \\ A\nc, Subject: x (nested) y, Keywords: \u00e9, Creator: onetwo]", properties(properties));
    }

    @Test
    public void followsReferencesToObjectsDefinedLaterAndTakesTheLastDefinition() throws Exception {
        PdfBytes pdf = new PdfBytes();
        pdf.obj("<< /Title 2 0 R /Author 3 0 R >>");
        pdf.obj("(first)");
        pdf.obj("(Author)");
        // An update appended to the file defines object 2 again.
        byte[] bytes = PdfBytes.latin1(new String(pdf.end("/Info 1 0 R"), "ISO-8859-1") + "2 0 obj (updated) endobj\n");

        assertEquals("[Title: updated, Author: Author]", properties(parse(bytes)));
    }

    @Test
    public void streamTakesItsIndirectLengthEvenWhenTheDataHoldEndstream() throws Exception {
        String content = "BT /F1 12 Tf (endstream) Tj ET";
        PdfBytes pdf = new PdfBytes();
        pdf.obj("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.obj("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.obj("<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 6 0 R >> >> >>");
        // /Length points to object 5, which is defined after the stream, and the content itself
        // contains the word endstream.
        pdf.obj("<< /Length 5 0 R >>\nstream\n" + content + "\nendstream");
        pdf.obj(String.valueOf(content.length()));
        pdf.obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        PdfDocument doc = PdfBytes.run("length.pdf", pdf.end("/Root 1 0 R"), false);

        assertEquals(6, doc.stage);
        // Getting the whole string back shows that the stream was cut by the indirect length, not
        // at the first endstream keyword.
        assertEquals("\nendstream", ((PageContent) doc.getPage(0)).getText());
    }

    @Test
    public void aFileThatIsNotAPdfFails() throws Exception {
        // The text has no %PDF header even though it holds an "obj" keyword, so the failure does
        // not come from a missing object alone.
        PdfDocument doc = PdfBytes.run("text.pdf", PdfBytes.latin1("Just some text, 1 0 obj\n"), true);

        assertEquals(4, doc.stage);
        assertNull(doc.properties);
    }

    @Test
    public void aFileOver512000BytesFails() throws Exception {
        byte[] small = PdfBytes.pages(new String[] {"BT (Hi) Tj ET"}, false, "/Title (Big)");
        // 512001 bytes is one above the limit. The valid document is padded with spaces, so size
        // is the only reason it fails.
        byte[] big = new byte[512001];
        System.arraycopy(small, 0, big, 0, small.length);
        for (int i = small.length; i < big.length; i++) {
            big[i] = ' ';
        }
        PdfDocument doc = PdfBytes.run("big.pdf", big, true);

        assertEquals(4, doc.stage);
        assertNull(doc.properties);
    }

    /** Runs the parser alone over the bytes and gives its /Info entries. */
    private static Vector parse(byte[] bytes) throws Exception {
        PdfParser parser = new PdfParser(new InputBuffer(new ByteArrayInputStream(bytes)), null, bytes.length);
        parser.parse();
        return parser.getProperties();
    }

    private static String properties(Vector properties) {
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < properties.size(); i++) {
            String[] entry = (String[]) properties.elementAt(i);
            s.append(i > 0 ? ", " : "").append(entry[0]).append(": ").append(entry[1]);
        }
        return s.append("]").toString();
    }
}
