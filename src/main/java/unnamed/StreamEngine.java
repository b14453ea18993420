/*
 * Turns a content stream into callbacks for text and images. processStream resets all state, reads
 * the whole stream into memory and tokenizes it with PdfParser. It collects operands until an
 * operator token arrives, passes both to processOperator, then clears the operands. Text operators
 * update the line and text matrices through moveText and setFont. showText measures each string
 * with the font's widths and calls readTextElement, which combines the text matrix with the CTM to
 * place the text. The q/Q stack saves the CTM, colours, font, widths and text state together, but
 * not the text matrices.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs the operators of a page's content stream: the graphics state (q, Q, cm), colours (g, rg, k,
 * cs, sc, scn and their stroke forms), text state and position (BT, Tf, Td, TD, Tm, T*, TL, Tc, Tw,
 * Tz) and text showing (Tj, TJ, ', "). Each shown string goes to readTextElement and each image
 * shown with Do to readGraphicElement; subclasses keep what those return. Inline images are
 * skipped; the rotation is not applied.
 */
public class StreamEngine {
    /**
     * Used for text shown before any Tf or in a font the page does not define.
     */
    private static final PdfFont DEFAULT_FONT;
    /**
     * Stored for subclasses; this class only keeps it.
     */
    public FileOutput source;
    /**
     * Set by each processStream and may be null: with no font catalogue, Tf falls back to
     * DEFAULT_FONT, and with no image catalogue, Do is ignored.
     */
    private ResourceCatalog fonts;
    private ResourceCatalog images;
    /**
     * Each entry pushed by q is an Object[6]: CTM, fill, stroke, font, widths, and a float[6] of
     * font size, first char, leading, char spacing, word spacing and scaling.
     */
    private Vector stack = new Vector();
    /**
     * Held as [a b c d e f]. The array is always replaced and never written in place, so arrays
     * saved on the stack keep their values.
     */
    private float[] ctm;
    /**
     * lineMatrix marks the start of the current line. Td, TD, T*, ' and " step from it, while
     * showText advances only textMatrix.
     */
    private float[] textMatrix;
    private float[] lineMatrix;
    private Color fillColor;
    private Color strokeColor;
    private PdfFont font;
    /**
     * The size given to Tf in text space; readTextElement scales it by the matrices.
     */
    private float fontSize;
    private float leading;
    private float charSpacing;
    private float wordSpacing;
    /**
     * Stored as a fraction: Tz 100 gives 1.
     */
    private float scaling;
    /**
     * The glyph widths of the current font from its /Widths, in thousandths of the size.
     */
    private CosArray widths;
    /**
     * The code of the first entry in widths, from /FirstChar; it is 0 when the font has none.
     */
    private int firstChar;
    /**
     * The advance of the text being shown, in text space.
     */
    private float textWidth;

    public StreamEngine(FileOutput source) {
        this.source = source;
    }

    public void processStream(CosStream stream, ResourceCatalog fonts, ResourceCatalog colorSpaces, ResourceCatalog images, float rotation) throws IOException {
        this.fonts = fonts;
        this.images = images;
        // Clearing the stack keeps a q left over from an earlier stream from being restored by
        // this stream's Q.
        this.stack.removeAllElements();
        this.ctm = new float[] {1, 0, 0, 1, 0, 0};
        this.textMatrix = new float[] {1, 0, 0, 1, 0, 0};
        // Both matrices can share one array because neither is ever written in place.
        this.lineMatrix = this.textMatrix;
        this.fillColor = Color.DEFAULT;
        this.strokeColor = Color.DEFAULT;
        // setFont also loads the widths. The default font's dictionary holds only /BaseFont, so
        // text shown before any Tf counts 500 per glyph.
        this.setFont(DEFAULT_FONT, 12);
        this.leading = 0;
        this.charSpacing = 0;
        this.wordSpacing = 0;
        this.scaling = 1;
        // lexer.next returns CosBase values as operands and other tokens as operator strings. It
        // returns null at the end of the stream.
        PdfParser lexer = new PdfParser(new InputBuffer(stream.getInputStream()).readAll(0));
        Vector operands = new Vector();
        Object token;
        while ((token = lexer.next()) != null) {
            if (token instanceof CosBase) {
                operands.addElement(token);
            } else {
                // ID begins inline image data, which is binary and must be skipped before
                // tokenizing resumes. BI and EI match no branch of processOperator.
                if (token.equals("ID")) {
                    lexer.skipImageData();
                } else {
                    this.processOperator((String) token, operands);
                }

                // The operands are cleared after every operator, so each operator sees only the
                // values pushed since the previous one.
                operands.removeAllElements();
            }
        }
    }

