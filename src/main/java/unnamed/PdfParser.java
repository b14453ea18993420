/*
 * Turns the bytes of a PDF into COS objects in two passes and also serves as the tokenizer for
 * content streams. parse scans the file once, recording each object header through register and
 * the position after the last trailer keyword. It then loads every recorded object through load,
 * which runs parseObject at the stored offset and attaches stream data with readStream, and after
 * that fills in object-stream members with readObjectStream. All readers share the cursor pos and
 * the buffer buf: load saves and restores pos, readObjectStream swaps buf and end to the stream
 * data and back, and buf is dropped when parse ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a whole PDF file into a CosDocument. The cross-reference table is not used: every
 * "n g obj" in the file is found and parsed, so a damaged table does no harm and a later
 * definition (an incremental update) replaces an earlier one. Objects kept in object streams
 * (PDF 1.5) are read too. The same lexer reads the operands and operators of content streams.
 */
public final class PdfParser {
    private InputBuffer input;
    private PdfDocument document;
    /**
     * Passed to readAll when parse reads the whole input.
     */
    private long size;
    /**
     * Stays null in the content-stream constructor, so readNumber never forms references there.
     */
    private CosDocument cosDocument = null;
    /**
     * The whole file during parse, the data of one object stream while readObjectStream runs, and
     * null once parse has finished.
     */
    private byte[] buf;
    /**
     * Read cursor for every token reader; each one leaves it just past what it consumed.
     */
    private int pos = 0;
    private int end;

    public PdfParser(InputBuffer input, PdfDocument document, long size) {
        this.input = input;
        this.document = document;
        this.size = size;
    }

    /**
     * A lexer over the data of a content stream, where there are no references.
     */
    PdfParser(byte[] data) {
        // No document is set here, so "12 0 R" in a content stream comes out as two numbers and
        // the keyword R, and checkStopped never throws.
        this.buf = data;
        this.end = data.length;
    }

    /**
     * Fails on a file that has no "%PDF-" header in its first 1024 bytes; throws
     * IllegalStateException when the document is stopped (stage 1) while parsing.
     */
    public final void parse() throws IOException {
        this.buf = this.input.readAll(this.size);
        this.end = this.buf.length;
        // The header may sit after leading junk; Math.min keeps the search inside a file shorter
        // than 1024 bytes.
        if (this.indexOf("%PDF-", 0, Math.min(this.end, 1024)) == -1) {
            throw new IOException("Not a PDF document");
        }

        this.cosDocument = new CosDocument();
        int trailer = -1;
        for (int index = 0; index < this.end; ++index) {
            // True at 0, 4096, 8192 and so on, so a stop request is noticed within 4096 bytes of
            // scanning.
            if ((index & 4095) == 0) {
                this.checkStopped();
            }

            byte b = this.buf[index];
            // isKeyword requires token boundaries, so the "obj" inside "endobj" is not matched,
            // because 'd' stands before it.
            if (b == 'o' && this.isKeyword(index, "obj")) {
                this.register(index);
            } else if (b == 't' && this.isKeyword(index, "trailer")) {
                // Each later trailer overwrites this, so the last one in the file is parsed; the 7
                // skips the word itself.
                trailer = index + 7;
            } else if (b == 's' && this.isKeyword(index, "stream")) {
                // Stream data is skipped: it could hold anything
                int endstream = this.indexOf("endstream", index + 6, this.end);
                if (endstream != -1) {
                    // The loop's ++index then lands just past "endstream". If no endstream is
                    // found, the scan goes on inside the data.
                    index = endstream + 8;
                }
            }
        }

        // load works through a snapshot because reading references can create new entries in the
        // object table while it runs.
        Vector objects = new Vector();
        for (Enumeration e = this.cosDocument.objects.elements(); e.hasMoreElements();) {
            objects.addElement(e.nextElement());
        }

        CosDictionary xrefStream = null;
        int xrefOffset = -1;
        for (int index = 0; index < objects.size(); ++index) {
            this.checkStopped();
            CosObject object = (CosObject) objects.elementAt(index);
            this.load(object);
            // A PDF 1.5 file may keep its trailer entries in its last cross-reference stream.
            if (object.object instanceof CosStream && object.offset > xrefOffset) {
                CosDictionary dictionary = ((CosStream) object.object).dictionary;
                if (dictionary.getItem("Type") == CosName.getPdfName("XRef")) {
                    xrefStream = dictionary;
                    xrefOffset = object.offset;
                }
            }
        }

        // Runs only after every direct object is loaded, so each object stream's data is already
        // in place here.
        for (int index = 0; index < objects.size(); ++index) {
            CosBase object = ((CosObject) objects.elementAt(index)).object;
            if (object instanceof CosStream && ((CosStream) object).dictionary.getItem("Type") == CosName.getPdfName("ObjStm")) {
                this.readObjectStream((CosStream) object);
            }
        }

        if (trailer != -1) {
            this.pos = trailer;
            // buf still holds the file at this point; a trailer that is not a dictionary is
            // ignored.
            CosBase dictionary = this.parseObject();
            if (dictionary instanceof CosDictionary) {
                this.cosDocument.trailer = (CosDictionary) dictionary;
            }
        }

        if (this.cosDocument.trailer == null) {
            // Still null if the file has neither a trailer keyword nor an XRef stream.
            this.cosDocument.trailer = xrefStream;
        }

        // The stream data are copies; the file's bytes are no longer needed.
        this.buf = null;
    }

