/*
 * Holds a PDF number as a float; intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
package unnamed;

/**
 * An integer or real number.
 */
public final class CosNumber extends CosBase {
    private float value;

    public CosNumber(float value) {
        this.value = value;
    }

    public final float floatValue() {
        return this.value;
    }

    public final int intValue() {
        return (int) this.value;
    }
}
