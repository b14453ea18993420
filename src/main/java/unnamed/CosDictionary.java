package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A PDF dictionary. getItem follows references, so it never returns a CosObject.
 */
public final class CosDictionary extends CosBase {
    private Hashtable items = new Hashtable();
    /**
     * The keys in the order the file gives them.
     */
    public Vector keys = new Vector();

    public final void setItem(CosName key, CosBase value) {
        // A repeated key replaces the value but keeps its first place, so keys holds no
        // duplicates.
        if (this.items.put(key, value) == null) {
            this.keys.addElement(key);
        }
    }

    public final CosBase getItem(CosName key) {
        // An absent key gives null.
        return CosObject.resolve((CosBase) this.items.get(key));
    }

    public final CosBase getItem(String key) {
        return this.getItem(CosName.getPdfName(key));
    }
}