    public final CosDocument getCosDocument() {
        return this.cosDocument;
    }

    /**
     * The string entries of the /Info dictionary, as {key without "/", value}, in file order.
     */
    public final Vector getProperties() {
        Vector properties = new Vector();
        // Works only after parse; entries whose getItem value is not a CosString, such as numbers,
        // are left out.
        CosBase info = this.cosDocument.trailer == null ? null : this.cosDocument.trailer.getItem("Info");
        if (info instanceof CosDictionary) {
            CosDictionary dictionary = (CosDictionary) info;
            for (int index = 0; index < dictionary.keys.size(); ++index) {
                CosName key = (CosName) dictionary.keys.elementAt(index);
                CosBase value = dictionary.getItem(key);
                if (value instanceof CosString) {
                    properties.addElement(new String[] {key.name, ((CosString) value).getString()});
                }
            }
        }

        return properties;
    }

    private void checkStopped() {
        // Stage 1 is the stop signal. The exception unwinds parse, including any load or read in
        // progress.
        if (this.document != null && this.document.stage == 1) {
            throw new IllegalStateException("Parsing stopped");
        }
    }

    /**
     * Takes "obj" at index as a definition if "number generation" stands before it.
     */
    private void register(int index) {
        // Reads backwards from the "obj" keyword. For "12 0 obj" it skips the space, gathers
        // generation 0, skips the next space, then reads '2' at scale 1 and '1' at scale 10 to get
        // number 12.
        int p = index - 1;
        int generation = 0;
        int number = 0;
        int digits;
        int scale;
        // White space must come directly before "obj", so text such as "xobj" is not taken as a
        // header.
        if (p < 0 || !isWhite(this.buf[p])) {
            return;
        }

        while (p >= 0 && isWhite(this.buf[p])) {
            --p;
        }

        for (digits = 0, scale = 1; p >= 0 && isDigit(this.buf[p]); --p, ++digits, scale *= 10) {
            generation += (this.buf[p] - '0') * scale;
        }

        if (digits == 0 || p < 0 || !isWhite(this.buf[p])) {
            return;
        }

        while (p >= 0 && isWhite(this.buf[p])) {
            --p;
        }

        // The object number is capped at 10 digits; the generation has no cap.
        for (digits = 0, scale = 1; p >= 0 && isDigit(this.buf[p]) && digits < 10; --p, ++digits, scale *= 10) {
            number += (this.buf[p] - '0') * scale;
        }

        // The number must begin the file or follow white space or a delimiter, so "x12 0 obj" is
        // rejected.
        if (digits == 0 || p >= 0 && !isWhite(this.buf[p]) && !isDelimiter(this.buf[p])) {
            return;
        }

        // A later definition of the same number and generation overwrites offset, so the last one
        // in the file is the one loaded; offset points just past "obj".
        CosObject object = this.cosDocument.getObject(number, generation);
        object.offset = index + 3;
        object.parser = this;
    }

