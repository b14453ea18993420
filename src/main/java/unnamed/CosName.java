package unnamed;

import java.util.Hashtable;

/**
 * A PDF name. Names are interned, so one name is one object and they can be compared by reference
 * and used as Hashtable keys.
 */
public final class CosName extends CosBase {
    /**
     * Never emptied: every name seen stays for the life of the program.
     */
    private static Hashtable names = new Hashtable();
    /**
     * names must be declared above these constants, since static fields are initialised in order.
     */
    public static final CosName CONTENTS = getPdfName("Contents");
    public static final CosName BASE_FONT = getPdfName("BaseFont");
    /**
     * The name without its leading "/".
     */
    public String name;

    private CosName(String name) {
        this.name = name;
    }

    /**
     * Synchronized so two threads cannot create two objects for one name, which would break
     * reference comparison.
     */
    public static final synchronized CosName getPdfName(String name) {
        CosName cosName;
        if ((cosName = (CosName) names.get(name)) == null) {
            cosName = new CosName(name);
            names.put(name, cosName);
        }

        return cosName;
    }

    public final String toString() {
        return new StringBuffer().append("/").append(this.name).toString();
    }
}
