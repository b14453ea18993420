/*
 * Sets up the reader once: the first startApp prepares navigation and console logging, then
 * builds, fills and shows the file list of PDF files; later calls change nothing.
 */
package com.zesium.comp4me;

import javax.microedition.midlet.MIDlet;

import unnamed.ConsoleLogHandler;
import unnamed.FileHandler;
import unnamed.FileListScreen;
import unnamed.LogLevel;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.Navigator;
import unnamed.PdfFileHandler;

/**
 * The reader: logs to the console and shows the file list at its root view, opening PDF files.
 */
public class DocumentMidlet extends MIDlet 
{
	private FileListScreen fileList = null;

	protected void startApp() 
	{
		// startApp runs again after each resume from pause, so the null check stops the setup and
		// list from being built twice.
		if (fileList == null) 
		{
			Navigator.init(this);
			Logger.setHandler(new ConsoleLogHandler());
			Logger.forName("").level = LogLevel.WARN;
			fileList = new FileListScreen(Messages.get("reader.title"), null, new FileHandler[] { new PdfFileHandler() }, true);
			fileList.refresh();
			Navigator.show(fileList);
		}
	}

	protected void pauseApp() 
	{
	}

	protected void destroyApp(boolean unconditional) 
	{
	}

	public void exit() 
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
