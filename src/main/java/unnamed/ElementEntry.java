package unnamed;

/**
 * An element of a page and whether it starts a new line.
 */
public final class ElementEntry {
    public LayoutElement element;
    public boolean newLine;

    public ElementEntry(LayoutElement element, boolean newLine) {
        this.element = element;
        this.newLine = newLine;
    }
}