    /**
     * Parses the definition of an object once; called again (for a reference met while parsing
     * another object) it does nothing.
     */
    final void load(CosObject object) {
        // Returns for an object already loaded, one never defined in the file (negative offset),
        // or any object once buf has been released after parse.
        if (object.loaded || object.offset < 0 || this.buf == null) {
            return;
        }

        // Set before parsing, so a nested call for the same object returns at once.
        object.loaded = true;
        int saved = this.pos;
        this.pos = object.offset;
        CosBase value = this.parseObject();
        this.skipSpace();
        // pos + 6 skips the keyword "stream" itself.
        if (value instanceof CosDictionary && this.isKeyword(this.pos, "stream")) {
            value = this.readStream((CosDictionary) value, this.pos + 6);
        }

        object.object = value;
        this.pos = saved;
    }

    /**
     * The data take /Length bytes when "endstream" follows them; otherwise (a wrong or missing
     * length) they end at the next "endstream".
     */
    private CosStream readStream(CosDictionary dictionary, int start) {
        // A single end of line after "stream" (CRLF, LF or a lone CR) is not part of the data.
        if (start < this.end && this.buf[start] == '\r') {
            ++start;
        }

        if (start < this.end && this.buf[start] == '\n') {
            ++start;
        }

        int stop = -1;
        CosBase length = dictionary.getItem("Length");
        // A /Length that is not a CosNumber, is negative, or runs past the buffer falls through to
        // the search below.
        if (length instanceof CosNumber && ((CosNumber) length).intValue() >= 0 && start + ((CosNumber) length).intValue() <= this.end) {
            this.pos = start + ((CosNumber) length).intValue();
            this.skipSpace();
            // For example, with start 100 and /Length 20, the data is bytes 100 to 119 only if
            // "endstream" follows byte 120 after any white space or comments.
            if (this.isKeyword(this.pos, "endstream")) {
                stop = start + ((CosNumber) length).intValue();
            }
        }

        if (stop == -1) {
            stop = this.indexOf("endstream", start, this.end);
            if (stop == -1) {
                // With no endstream at all, the data runs to the end of the buffer.
                stop = this.end;
            }

            this.pos = stop;
            // Drops one LF and then one CR, so "data\r\nendstream" gives exactly "data".
            if (stop > start && this.buf[stop - 1] == '\n') {
                --stop;
            }

            if (stop > start && this.buf[stop - 1] == '\r') {
                --stop;
            }
        }

        byte[] data = new byte[stop - start];
        System.arraycopy(this.buf, start, data, 0, data.length);
        return new CosStream(dictionary, data);
    }

