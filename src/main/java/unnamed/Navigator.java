package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the stack of shown screens: show puts a screen on top, goBack returns to the one below.
 */
public final class Navigator 
{
	/**
	 * init must run before any show or alert, as Display.getDisplay needs the midlet.
	 */
	private static MIDlet midlet = null;
	private static Vector screens = new Vector();

	private Navigator() 
	{
	}

	public static void init(MIDlet m) 
	{
		midlet = m;
		// Calling init again forgets every screen shown before.
		screens.removeAllElements();
	}

	public static MIDlet getMidlet() 
	{
		return midlet;
	}

	public static synchronized void show(Displayable d) 
	{
		// A screen already on the stack is pushed again, so it takes two goBack calls to leave it.
		screens.addElement(d);
		Display.getDisplay(midlet).setCurrent(d);
	}

	/** Leaves the top screen and shows the one below it; the first screen stays. */
	public static synchronized void goBack() 
	{
		if (screens.size() > 1)
			screens.removeElementAt(screens.size() - 1);
		if (!screens.isEmpty())
			Display.getDisplay(midlet).setCurrent((Displayable) screens.lastElement());
	}

	public static void showAlert(String title, String text, int timeout, AlertType type) 
	{
		showAlert(title, text, null, timeout, type);
	}

	/** Shows an alert over the top screen, which comes back when the alert ends. */
	public static synchronized void showAlert(String title, String text, Image image, int timeout, AlertType type) 
	{
		Alert alert = new Alert(title, text, image, type);
		alert.setTimeout(timeout);
		// With no screen shown yet, the display returns to whatever was current before the alert.
		if (screens.isEmpty())
			Display.getDisplay(midlet).setCurrent(alert);
		else
			Display.getDisplay(midlet).setCurrent(alert, (Displayable) screens.lastElement());
	}
}
