package unnamed;

/**
 * An indirect object "n g". The parser keeps one CosObject per number and generation, so every
 * reference "n g R" and the definition "n g obj" share it; object is null until the definition is
 * parsed (or if there is none).
 */
public final class CosObject extends CosBase {
    public CosBase object;
    /**
     * Where "n g obj" ends in the file, or -1 if the file does not define the object directly.
     */
    int offset = -1;
    boolean loaded = false;
    /**
     * The parser that reads the definition when the object is first resolved.
     */
    PdfParser parser = null;

    /**
     * Follows references until a direct object or null.
     */
    public static final CosBase resolve(CosBase base) {
        // The limit of 32 steps stops reference cycles; a longer chain resolves to null.
        for (int depth = 0; base instanceof CosObject && depth < 32; ++depth) {
            CosObject reference = (CosObject) base;
            // The definition is read once, on first use, and only when a parser is attached.
            if (!reference.loaded && reference.parser != null) {
                reference.parser.load(reference);
            }

            base = reference.object;
        }

        // An unloaded reference or one that ran past the limit yields null.
        return base instanceof CosObject ? null : base;
    }
}
