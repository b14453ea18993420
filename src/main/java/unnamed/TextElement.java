package unnamed;

/**
 * A string the page shows, with the text state it was shown in. x and y are where it starts and
 * width how far it reaches, in the page's units, as are fontSize and the x and y of other elements.
 */
public final class TextElement extends LayoutElement {
    public PdfFont font;
    /**
     * The Tf size times the vertical scale of the text matrix and CTM.
     */
    public float fontSize;
    public Color strokeColor;
    public Color fillColor;
    public String text;
    public float x;
    public float y;
    /**
     * Includes char spacing, word spacing and TJ gaps.
     */
    public float width;

    public final String getText() {
        return this.text;
    }
}
