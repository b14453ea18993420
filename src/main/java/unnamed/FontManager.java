package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Gives each font a small id, so text runs keep an int instead of a Font.
 */
public final class FontManager {
    private static FontManager instance = null;
    private Vector fonts = new Vector();

    public static final synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }

        return instance;
    }

    public final synchronized int getFontId(Font font) {
        // Ids are positions in the vector from 0; fonts are only appended, so an id never changes.
        int id = this.fonts.indexOf(font);
        if (id == -1) {
            id = this.fonts.size();
            this.fonts.addElement(font);
        }

        return id;
    }

    public final Font getFont(int id) {
        // An id not given out by getFontId throws.
        return (Font) this.fonts.elementAt(id);
    }
}
