package unnamed;

/**
 * Placeholder for an image of a page: images are not decoded, only their place is kept.
 */
public final class ImageBlock {
}
