package unnamed;

/**
 * One page: its dictionary, with /Resources and /Rotate inherited from the page tree above it.
 */
public final class PdfPage {
    public CosDictionary dictionary;
    public FileOutput source = null;

    public PdfPage(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Null if neither the page nor a node above it has resources.
     */
    public final Resources getResources() {
        CosBase resources = this.getInherited("Resources");
        return resources instanceof CosDictionary ? new Resources((CosDictionary) resources) : null;
    }

    public final int getRotation() {
        CosBase rotation = this.getInherited("Rotate");
        // With no /Rotate on the page or above it, or a value that is not a number, the rotation
        // is 0.
        return rotation instanceof CosNumber ? ((CosNumber) rotation).intValue() : 0;
    }

    private CosBase getInherited(String key) {
        CosDictionary node = this.dictionary;
        // Follows /Parent at most 32 levels, so a cycle in the page tree cannot loop forever.
        for (int depth = 0; node != null && depth < 32; ++depth) {
            CosBase value = node.getItem(key);
            if (value != null) {
                return value;
            }

            CosBase parent = node.getItem("Parent");
            // A /Parent that is not a dictionary ends the walk.
            node = parent instanceof CosDictionary ? (CosDictionary) parent : null;
        }

        return null;
    }
}
