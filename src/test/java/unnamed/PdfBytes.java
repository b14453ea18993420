package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.Deflater;

import support.Phone;

/**
 * Test helper: builds the bytes of a PDF file (numbered objects, xref and trailer) and runs a
 * PdfDocument over it as the MIDlet does, from a file under a mounted JSR-75 root.
 */
final class PdfBytes {
    /** The folder mounted as the file roots; its root "pdf" holds the files the tests run. */
    static final File MOUNT = new File("target/reader-files").getAbsoluteFile();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * offsets[i] is the byte offset of object i + 1, for the xref table.
     */
    private final Vector offsets = new Vector();

    PdfBytes() {
        // Every file starts with this header, so no object sits at offset 0.
        text("%PDF-1.4\n");
    }

    /** Appends the next object (numbered from 1), e.g. obj("<< /Type /Catalog /Pages 2 0 R >>"). */
    PdfBytes obj(String body) {
        // The offset is taken before writing so it points at "N 0 obj". The vector's size after
        // adding is that N.
        offsets.addElement(new Integer(out.size()));
        text(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        return this;
    }

    /** Appends the next object as a stream; dict holds entries besides /Length (and /Filter when flate). */
    PdfBytes stream(String dict, String content, boolean flate) {
        byte[] data = latin1(content);
        if (flate) {
            // /Length is the byte count after deflating, as the data actually written.
            data = deflate(data);
            dict = dict + " /Filter /FlateDecode";
        }
        offsets.addElement(new Integer(out.size()));
        text(offsets.size() + " 0 obj\n<< /Length " + data.length + " " + dict + " >>\nstream\n");
        out.write(data, 0, data.length);
        text("\nendstream\nendobj\n");
        return this;
    }

    /** Ends the file with the xref table and a trailer holding the given entries, e.g. "/Root 1 0 R". */
    byte[] end(String trailer) {
        int xref = out.size();
        // Object 0 is the free-list head, so both the table and /Size count offsets.size() + 1
        // entries.
        text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < offsets.size(); i++) {
            // Nine zeros in front, then the last ten characters, pad to ten digits: offset 9 gives
            // "0000000009". Each entry is then 20 bytes, as the xref format requires.
            String n = "000000000" + offsets.elementAt(i);
            text(n.substring(n.length() - 10) + " 00000 n \n");
        }
        text("trailer\n<< /Size " + (offsets.size() + 1) + " " + trailer + " >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /**
     * A document with one page per content (object 1 the catalog, 2 the page tree, 3 and 4 the fonts
     * F1 Helvetica and F2 Helvetica-Bold, then each page and its content stream) and, when info is
     * not null, an /Info dictionary with those entries.
     */
    static byte[] pages(String[] contents, boolean flate, String info) {
        PdfBytes pdf = new PdfBytes();
        String kids = "";
        for (int i = 0; i < contents.length; i++) {
            // Page i is object 5 + 2i and its content 6 + 2i. With two pages: pages 5 and 7,
            // contents 6 and 8, and /Info 9.
            kids += (5 + 2 * i) + " 0 R ";
        }
        pdf.obj("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.obj("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.length
                + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /MediaBox [0 0 612 792] >>");
        pdf.obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>");
        for (int i = 0; i < contents.length; i++) {
            pdf.obj("<< /Type /Page /Parent 2 0 R /Contents " + (6 + 2 * i) + " 0 R >>");
            pdf.stream("", contents[i], flate);
        }
        if (info == null) {
            return pdf.end("/Root 1 0 R");
        }
        pdf.obj("<< " + info + " >>");
        return pdf.end("/Root 1 0 R /Info " + (5 + 2 * contents.length) + " 0 R");
    }

    /**
     * Writes the bytes as file:///pdf/name and runs a PdfDocument (textOnly: the first pass only)
     * over it until its stage is done (6), failed (4) or stopped (1), at most 20 s.
     */
    static PdfDocument run(String name, byte[] bytes, boolean textOnly) throws Exception {
        Phone.start();
        File dir = new File(MOUNT, "pdf");
        dir.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        file.write(bytes);
        file.close();
        Phone.mountFiles(MOUNT.getPath());
        PdfDocument doc = new PdfDocument("pdf/", name, textOnly);
        doc.startProcessing();
        // At most 1000 waits of 20 ms. The document is returned even if still running, and the
        // caller checks its stage.
        for (int i = 0; i < 1000 && doc.stage != 6 && doc.stage != 4 && doc.stage != 1; i++) {
            Thread.sleep(20);
        }
        return doc;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // One deflate call into data.length + 64 bytes. Only the n bytes written are kept.
        byte[] buf = new byte[data.length + 64];
        int n = deflater.deflate(buf);
        deflater.end();
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    static byte[] latin1(String s) {
        try {
            // One byte per character, so string lengths equal byte offsets. Every Java platform
            // supports ISO-8859-1.
            return s.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private void text(String s) {
        byte[] b = latin1(s);
        out.write(b, 0, b.length);
    }
}
