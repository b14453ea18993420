/*
 * Shows a file browser as an implicit list. The top level offers two labelled entries, which
 * system properties map to device folders, and the file system roots; inside a folder it lists
 * subfolders and the files the handlers accept. Navigation state is a base path plus a stack of
 * folder names: getCurrentFolder joins them, getTruePath swaps a leading label for the real device
 * folder, and refresh rebuilds the list from that path. Selecting starts a thread that runs run,
 * which either enters a folder or hands the file to the first accepting handler, and Back pops the
 * stack until the top level is reached again.
 */
package unnamed;

import com.zesium.comp4me.DocumentMidlet;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileListScreen extends List implements CommandListener, Runnable 
{	
	/**
	 * Display labels for the two top-level entries; they also serve as path segments that
	 * getTruePath and isMmcPath recognise and replace.
	 */
	private String myStuffLabel = Messages.get("label.my_stuff");
	private String mmcLabel = Messages.get("label.mmc");
	private static final Logger log = Logger.forClass(FileListScreen.class);
	
	/**
	 * Base path, which the constructor normalises to end with "/" or to be empty; names from the
	 * folder stack are appended to it.
	 */
	private String currentPath = null; // initial path
	/**
	 * Folder names entered below the base path, oldest first; each keeps its trailing "/", so
	 * plain concatenation yields a full path.
	 */
	private Stack folderStack = null;
	/**
	 * Consulted in array order: the first handler whose accepts returns true supplies the icon and
	 * opens the file. When null, every entry is listed with the generic icons.
	 */
	private FileHandler[] fileHandlers = null;

	public Image fileIcon = null;
	public Image rootIcon = null;
	public Image folderIcon = null;

	private Command selectCommand = null;
	private Command selectAltCommand = null;
	private Command helpCommand = null;
	private Command aboutCommand = null;
	private Command exitCommand = null;
	private Command backCommand = null;
	private Command documentInfoCommand = null;
	
	private boolean showMenu = true;
	/**
	 * Records whether the document info command is on screen, so refresh adds or removes it only
	 * once per change of level.
	 */
	private boolean infoCommandAdded = false;
	
	/**
	 * Shared by all instances and loaded lazily; a failed load leaves the icon null.
	 */
	public static Image driveIcon = null;
	public static Image mmcCardIcon = null;
	public static Image noMmcCardIcon = null;

	public boolean atRoot = true;
	
	public FileListScreen(String title, String path, FileHandler[] fileHandlers, boolean showMenu)
	{
		super(title, IMPLICIT);
		
		// Each icon is loaded only while it is still null, so later screens reuse the first
		// successful load and retry a failed one.
		if(driveIcon == null) 
		{
			try 
			{
				driveIcon = Image.createImage("/resources/driveicon.png");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		if(mmcCardIcon == null) 
		{
			try 
			{
				mmcCardIcon = Image.createImage("/resources/mmccardicon.png");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		if(noMmcCardIcon == null) 
		{
			try 
			{
				noMmcCardIcon = Image.createImage("/resources/no_mmccard_icon.png");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		log.trace("FileList Total Memory:" + Runtime.getRuntime().totalMemory());
		log.trace("FileList Free Memory:" + Runtime.getRuntime().freeMemory());

		folderStack = new Stack();
		currentPath = path;

		// For example, "dir" becomes "dir/" so that stacked names append cleanly; a null path
		// becomes "", which makes refresh list the file system roots.
		if (currentPath != null) 
		{
			if (!currentPath.endsWith("/"))
				currentPath += "/";
		}
		else
			currentPath = "";
		
		this.fileHandlers = fileHandlers;

		this.showMenu = showMenu;
		// Without the menu no commands are added and no listener is set, so this screen reacts to
		// no command.
		if(this.showMenu) 
		{
			selectCommand = new Command(Messages.get("select.label"), null, Command.ITEM, 10);
			helpCommand = new Command(Messages.get("help.label"), Command.ITEM, 75);
			documentInfoCommand = new Command(Messages.get("documentInfo.label"), Command.ITEM, 70);
			aboutCommand = new Command(Messages.get("about.label"), Command.ITEM, 80);
			backCommand = new Command(Messages.get("back.label"), Command.BACK, 90);
			exitCommand = new Command(Messages.get("exit.label"), Command.EXIT, 100);
	
			setSelectCommand(selectCommand);
			addCommand(exitCommand);
			addCommand(helpCommand);
			addCommand(aboutCommand);
			setCommandListener(this);
		}			
	}

	/**
	 * If the current path lies under the memory card label and no card root is present, navigation
	 * is reset to the top level and an alert is shown. The list is then rebuilt from the reset
	 * path, because the folder is read again after the reset.
	 */
	public final void refresh() 
	{
		if(isMmcPath(getCurrentFolder()))
			if(!hasMmcCard())
			{
				resetToRoot();
				showNotAvailableAlert();
			}
		
		deleteAll();

		String folder = getCurrentFolder();

		if(!atRoot) 
		{
			// The info and back commands appear only inside a folder; the flag stops the info
			// command from being added twice.
			if(!infoCommandAdded)
				addCommand(documentInfoCommand);
			infoCommandAdded = true;
			addCommand(backCommand);
		}
		else 
		{
			// The two labelled entries end with "/" so selecting them is treated as entering a
			// folder; getTruePath later maps these labels to device paths.
			append(new StringBuffer().append(myStuffLabel).append("/").toString(), driveIcon);
			append(new StringBuffer().append(mmcLabel).append("/").toString(), mmcCardIcon);
			if(infoCommandAdded)
				removeCommand(documentInfoCommand);
			infoCommandAdded = false;
			removeCommand(backCommand);
		}
		
		// An empty folder path occurs only at the top level with an empty base path, since
		// entering a folder always pushes a name. Only then are the file system roots listed after
		// the two labelled entries; with a base path, the top level shows just those two.
		if (folder.equals("")) 
		{
			Enumeration rootElem = FileSystemRegistry.listRoots();
			String item = null;
			while (rootElem.hasMoreElements()) 
			{
				item = (String) rootElem.nextElement();
				append(item, rootIcon);
			}
		}
		else if(!atRoot) 
		{
			String url = null;
			FileConnection fconn = null;
			try {
				url = folder;
				System.out.println("populate:url:" + url);
				// The logical path is mapped through getTruePath and opened as a file URL. For
				// example, with an empty base path, "<my stuff label>/docs/" becomes the value of
				// contents.efs.miscellaneous followed by "/docs/".
				fconn = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(getTruePath(url)).toString());
				// A missing folder returns early with the list left empty; the finally block still
				// closes the connection.
				if (!fconn.exists()) {
					System.out.println("populate: fconn does not exist!");
					log.error(new StringBuffer().append("File '").append(url).append("' does not exists.").toString());
					return;
				}
				if (fconn.isDirectory()) 
				{
					System.out.println("populate: fconn does exist!");
					String item = null;
					// Hidden entries are left out. Directory names come back ending in "/", which
					// is how folders are told apart here and in run.
					Enumeration fileElem = fconn.list("*", false);
					while (fileElem.hasMoreElements()) 
					{
						item = (String) fileElem.nextElement();
						System.out.println(new StringBuffer().append("fileName: ").append(item).toString());
						if (fileHandlers == null) 
						{
							if (item.endsWith("/")) 
							{
								// folder
								append(item, folderIcon);
							} 
							else 
							{
								// file
								append(item, fileIcon);
							}
						}
						else 
						{
							if (item.endsWith("/")) 
							{
								append(item, folderIcon);
							} 
							else 
							{
								// A file that no handler accepts is left out of the list.
								for (int i = 0; i < fileHandlers.length; i++) 
								{
									if (fileHandlers[i].accepts(item)) 
									{
										append(item, fileHandlers[i].icon);
										break;
									}
								}
							}
						}
					}
				}
			} catch (IOException ioe) 
			{
				// On an I/O failure the list keeps whatever was appended before the error, an
				// error alert is shown, and the finally block closes the connection.
				log.error(new StringBuffer().append("Unable to open file connection. url: ").append(url).toString(), ioe);
				showErrorAlert();
			} 
			finally 
			{
				try 
				{
					if (fconn != null) 
						fconn.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Back pops one level. Select runs run on a new thread, so folder listing and file opening
	 * happen off the thread that delivered the command. Exit asks for confirmation first.
	 */
	public final void commandAction(Command c, Displayable d) 
	{	
		if (c.getCommandType() == Command.BACK) 
		{
			goUp();
		}
		else if (c == exitCommand) 
		{
			Navigator.show(new ConfirmTask(d) 
			{
				
				public final void onConfirm() 
				{
					((DocumentMidlet) Navigator.getMidlet()).exit();
				}
			});
		}
		else if (c == helpCommand) 
		{
			new HelpThread().start();
		}
		else if (c == selectCommand || c == selectAltCommand) 
		{
			new Thread(this).start();
		}
		else if (c == aboutCommand) 
		{
			Navigator.show(new AboutScreen());
		} 
		else if (c == documentInfoCommand)
		{
			String fileName = getSelectedIndex() < 0 ? null : getSelectedName();
			// Folders, and an empty folder's list with nothing selected, have no document info, so
			// a warning is shown instead.
			if(fileName == null || fileName.endsWith("/")) 
			{
				//Dir
				Navigator.showAlert("", Messages.get("notAvailable.msg"), 2000, AlertType.WARNING);
			}
			else 
			{
				//File
				PdfDocument doc = new PdfDocument(getTruePath(getCurrentFolder()), fileName, true);
				DocumentInfoScreen infoScreen = new DocumentInfoScreen(doc);
				Navigator.show(infoScreen);
				infoScreen.load();
			}
		}
	}
	
	/**
	 * The name must keep its trailing "/" for getCurrentFolder to build a valid path; run passes
	 * the selected entry text as listed.
	 */
	public final void enterFolder(String folderName)
	{
		folderStack.push(folderName);
		atRoot = false;
		refresh();
	}
	
	/**
	 * Clears the navigation state without rebuilding the list; refresh calls this and then
	 * rebuilds the list itself.
	 */
	public final void resetToRoot()
	{
		folderStack.removeAllElements();
		atRoot = true;
	}

	/**
	 * Popping an empty stack is caught and only printed, so calling this at the top level just
	 * refreshes.
	 */
	public final void goUp() 
	{
		try 
		{
			folderStack.pop();
			if(folderStack.size() == 0)
				atRoot = true;
		}
		catch(EmptyStackException ese) 
		{
			System.out.println("EmptyStackException!");
		}
		refresh();
	}

	/** return the current working path */
	public final String getCurrentFolder() 
	{
		// Appends every stacked name to the base path in push order; for example, base "" with
		// stack ["A/", "b/"] gives "A/b/".
		if (folderStack.empty()) 
			return currentPath;
		
		StringBuffer buf = new StringBuffer(currentPath);
		Enumeration elements = folderStack.elements();
		while (elements.hasMoreElements()) 
		{
			String p = (String) elements.nextElement();
			buf.append(p);
		}
		return buf.toString();
	}

	public final String getSelectedName() 
	{
		// Returns the displayed text of the selected entry, which for a folder includes the
		// trailing "/".
		return getString(getSelectedIndex());
	}

	/**
	 * Returns the first handler in array order that accepts the selected name, or null when none
	 * matches or no handlers were given.
	 */
	public final FileHandler findHandler() 
	{
		if (fileHandlers != null) 
		{
			String fileName = getSelectedName();
			for (int i = 0; i < fileHandlers.length; i++) 
			{
				if (fileHandlers[i].accepts(fileName)) 
				{
					return fileHandlers[i];
				}
			}
		}
		return null;
	}

	/**
	 * A name ending in "/" is entered as a folder; any other name goes to the matching handler
	 * with the device path of the current folder. A file with no handler is ignored.
	 */
	public final void run() 
	{
		String fileName = getSelectedName();
		System.out.println();
		System.out.println(new StringBuffer().append("commandAction:filename:").append(fileName).toString());
		if (fileName.endsWith("/")) 
		{
			System.out.println("cmSelect:endsWith:/");
			enterFolder(fileName);
		}			
		else 
		{
			System.out.println("cmSelect:else");
			FileHandler handler = findHandler();
			if (handler != null) 
			{
				System.out.println("Handler!= null");
				System.out.println(new StringBuffer().append("getCurrentFolder:").append(getCurrentFolder()).toString());
				System.out.println(new StringBuffer().append("getTruePath(getCurrentFoilder()):").append(getTruePath(getCurrentFolder())).toString());
				System.out.println(new StringBuffer().append("fileName: ").append(fileName).toString());
				handler.open(getTruePath(getCurrentFolder()), fileName);
			}
		}
	}
	
	/**
	 * Replaces searchKey only when it starts exactly at the prefix length and is followed by the
	 * delimiter or the end of the path; otherwise the path comes back unchanged. The prefix counts
	 * only for its length and is dropped from the result: path "base/Label/x", key "Label",
	 * replacement "R", prefix "base/" gives "R/x", while "base/Labels/x" is unchanged.
	 */
	public static final String replacePrefix(String path, String searchKey, String replacement, String prefix, char delimiter)
	{
		// A null replacement arises when the system property is unset, and the path is then
		// returned as is.
		if (path == null || searchKey == null || replacement == null)
			return path;

		String replacementEnd = replacement;
		int prefixLength;
		if (prefix != null)
			prefixLength = prefix.length();
		else
			prefixLength = 0;
		int found = path.indexOf(searchKey, prefixLength);
		
		// indexOf finds the first occurrence at or after the prefix length, so any other position,
		// including -1, means no match.
		if (found != prefixLength)
			return path;
			
		found += searchKey.length();
		if (path.length() > found && path.charAt(found) != delimiter)
			return path;
		
		replacementEnd += path.substring(found);
		return replacementEnd;
	}
	
	/**
	 * Tries the first label, then the memory card label; a result that differs from the input
	 * means that label matched. An empty path or a root name matches neither and is returned
	 * unchanged.
	 */
	private String getTruePath(String path) 
	{
		if(path == null) 
			return null;
		
		String ret = replacePrefix(path, myStuffLabel, System.getProperty("contents.efs.miscellaneous"), currentPath, '/');
		if(!path.equals(ret)) 
			return ret;

		ret = replacePrefix(path, mmcLabel, System.getProperty("contents.mmc.miscellaneous"), currentPath, '/');
		if(!path.equals(ret)) 
			return ret;

		return path;
	}

	/**
	 * A card counts as present when any root name contains the value of the memory card property.
	 */
	private boolean hasMmcCard()
	{
		Enumeration rootElem = FileSystemRegistry.listRoots();
		while (rootElem.hasMoreElements()) 
		{
			String pathname = (String)rootElem.nextElement();
			//Assume the MMC Card will always be the root name matching the properties
			if(pathname.indexOf(System.getProperty("contents.mmc.miscellaneous")) >= 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * True only when the memory card label sits right after the base path, followed by "/" or the
	 * end. If the property is unset, nothing is replaced and the result is false.
	 */
	private boolean isMmcPath(String path)
	{
		String ret = replacePrefix(path, mmcLabel, System.getProperty("contents.mmc.miscellaneous"), currentPath, '/');
		if(!path.equals(ret)) 
			return true;
		return false;
	}
	
	/**
	 * Shows the same title and message as showErrorAlert, but adds the no-card icon.
	 */
	private void showNotAvailableAlert()
	{
		Navigator.showAlert(Messages.get("error.label"), 
				new StringBuffer().append(" ").append(Messages.get("notAvailable.msg")).toString(), 
				noMmcCardIcon, 3000, AlertType.INFO);
	}
	
	private void showErrorAlert()
	{
		Navigator.showAlert(Messages.get("error.label"), new StringBuffer().append(" ").append(Messages.get("notAvailable.msg")).toString(), 3000, AlertType.INFO);
	}

}
