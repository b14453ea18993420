package unnamed;

import java.util.Vector;

/**
 * A node of the page tree: its leaves, in order, are the document's pages.
 */
public final class PageTree {
    private CosDictionary dictionary;

    public PageTree(CosDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Gives a PdfPage for each leaf, depth first through /Kids.
     */
    public final ItemIterator iterator() {
        Vector pages = new Vector();
        // The list is built anew on each call by walking the whole tree.
        this.addPages(this.dictionary, pages, 0);
        return new ItemIterator(pages);
    }

    /**
     * depth is 0 for the root. A leaf at depth 32 is still added; an inner node there contributes
     * no pages.
     */
    private void addPages(CosDictionary node, Vector pages, int depth) {
        CosBase kids = node.getItem("Kids");
        // A node without a /Kids array, or one typed /Page, is a leaf even if it has kids.
        if (!(kids instanceof CosArray) || node.getItem("Type") == CosName.getPdfName("Page")) {
            pages.addElement(new PdfPage(node));
            return;
        }

        // A tree deeper than that is taken for a loop of /Kids.
        if (depth < 32) {
            CosArray array = (CosArray) kids;
            for (int index = 0; index < array.size(); ++index) {
                // Kids are resolved through references; entries that are not dictionaries are
                // skipped.
                CosBase kid = CosObject.resolve(array.get(index));
                if (kid instanceof CosDictionary) {
                    this.addPages((CosDictionary) kid, pages, depth + 1);
                }
            }
        }
    }
}
