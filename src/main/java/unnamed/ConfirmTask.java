package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks Yes or No over the given screen: Yes runs onConfirm, No goes back to that screen.
 */
public abstract class ConfirmTask extends Form implements CommandListener 
{
	private Command yesCommand = null;
	private Command noCommand = null;

	public ConfirmTask(Displayable d) 
	{
		// Takes the title of the screen it asks over.
		super(d.getTitle());
		append(Messages.get("confirm.msg"));
		yesCommand = new Command(Messages.get("yes.label"), Command.OK, 1);
		noCommand = new Command(Messages.get("no.label"), Command.BACK, 2);
		addCommand(yesCommand);
		addCommand(noCommand);
		setCommandListener(this);
	}

	public abstract void onConfirm();

	public final void commandAction(Command c, Displayable d) 
	{
		// Any command other than Yes, No included, goes back.
		if (c == yesCommand)
			onConfirm();
		else
			Navigator.goBack();
	}
}
