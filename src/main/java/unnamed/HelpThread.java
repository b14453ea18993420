package unnamed;

/**
 * Shows the help text.
 */
public final class HelpThread extends Thread 
{
	public final void run() 
	{
		// Pushes a new screen each time, so every Help press adds one to Navigator's stack.
		Navigator.show(new AboutScreen(Messages.get("help.label"), Messages.get("help.text")));
	}
}
