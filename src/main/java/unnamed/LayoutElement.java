package unnamed;

/**
 * Something the content engine found on a page: a TextElement or an ImageElement.
 */
public abstract class LayoutElement {
}
