package unnamed;

/**
 * Placeholder for an image's place among a page's paragraphs; the screen does not draw it.
 */
public final class ImageDrawing {
    /**
     * Both arguments are dropped; an instance only marks a position in PageContent.items.
     */
    public ImageDrawing(PageContent page, ImageBlock image) {
    }
}
