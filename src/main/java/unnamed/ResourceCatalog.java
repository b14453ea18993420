package unnamed;

import java.util.Hashtable;

/**
 * The named resources of one kind (fonts, colour spaces or external objects) of a page.
 */
public final class ResourceCatalog {
    /**
     * Keyed by resource name; a second put for the same name replaces the first. Hashtable rejects
     * a null name or item.
     */
    private Hashtable items = new Hashtable();

    public final void put(CosName name, Object item) {
        this.items.put(name, item);
    }

    /**
     * Null for a name the page does not define.
     */
    public final Object get(CosName name) {
        return this.items.get(name);
    }
}
