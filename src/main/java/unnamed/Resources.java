package unnamed;

/**
 * A page's /Resources dictionary.
 */
public final class Resources {
    private CosDictionary dictionary;

    public Resources(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Each font as a PdfFont, one object per font, so runs in the same font share it.
     */
    public final ResourceCatalog getFonts() {
        return this.getCatalog("Font", true);
    }

    public final ResourceCatalog getColorSpaces(FileOutput source) {
        return this.getCatalog("ColorSpace", false);
    }

    /**
     * The external objects (/XObject): images and forms, as their streams.
     */
    public final ResourceCatalog getImages(FileOutput source) {
        return this.getCatalog("XObject", false);
    }

    /**
     * Never returns null: a missing or non-dictionary entry gives an empty catalog. For fonts only
     * dictionary values are kept, each wrapped in a new PdfFont. Other kinds keep any non-null
     * value as the same object.
     */
    private ResourceCatalog getCatalog(String key, boolean fonts) {
        ResourceCatalog catalog = new ResourceCatalog();
        CosBase entries = this.dictionary.getItem(key);
        if (entries instanceof CosDictionary) {
            CosDictionary dictionary = (CosDictionary) entries;
            for (int index = 0; index < dictionary.keys.size(); ++index) {
                CosName name = (CosName) dictionary.keys.elementAt(index);
                CosBase value = dictionary.getItem(name);
                if (fonts && value instanceof CosDictionary) {
                    catalog.put(name, new PdfFont((CosDictionary) value));
                } else if (!fonts && value != null) {
                    catalog.put(name, value);
                }
            }
        }

        return catalog;
    }
}
