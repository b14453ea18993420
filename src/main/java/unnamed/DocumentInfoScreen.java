package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the properties of a document once its first pass ends, or the failure text.
 */
public final class DocumentInfoScreen extends Form implements CommandListener, Runnable 
{
	private PdfDocument doc = null;

	public DocumentInfoScreen(PdfDocument doc) 
	{
		super(doc.fileName);
		this.doc = doc;
		append(Messages.get("loading.msg"));
		addCommand(new Command(Messages.get("back.label"), Command.BACK, 90));
		setCommandListener(this);
	}

	/** Starts the document's first pass and a thread that waits for its end. */
	public final void load() 
	{
		doc.startProcessing();
		// The wait runs on its own thread so the user interface thread is never blocked.
		new Thread(this).start();
	}

	public final void run() 
	{
		// Waits for done (6) or failed (4); stopped (1) means Back was pressed.
		while (doc.stage != 6 && doc.stage != 4 && doc.stage != 1) 
		{
			try 
			{
				// Polls every 100 ms, since stage is set by the processing thread.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {}
		}
		// Back has already left this screen, so nothing more is shown.
		if (doc.stage == 1)
			return;
		// Removes the loading message.
		deleteAll();
		Vector properties = doc.properties;
		// A document done without properties shows the failure text as well.
		if (doc.stage == 6 && properties != null) 
		{
			for (int i = 0; i < properties.size(); i++) 
			{
				String[] entry = (String[]) properties.elementAt(i);
				append(new StringItem(entry[0] + ": ", entry[1]));
			}
		}
		else
			append(Messages.getString("operationFailed.msg"));
	}

	public final void commandAction(Command c, Displayable d) 
	{
		// Setting the stage to stopped also ends the waiting thread.
		doc.dispose();
		Navigator.goBack();
	}
}
