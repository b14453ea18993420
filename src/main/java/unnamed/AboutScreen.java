/*
 * A form that shows one text with a Back command; the no-argument constructor fills it with the
 * about title and about text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a text with a Back command; by default the about text.
 */
public final class AboutScreen extends Form implements CommandListener 
{
	public AboutScreen() 
	{
		this(Messages.get("about.label"), Messages.get("about.text"));
	}

	AboutScreen(String title, String text) 
	{
		super(title);
		append(text);
		addCommand(new Command(Messages.get("back.label"), Command.BACK, 90));
		setCommandListener(this);
	}

	/**
	 * Back is the only command added, so any command returns to the previous screen.
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		Navigator.goBack();
	}
}
