package unnamed;

import java.util.Hashtable;

/**
 * The objects of a parsed PDF file and its trailer, which holds /Root and /Info.
 */
public final class CosDocument {
    public Hashtable objects = new Hashtable();
    public CosDictionary trailer = null;

    /**
     * The one CosObject for a number and generation, made on first use.
     */
    public final CosObject getObject(int number, int generation) {
        // Number in the high bits, generation in the low 16: object 5 generation 0 gives key
        // 0x50000.
        Long key = new Long((long) number << 16 | (long) generation);
        CosObject object;
        if ((object = (CosObject) this.objects.get(key)) == null) {
            object = new CosObject();
            this.objects.put(key, object);
        }

        return object;
    }
}
