/*
 * Collects a search term and finds its next case-insensitive occurrence in the loaded pages of the
 * document. The search starts just after the last match on the current page, continues through
 * later pages, then wraps from the first page back to the start page. The result is left in the
 * public fields state, currentPage, matchOffset and currentMatch before the previous screen is
 * shown again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener 
{	
	/**
	 * Outcomes left in state when the form closes; Back, an empty term and an unloaded current
	 * page all give STATE_BACK.
	 */
	public static int STATE_BACK = 0;
	public static int STATE_NOT_FOUND = 1;
	public static int STATE_FOUND = 2;

	private TextField searchField;
	public int state = STATE_BACK;
	public String searchText = "";
	private Command backCommand = null;
	private Command findCommand = null;
	private BaseDocument model = null;
	public PageContent currentPage = null;
	public PageMatch currentMatch = null;
	public int matchOffset = 0;
	
    public SearchForm(String title, BaseDocument model)
    {
    	super(title);
    	
    	this.model = model;
    	searchField = new TextField(Messages.get("findPrompt.label"), "", 15, TextField.ANY);
    	append(searchField);
    	
        findCommand = new Command(Messages.get("find.label"), Command.OK, 90);
        backCommand = new Command(Messages.get("back.label"), Command.BACK, 2);
        
        addCommand(findCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
    	if (c.getCommandType() == Command.BACK)
        {
    		state = STATE_BACK;
    		Navigator.goBack();
        }
    	else if (c.getCommandType() == Command.OK)
    	{
    		String oldValue = searchText;
    		// Both the term and the page texts are lower-cased, so matching ignores case.
    		searchText = searchField.getString().toLowerCase();
    			
    		if (searchText.equals(""))
    		{
    			state = STATE_BACK;
    			Navigator.goBack();
    		}
    		else 
    		{
    			// A new term restarts at offset 0 of the current page; repeating the same term
    			// continues from the last matchOffset, so it finds the next occurrence.
    			if (!searchText.equals(oldValue))
    			{
    				currentPage = model.getCurrentPage();
    				matchOffset = 0;
    				if (currentPage == null || !currentPage.loaded)
    				{
    					state = STATE_BACK;
    					Navigator.goBack();
    					return;
    				}
    			}

    			if (findInCurrentPage())
    				state = STATE_FOUND;
    			else
    				state = STATE_NOT_FOUND;
    			Navigator.goBack();
    		}
    	}
    }
    
    private boolean findInCurrentPage()
    {
    	currentPage = model.getCurrentPage();
    	if (currentPage == null)
    		return false;
    	
		// Starting at matchOffset+1 skips the match just found. For a new term it also skips
		// offset 0, so a match there is found only by the wrapped pass.
		if (searchForward(currentPage, matchOffset+1))
			return true;
		if (searchWrapped(currentPage, matchOffset+1))
			return true;
		
		return false;
    }
    
    private boolean searchForward(PageContent startPage, int startOffset)
    {
    	int currentPageIndex = startPage.getPageIndex(startPage);
    	int lastPageIndex = startPage.getPageCount();
    	int offset;
    	
    	PageContent curPage;
    	String pageText;
    	// Only the start page uses startOffset; later pages are searched from 0. Reaching an
    	// unloaded page ends the forward pass with no match.
    	for (int i = currentPageIndex; i < lastPageIndex; i++)
    	{
    		curPage = (PageContent)model.getPage(i);
    		if (!curPage.loaded)
    			return false;
    		pageText = curPage.getText().toLowerCase();
    		offset = pageText.indexOf(searchText, startOffset);
    		if (offset != -1)
    		{
    			matchOffset = offset;
    			currentPage = curPage;
    			selectMatch();
    			return true;
    		}
    		startOffset = 0;
    	}
    	
    	return false;
    }
    
    // Searches from the first page up to the start page
    private boolean searchWrapped(PageContent startPage, int startOffset)
    {
    	int currentPageIndex = 0;
    	int lastPageIndex = startPage.getPageIndex(startPage);
    	int offset;
    	
    	PageContent curPage;
    	String pageText;
    	// On the start page a match is taken only at or before startOffset, since the forward pass
    	// already covered the text after it.
    	for (int i = 0; i <= lastPageIndex; i++)
    	{
    		curPage = (PageContent)model.getPage(i);
    		if (!curPage.loaded)
    			return false;
    		pageText = curPage.getText().toLowerCase();
    		offset = pageText.indexOf(searchText, 0);
    		if (offset != -1)
    		{
    			if ((curPage == startPage) && ((offset == -1) || (offset > startOffset)))
    				return false;
    			matchOffset = offset;
    			currentPage = curPage;
    			selectMatch();
    			return true;
    		}
    		// The wrapped pass stops at the start page, so no page is searched twice.
    		if (curPage == startPage)
    			return false;
    	}
    	
    	return false;
    }
    
    private void selectMatch()
    {
    	currentMatch = currentPage.getMatchAt(matchOffset);
    }
    
    static {
        Logger.forClass(SearchForm.class);
    }
}
