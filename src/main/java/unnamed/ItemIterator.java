package unnamed;

import java.util.Vector;

/**
 * Goes once through the items of a Vector, in order.
 */
public final class ItemIterator {
    /**
     * The vector is shared, not copied; items added later are still reached if next has not passed
     * them.
     */
    private Vector items;
    private int index = 0;

    public ItemIterator(Vector items) {
        this.items = items;
    }

    public final boolean hasNext() {
        return this.index < this.items.size();
    }

    public final Object next() {
        // Past the end this throws ArrayIndexOutOfBoundsException, so check hasNext first.
        return this.items.elementAt(this.index++);
    }
}
