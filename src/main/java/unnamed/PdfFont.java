package unnamed;

/**
 * A font resource of a page: its font dictionary, whose /BaseFont names the font.
 */
public final class PdfFont {
    public CosDictionary dictionary;

    /**
     * The dictionary is kept as given; nothing is read from it here.
     */
    public PdfFont(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }
}