    /**
     * Makes a TextElement of the bytes (read as Latin-1) at the current text position, in the
     * current font, size and colours.
     */
    public TextElement readTextElement(byte[] bytes) throws IOException {
        // Maps text space to the page: the text matrix times the CTM, in PDF order.
        float[] matrix = multiply(this.textMatrix, this.ctm);
        TextElement element = new TextElement();
        element.font = this.font;
        // The size is scaled by the length of the matrix's second row. For example, Tf 12 under Tm
        // 2 0 0 2 0 0 gives 24.
        element.fontSize = this.fontSize * (float) Math.sqrt(matrix[2] * matrix[2] + matrix[3] * matrix[3]);
        element.strokeColor = this.strokeColor;
        element.fillColor = this.fillColor;
        element.text = PdfParser.latin1(bytes, 0, bytes.length);
        element.x = matrix[4];
        element.y = matrix[5];
        // The width is scaled by the length of the first row. For example, a textWidth of 30 under
        // a horizontal scale of 2 gives 60.
        element.width = this.textWidth * (float) Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1]);
        return element;
    }

    /**
     * Hook for images shown with Do; by default it returns its argument unchanged, and subclasses
     * override it to keep the element.
     */
    public ImageElement readGraphicElement(ImageElement xobject) {
        return xobject;
    }

    private void processOperator(String operator, Vector operands) throws IOException {
        if (operator.equals("q")) {
            // Saves references rather than copies, which holds up because the matrices are
            // replaced, never written. firstChar travels as a float inside values.
            this.stack.addElement(new Object[] {this.ctm, this.fillColor, this.strokeColor, this.font, this.widths, new float[] {this.fontSize, this.firstChar, this.leading, this.charSpacing, this.wordSpacing, this.scaling}});
        } else if (operator.equals("Q")) {
            // A Q with no matching q is ignored.
            if (this.stack.size() > 0) {
                Object[] state = (Object[]) this.stack.lastElement();
                this.stack.removeElementAt(this.stack.size() - 1);
                float[] values = (float[]) state[5];
                this.ctm = (float[]) state[0];
                this.fillColor = (Color) state[1];
                this.strokeColor = (Color) state[2];
                this.font = (PdfFont) state[3];
                this.widths = (CosArray) state[4];
                this.fontSize = values[0];
                this.firstChar = (int) values[1];
                this.leading = values[2];
                this.charSpacing = values[3];
                this.wordSpacing = values[4];
                this.scaling = values[5];
            }
        } else if (operator.equals("cm")) {
            // The operand matrix comes first in the product, so the new transform applies before
            // the ones already in the CTM.
            this.ctm = multiply(matrix(operands), this.ctm);
        } else if (operator.equals("BT")) {
            // Font, leading and spacing carry across BT; only the matrices reset.
            this.textMatrix = new float[] {1, 0, 0, 1, 0, 0};
            this.lineMatrix = this.textMatrix;
        } else if (operator.equals("Tf")) {
            // An unknown name, or no font catalogue, gives DEFAULT_FONT. The first operand is cast
            // to CosName.
            PdfFont pdfFont = this.fonts == null ? null : (PdfFont) this.fonts.get((CosName) operands.elementAt(0));
            this.setFont(pdfFont == null ? DEFAULT_FONT : pdfFont, number(operands, 1));
        } else if (operator.equals("Td")) {
            this.moveText(number(operands, 0), number(operands, 1));
        } else if (operator.equals("TD")) {
            // Leading becomes minus ty. For example, TD 0 -14 sets a leading of 14 for later T*
            // operators.
            this.leading = -number(operands, 1);
            this.moveText(number(operands, 0), number(operands, 1));
        } else if (operator.equals("Tm")) {
            this.textMatrix = matrix(operands);
            this.lineMatrix = this.textMatrix;
        } else if (operator.equals("T*")) {
            this.moveText(0, -this.leading);
        } else if (operator.equals("TL")) {
            this.leading = number(operands, 0);
        } else if (operator.equals("Tc")) {
            this.charSpacing = number(operands, 0);
        } else if (operator.equals("Tw")) {
            this.wordSpacing = number(operands, 0);
        } else if (operator.equals("Tz")) {
            // Tz gives a percentage.
            this.scaling = number(operands, 0) / 100;
        } else if (operator.equals("Tj")) {
            this.showText(operands.elementAt(0));
        } else if (operator.equals("'")) {
            // The ' operator is T* followed by Tj.
            this.moveText(0, -this.leading);
            this.showText(operands.elementAt(0));
        } else if (operator.equals("\"")) {
            // The " operator takes word spacing, then char spacing, then the string, and moves to
            // the next line before showing it.
            this.wordSpacing = number(operands, 0);
            this.charSpacing = number(operands, 1);
            this.moveText(0, -this.leading);
            this.showText(operands.elementAt(2));
        } else if (operator.equals("TJ")) {
            this.showText(operands.elementAt(0));
        } else if (operator.equals("g") || operator.equals("rg") || operator.equals("k") || operator.equals("sc") || operator.equals("scn")) {
            // Every fill operator shares one parser, which picks the colour model from the operand
            // count and never looks at the colour space set by cs.
            this.fillColor = color(operands, this.fillColor);
        } else if (operator.equals("G") || operator.equals("RG") || operator.equals("K") || operator.equals("SC") || operator.equals("SCN")) {
            this.strokeColor = color(operands, this.strokeColor);
        } else if (operator.equals("cs")) {
            // A new colour space starts in black.
            this.fillColor = new Color(0, 0, 0);
        } else if (operator.equals("CS")) {
            this.strokeColor = new Color(0, 0, 0);
        } else if (operator.equals("Do") && this.images != null) {
            // Only streams whose /Subtype is Image are reported; forms are not run. The returned
            // element is dropped here.
            CosBase xobject = (CosBase) this.images.get((CosName) operands.elementAt(0));
            if (xobject instanceof CosStream && ((CosStream) xobject).dictionary.getItem("Subtype") == CosName.getPdfName("Image")) {
                this.readGraphicElement(new ImageElement(new ImageBlock()));
            }
        }
    }

    /**
     * Caches /Widths and /FirstChar so that showText reads them per glyph without another
     * dictionary lookup. A /Widths that is not a CosArray leaves widths null, and every glyph then
     * counts 500.
     */
    private void setFont(PdfFont pdfFont, float size) {
        this.font = pdfFont;
        this.fontSize = size;
        CosBase fontWidths = pdfFont.dictionary.getItem("Widths");
        CosBase first = pdfFont.dictionary.getItem("FirstChar");
        this.widths = fontWidths instanceof CosArray ? (CosArray) fontWidths : null;
        this.firstChar = first instanceof CosNumber ? ((CosNumber) first).intValue() : 0;
    }

    /**
     * Translates the line matrix by (tx, ty) in its own axes and starts the text there. For
     * example, identity followed by Td 10 20 gives e = 10 and f = 20.
     */
    private void moveText(float tx, float ty) {
        float[] m = this.lineMatrix;
        this.lineMatrix = new float[] {m[0], m[1], m[2], m[3], tx * m[0] + ty * m[2] + m[4], tx * m[1] + ty * m[3] + m[5]};
        this.textMatrix = this.lineMatrix;
    }

    /**
     * Shows a string, or a TJ array as one string: a number of -200 or less (a gap of a fifth of
     * the size) in the array becomes a space. The text position then moves past the text.
     */
    private void showText(Object operand) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Resets per show, so readTextElement sees only this string's advance.
        this.textWidth = 0;
        CosArray parts;
        if (operand instanceof CosArray) {
            parts = (CosArray) operand;
        } else {
            // A single string is wrapped in a one-element array so that both forms share one loop.
            parts = new CosArray();
            parts.add((CosBase) operand);
        }

        for (int index = 0; index < parts.size(); ++index) {
            CosBase part = parts.get(index);
            if (part instanceof CosString) {
                byte[] bytes = ((CosString) part).bytes;
                text.write(bytes, 0, bytes.length);
                for (int i = 0; i < bytes.length; ++i) {
                    // Each byte is one code in the range 0 to 255.
                    int code = bytes[i] & 0xFF;
                    // A glyph without a usable width counts as 500 thousandths, half the size.
                    float width = 500;
                    // The code must lie between FirstChar and FirstChar + size - 1. For example,
                    // FirstChar 32 and code 65 read entry 33.
                    if (this.widths != null && code >= this.firstChar && code - this.firstChar < this.widths.size()) {
                        // The entry goes through CosObject.resolve before the number check.
                        CosBase glyphWidth = CosObject.resolve(this.widths.get(code - this.firstChar));
                        width = glyphWidth instanceof CosNumber ? ((CosNumber) glyphWidth).floatValue() : width;
                    }

                    // The advance per glyph is (w/1000 × size + Tc, plus Tw for a space byte) ×
                    // scaling. For example, width 600 at size 10 with scaling 1 and no spacing
                    // gives 6.
                    this.textWidth += (width / 1000 * this.fontSize + this.charSpacing + (code == ' ' ? this.wordSpacing : 0)) * this.scaling;
                }
            } else if (part instanceof CosNumber) {
                float adjustment = ((CosNumber) part).floatValue();
                if (adjustment <= -200) {
                    text.write(' ');
                }

                // TJ numbers are subtracted. For example, -250 at size 10 moves the text 2.5 to
                // the right.
                this.textWidth -= adjustment / 1000 * this.fontSize * this.scaling;
            }
        }

        // The element is built before the position advances, so its x and y mark where the string
        // starts.
        this.readTextElement(text.toByteArray());
        // Only textMatrix advances, along its own x axis, so the next T* or Td still steps from
        // the line start.
        float[] m = this.textMatrix;
        this.textMatrix = new float[] {m[0], m[1], m[2], m[3], this.textWidth * m[0] + m[4], this.textWidth * m[1] + m[5]};
    }

    /**
     * A missing or non-numeric operand reads as 0.
     */
    private static float number(Vector operands, int index) {
        Object operand = index < operands.size() ? operands.elementAt(index) : null;
        return operand instanceof CosNumber ? ((CosNumber) operand).floatValue() : 0;
    }

    /**
     * Reads operands 0 to 5 as [a b c d e f]; missing ones become 0.
     */
    private static float[] matrix(Vector operands) {
        float[] m = new float[6];
        for (int index = 0; index < 6; ++index) {
            m[index] = number(operands, index);
        }

        return m;
    }

    /**
     * A new colour from gray, RGB or CMYK components (by their number); any other operands, a
     * pattern's name for one, keep the colour.
     */
    private static Color color(Vector operands, Color color) {
        // Any non-number operand returns the old colour at once.
        float[] c = new float[operands.size()];
        for (int index = 0; index < c.length; ++index) {
            if (!(operands.elementAt(index) instanceof CosNumber)) {
                return color;
            }

            c[index] = number(operands, index);
        }

        // One component means gray, three mean RGB and four mean CMYK. Zero, two or more than four
        // components keep the old colour.
        if (c.length == 1) {
            return new Color(c[0], c[0], c[0]);
        } else if (c.length == 3) {
            return new Color(c[0], c[1], c[2]);
        } else if (c.length == 4) {
            // Each RGB channel is (1 - ink) × (1 - K). For example, C=0, M=1, Y=1, K=0 gives 1, 0,
            // 0.
            return new Color((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
        }

        return color;
    }

    /**
     * [a b c d e f] x [A B C D E F], as PDF multiplies its matrices.
     */
    private static float[] multiply(float[] m, float[] n) {
        // Uses PDF's row-vector form: the product applies m first and then n, so
        // multiply(textMatrix, ctm) maps text space through the CTM.
        return new float[] {m[0] * n[0] + m[1] * n[2], m[0] * n[1] + m[1] * n[3], m[2] * n[0] + m[3] * n[2], m[2] * n[1] + m[3] * n[3],
            m[4] * n[0] + m[5] * n[2] + n[4], m[4] * n[1] + m[5] * n[3] + n[5]};
    }

    static {
        // The fallback font is built once for every engine.
        CosDictionary dictionary = new CosDictionary();
        dictionary.setItem(CosName.BASE_FONT, CosName.getPdfName("Helvetica"));
        DEFAULT_FONT = new PdfFont(dictionary);
    }
}
