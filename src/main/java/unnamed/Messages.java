/*
 * Holds the reader's English display texts in one static table, filled once when the class loads.
 * get looks a key up and falls back to the key itself; getString does the same lookup.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The reader's texts, by key. An unknown key is returned as it is.
 */
public final class Messages 
{
	private static final Hashtable texts = new Hashtable();

	static 
	{
		// Keys and texts alternate, so the array length must stay even or the last pairs[i + 1]
		// read fails during class loading.
		String[] pairs = {
			"label.my_stuff", "My stuff",
			"label.mmc", "Memory card",
			"reader.title", "PDF Reader",
			"select.label", "Select",
			"help.label", "Help",
			"documentInfo.label", "Document info",
			"about.label", "About",
			"back.label", "Back",
			"exit.label", "Exit",
			"yes.label", "Yes",
			"no.label", "No",
			"confirm.msg", "Are you sure?",
			"help.text", "Select a folder to open it and a PDF file to read it. Back goes up one folder. Document info shows the properties of the selected PDF. In a document, Find searches its text.",
			"about.text", "PDF Reader\nReads the text of PDF files on the phone.",
			"loading.msg", "Loading...",
			"notAvailable.msg", "Not available",
			"error.label", "Error",
			"findPrompt.label", "Find text",
			"find.label", "Find",
			"notFound.msg", "Not found",
			"next.label", "Next page",
			"previous.label", "Previous page",
			"operationFailed.msg", "The operation failed",
			"title.prop", "Title",
			"author.prop", "Author",
			"subject.prop", "Subject",
			"keywords.prop", "Keywords",
			"creationDate.prop", "Creation date",
			"lastsave.prop", "Last saved",
			"appname.prop", "Application",
			"size.prop", "Size"
		};
		for (int i = 0; i < pairs.length; i += 2)
			texts.put(pairs[i], pairs[i + 1]);
	}

	private Messages() 
	{
	}

	public static String get(String key) 
	{
		String text = (String) texts.get(key);
		// A missing key shows on screen as the key itself, for example "foo.label", instead of as
		// null.
		return text == null ? key : text;
	}

	/**
	 * Same result as get for every key.
	 */
	public static String getString(String key) 
	{
		return get(key);
	}
}
