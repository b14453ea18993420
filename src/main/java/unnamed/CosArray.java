package unnamed;

import java.util.Vector;

/**
 * A PDF array; get returns its elements as written, references included.
 */
public final class CosArray extends CosBase {
    private Vector items = new Vector();

    public final void add(CosBase item) {
        this.items.addElement(item);
    }

    public final int size() {
        return this.items.size();
    }

    public final CosBase get(int index) {
        // Elements come back unresolved; a bad index throws ArrayIndexOutOfBoundsException.
        return (CosBase) this.items.elementAt(index);
    }
}
