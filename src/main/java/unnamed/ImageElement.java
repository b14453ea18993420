package unnamed;

/**
 * An image the page draws (an image XObject shown with Do).
 */
public final class ImageElement extends LayoutElement {
    public ImageBlock image;

    /**
     * ElementList.add records it with no line break and leaves lastText unchanged.
     */
    public ImageElement(ImageBlock image) {
        this.image = image;
    }
}
