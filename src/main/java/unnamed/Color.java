package unnamed;

/**
 * A colour with red, green and blue in 0..1. NONE and DEFAULT are compared by reference.
 */
public final class Color {
    public static final Color NONE = new Color(0.0F, 0.0F, 0.0F);
    /**
     * Same components as NONE but a separate object, so only a reference check tells them apart.
     */
    public static final Color DEFAULT = new Color(0.0F, 0.0F, 0.0F);
    public float red;
    public float green;
    public float blue;

    public Color(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