    /**
     * Reads the objects an object stream holds, unless the file defines them directly.
     */
    private void readObjectStream(CosStream stream) {
        // Saved because the lexer is pointed at the stream's data below; finally restores them
        // even when reading fails.
        byte[] saved = this.buf;
        int savedEnd = this.end;
        try {
            // A missing /N or /First fails the cast and is caught below.
            int count = ((CosNumber) stream.dictionary.getItem("N")).intValue();
            int first = ((CosNumber) stream.dictionary.getItem("First")).intValue();
            byte[] data = new InputBuffer(stream.getInputStream()).readAll(0);
            this.buf = data;
            this.end = data.length;
            this.pos = 0;
            // The header holds count pairs of object number and offset from First. With N 2, First
            // 10 and "5 0 6 7", object 5 starts at 10 and object 6 at 17.
            int[] pairs = new int[count * 2];
            for (int index = 0; index < pairs.length; ++index) {
                pairs[index] = ((CosNumber) this.parseObject()).intValue();
            }

            for (int index = 0; index < count; ++index) {
                // Objects inside object streams have generation 0 in PDF.
                CosObject object = this.cosDocument.getObject(pairs[index * 2], 0);
                // A definition found by register in the file (offset set) or an object already
                // filled is kept.
                if (object.offset < 0 && !object.loaded) {
                    object.loaded = true;
                    this.pos = first + pairs[index * 2 + 1];
                    object.object = this.parseObject();
                }
            }
        } catch (Exception e) {
            // An object stream that cannot be read leaves its objects undefined.
        } finally {
            this.buf = saved;
            this.end = savedEnd;
        }
    }

    /**
     * The next object, with true and false as names and null as null.
     */
    final CosBase parseObject() {
        // Keywords other than true and false, and the end of data, give null, so a "null" value
        // and a stray keyword look the same to callers.
        Object token = this.next();
        if (token instanceof CosBase) {
            return (CosBase) token;
        }

        if ("true".equals(token) || "false".equals(token)) {
            // true and false become names, so callers compare them with
            // CosName.getPdfName("true").
            return CosName.getPdfName((String) token);
        }

        return null;
    }

    /**
     * The next token: a CosBase, an operator or other keyword as a String, or null at the end.
     */
    final Object next() {
        this.skipSpace();
        if (this.pos >= this.end) {
            return null;
        }

        int c = this.buf[this.pos];
        if (c == '/') {
            return this.readName();
        } else if (c == '(') {
            return this.readLiteral();
        } else if (c == '<') {
            // "<<" opens a dictionary; a single '<' opens a hex string.
            if (this.pos + 1 < this.end && this.buf[this.pos + 1] == '<') {
                this.pos += 2;
                return this.readDictionary();
            }

            return this.readHex();
        } else if (c == '[') {
            ++this.pos;
            CosArray array = new CosArray();
            while (true) {
                this.skipSpace();
                if (this.pos >= this.end) {
                    break;
                }

                if (this.buf[this.pos] == ']') {
                    ++this.pos;
                    break;
                }

                Object token = this.next();
                if (token instanceof CosBase) {
                    array.add((CosBase) token);
                } else if ("true".equals(token) || "false".equals(token)) {
                    array.add(CosName.getPdfName((String) token));
                } else if (!"null".equals(token)) {
                    break;
                }
            }

            return array;
        } else if (isDigit(c) || c == '-' || c == '+' || c == '.') {
            return this.readNumber();
        }

        int start = this.pos;
        while (this.pos < this.end && !isWhite(this.buf[this.pos]) && !isDelimiter(this.buf[this.pos])) {
            ++this.pos;
        }

        // A delimiter with no case above, such as ')' or '{', becomes a one-character token, so
        // each call moves pos forward.
        if (this.pos == start) {
            ++this.pos;
        }

        return latin1(this.buf, start, this.pos - start);
    }

    /**
     * Skips the data of an inline image, after its ID operator, up to and including EI.
     */
    final void skipImageData() {
        // Starts one byte past pos, skipping the white space byte that follows ID.
        int index = this.pos + 1;
        while (index + 1 < this.end) {
            // EI counts only with white space before it and white space, a delimiter or the end
            // after it, so those two letters inside binary data usually do not stop the scan.
            if (this.buf[index] == 'E' && this.buf[index + 1] == 'I' && isWhite(this.buf[index - 1])
                    && (index + 2 == this.end || isWhite(this.buf[index + 2]) || isDelimiter(this.buf[index + 2]))) {
                break;
            }

            ++index;
        }

        // If no such EI is found, pos ends past end, so the next token is null.
        this.pos = index + 2;
    }

