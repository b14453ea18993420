package unnamed;

public final class ColorUtils {
    /**
     * Packs components in 0..255 as 0xRRGGBB.
     */
    public static final int toRgb(int red, int green, int blue) {
        // Values outside 0..255 spill into the next component; 255, 128, 0 gives 0xFF8000.
        return red << 16 | green << 8 | blue;
    }
}
