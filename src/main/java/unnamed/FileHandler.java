package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Opens the files of one kind in the file list; the list shows only the files some handler accepts.
 */
public abstract class FileHandler 
{
	public Image icon = null;

	/**
	 * The first handler in the array that accepts a name gives its icon and opens it.
	 */
	public abstract boolean accepts(String name);

	/** Runs on the file list's worker thread; basePath has no "file:///" and ends with "/". */
	public abstract void open(String basePath, String name);
}