    private CosDictionary readDictionary() {
        CosDictionary dictionary = new CosDictionary();
        while (true) {
            this.skipSpace();
            if (this.pos >= this.end) {
                break;
            }

            if (this.buf[this.pos] == '>') {
                // Taken as ">>"; both characters are skipped.
                this.pos += 2;
                break;
            }

            Object key = this.next();
            // Only name keys are stored. A null value leaves the key out, and a number in key
            // position is skipped.
            if (key instanceof CosName) {
                CosBase value = this.parseObject();
                if (value != null) {
                    dictionary.setItem((CosName) key, value);
                }
            } else if (key instanceof String && !"null".equals(key)) {
                // A keyword such as endobj: the dictionary is not closed.
                break;
            }
        }

        return dictionary;
    }

    private CosBase readNumber() {
        int start = this.pos;
        boolean real = false;
        // A sign counts only as the first character, and every '.' marks the number as real.
        // "1.2.3" is consumed whole, fails to parse and gives 0.
        while (this.pos < this.end) {
            int c = this.buf[this.pos];
            if (c == '.') {
                real = true;
            } else if (!isDigit(c) && !(this.pos == start && (c == '-' || c == '+'))) {
                break;
            }

            ++this.pos;
        }

        float value;
        try {
            value = Float.parseFloat(latin1(this.buf, start, this.pos - start));
        } catch (NumberFormatException e) {
            value = 0.0F;
        }

        // Only an integer with a document can begin a reference. For "3 4", the generation test
        // succeeds but no R follows, so pos returns to just after 3.
        if (!real && this.cosDocument != null) {
            // "number generation R" is a reference
            int saved = this.pos;
            this.skipSpace();
            int generationStart = this.pos;
            while (this.pos < this.end && isDigit(this.buf[this.pos])) {
                ++this.pos;
            }

            if (this.pos > generationStart) {
                int generation = Integer.parseInt(latin1(this.buf, generationStart, this.pos - generationStart));
                this.skipSpace();
                // R must stand alone, so R followed by letters, as in RG, does not make a
                // reference.
                if (this.pos < this.end && this.buf[this.pos] == 'R'
                        && (this.pos + 1 == this.end || isWhite(this.buf[this.pos + 1]) || isDelimiter(this.buf[this.pos + 1]))) {
                    ++this.pos;
                    return this.cosDocument.getObject((int) value, generation);
                }
            }

            this.pos = saved;
        }

        return new CosNumber(value);
    }

    private CosName readName() {
        ++this.pos;
        StringBuffer name = new StringBuffer();
        while (this.pos < this.end && !isWhite(this.buf[this.pos]) && !isDelimiter(this.buf[this.pos])) {
            int c = this.buf[this.pos++] & 0xFF;
            // "#xx" with two hex digits gives one byte, so "/A#20B" is the name "A B". Otherwise
            // the '#' is kept as it is.
            if (c == '#' && this.pos + 1 < this.end && hex(this.buf[this.pos]) >= 0 && hex(this.buf[this.pos + 1]) >= 0) {
                c = hex(this.buf[this.pos]) << 4 | hex(this.buf[this.pos + 1]);
                this.pos += 2;
            }

            // Each byte becomes the char of the same value, 0 to 255.
            name.append((char) c);
        }

        return CosName.getPdfName(name.toString());
    }

