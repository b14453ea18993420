package unnamed;

/**
 * A text run: length characters of the page text from start, in one font and one 0xRRGGBB colour.
 */
public final class PageMatch {
    public int fontId;
    public int start;
    public int length;
    public int color;
    private StringBuffer text;

    public PageMatch(Paragraph paragraph, int fontId, StringBuffer text, int start, int length, int color) {
        this.fontId = fontId;
        this.text = text;
        this.start = start;
        this.length = length;
        this.color = color;
    }

    public final String getText() {
        // Example: start 3 and length 4 copy characters 3 to 6; the range must lie inside the text
        // or getChars throws.
        char[] chars = new char[this.length];
        this.text.getChars(this.start, this.start + this.length, chars, 0);
        return new String(chars);
    }
}