    /**
     * A "(...)" string: balanced parentheses, the escapes \n \r \t \b \f \( \) \\ and \ddd, a
     * backslash at a line end joins the lines, and any end of line is read as \n.
     */
    private CosString readLiteral() {
        ++this.pos;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 1;
        while (this.pos < this.end) {
            int c = this.buf[this.pos++] & 0xFF;
            // An unknown escape such as "\q" keeps just the second character, which is also how \(
            // \) and \\ come through.
            if (c == '\\') {
                if (this.pos >= this.end) {
                    break;
                }

                c = this.buf[this.pos++] & 0xFF;
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'b') {
                    c = '\b';
                } else if (c == 'f') {
                    c = '\f';
                } else if (c == '\r' || c == '\n') {
                    // After the backslash, CRLF, CR or LF is dropped entirely.
                    if (c == '\r' && this.pos < this.end && this.buf[this.pos] == '\n') {
                        ++this.pos;
                    }

                    continue;
                } else if (c >= '0' && c <= '7') {
                    int value = c - '0';
                    // Up to three octal digits, so "\101" gives 65 ('A'), and & 0xFF wraps "\400"
                    // to 0.
                    for (int digits = 1; digits < 3 && this.pos < this.end && this.buf[this.pos] >= '0' && this.buf[this.pos] <= '7'; ++digits) {
                        value = value * 8 + this.buf[this.pos++] - '0';
                    }

                    c = value & 0xFF;
                }
            } else if (c == '(') {
                // Only unescaped parentheses change depth, so "(a(b)c)" keeps its inner pair in
                // the text.
                ++depth;
            } else if (c == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (c == '\r') {
                if (this.pos < this.end && this.buf[this.pos] == '\n') {
                    ++this.pos;
                }

                // A bare CR or a CRLF both become one LF.
                c = '\n';
            }

            out.write(c);
        }

        // An unclosed string ends at the end of the buffer.
        return new CosString(out.toByteArray());
    }

    /**
     * A "<...>" string: white space is ignored and a last odd digit counts as followed by 0.
     */
    private CosString readHex() {
        ++this.pos;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        while (this.pos < this.end) {
            int c = this.buf[this.pos++];
            if (c == '>') {
                break;
            }

            // Any non-hex byte is skipped, not only white space. "<4142 3>" gives 0x41, 0x42,
            // 0x30.
            int digit = hex(c);
            if (digit >= 0) {
                if (high < 0) {
                    high = digit;
                } else {
                    out.write(high << 4 | digit);
                    high = -1;
                }
            }
        }

        if (high >= 0) {
            out.write(high << 4);
        }

        return new CosString(out.toByteArray());
    }

    private void skipSpace() {
        while (this.pos < this.end) {
            int c = this.buf[this.pos];
            // A comment runs to the end of its line; the loop then skips that line end as white
            // space.
            if (c == '%') {
                while (this.pos < this.end && this.buf[this.pos] != '\n' && this.buf[this.pos] != '\r') {
                    ++this.pos;
                }
            } else if (isWhite(c)) {
                ++this.pos;
            } else {
                break;
            }
        }
    }

    /**
     * The word stands at index as a token of its own.
     */
    private boolean isKeyword(int index, String word) {
        int length = word.length();
        // The byte before the word must be white space or a delimiter, unless the word opens the
        // buffer.
        if (index + length > this.end || index > 0 && !isWhite(this.buf[index - 1]) && !isDelimiter(this.buf[index - 1])) {
            return false;
        }

        for (int i = 0; i < length; ++i) {
            if (this.buf[index + i] != word.charAt(i)) {
                return false;
            }
        }

        // The byte after the word must also end the token, so "streams" does not match "stream".
        return index + length == this.end || isWhite(this.buf[index + length]) || isDelimiter(this.buf[index + length]);
    }

    private int indexOf(String word, int from, int to) {
        int length = word.length();
        // Plain byte comparison; returns the first match starting in [from, to - length], or -1.
        for (int index = from; index + length <= to; ++index) {
            int i = 0;
            while (i < length && this.buf[index + i] == word.charAt(i)) {
                ++i;
            }

            if (i == length) {
                return index;
            }
        }

        return -1;
    }

    private static boolean isWhite(int c) {
        // NUL counts as white space, as PDF treats it.
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static int hex(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }

        // -1 marks a non-hex byte; readName and readHex test for it.
        return -1;
    }

    static String latin1(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; ++index) {
            // & 0xFF maps each byte to the char 0 to 255 without using a charset.
            chars[index] = (char) (bytes[offset + index] & 0xFF);
        }

        return new String(chars);
    }
}
