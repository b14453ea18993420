/*
 * Walks the pages of a PDF object model and adds each page's content to the document's screen
 * model. Each page's content stream, or an array of streams joined into one, is parsed by the
 * inherited stream engine. The overridden text and image callbacks collect elements into a
 * per-page list sized from the crop box. flushText then replays that list: consecutive text with
 * the same style, size and colours is grouped into inline strings, and new lines start paragraphs.
 * The context's stage is checked at each level, so setting it to 1 stops the work at the next
 * check.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;

public final class PdfTextExtractor extends StreamEngine 
{
	/**
	 * The logger is created once per class.
	 */
	private static Logger log = Logger.forClass(PdfTextExtractor.class);

	/**
	 * Counts the pages that reach processPageStream and is compared against the 1-based firstPage
	 * and lastPage. With firstPage 2 and lastPage 3, only the second and third counted pages are
	 * rendered.
	 */
	private int pageCount = 0;
	/** Page to start processing from. Initial @ 1 */
	public int firstPage = 1;
	/** Page to last processing from. Default @ {@link Integer#MAX_VALUE} */
	public int lastPage = Integer.MAX_VALUE;

	/**
	 * Set by startProcessing before any page is read; the context receives the pages, paragraphs,
	 * inlines, images, style settings and failure counts.
	 */
	private PdfDocumentModel documentModel;
	private PdfDocument context;
	/**
	 * Replaced for each page in processPageStream, filled by the read callbacks during
	 * processStream, and replayed by flushText.
	 */
	private ElementList elementList = null;

	public PdfTextExtractor(FileOutput fileOutput)
	{
		super(fileOutput);
	}

	public final void processContent(CosDocument cosDocument, PdfDocument doc) throws IOException
	{
		startProcessing(new PdfDocumentModel(cosDocument), doc);
	}

	/**
	 * Resetting the counter makes each run count from the first page against firstPage and
	 * lastPage.
	 */
	public final void startProcessing(PdfDocumentModel documentModel, PdfDocument doc) throws IOException
	{
		pageCount = 0;
		this.documentModel = documentModel;
		context = doc;
		processPages(this.documentModel.getCatalog().getPages());
	}

	public final void processPages(PageTree pages) throws IOException 
	{
		for (ItemIterator pageIterator = pages.iterator(); pageIterator.hasNext(); ) 
		{
			// A stage of 1 stops processing at the next page; the same check is repeated in the
			// stream and flush steps.
			if (context.stage == 1) 
				return;
			
			PdfPage page = (PdfPage) pageIterator.next();
			// The page, and each content stream below, is given the engine's source before its
			// data is read.
			page.source = source;
			 
			//--- Selects each page..
			log.trace("processPages ... ");
			// A page without a contents entry is skipped and does not advance the page counter.
			CosBase contents = page.dictionary.getItem(CosName.CONTENTS);
			if (contents != null) 
			{
				log.trace(new StringBuffer().append("... Contents ").append(contents).toString());

				if (contents instanceof CosStream) 
				{
					CosStream pageStream = (CosStream) contents;
					pageStream.source = source;
					try 
					{
						log.trace("Process page from stream... ");
						processPageStream(page, pageStream);
						log.trace("...done process page from stream");
					} 
					catch (OutOfMemoryError oome) 
					{
						log.error(new StringBuffer().append("Unable to process page from stream... Type ").append(oome.getClass().getName()).append(" Explanation: ").append(oome.getMessage()).toString());
						context.addFailedInline();
					} 
					catch (Throwable e) 
					{						
						log.error(new StringBuffer().append("Unable to process page from stream... Type ").append(e.getClass().getName()).append(" Explanation: ").append(e.toString()).toString());
						context.addFailedInline();
					}
				} 
				else if (contents instanceof CosArray)
				{
					log.trace("Process page from COSArray...");
					
					CosArray streamArray = (CosArray) contents;
					CosObject item = null;
					CosStream contentStream = null;
					CosStream concatStream = null;
					byte[] bytes = new byte[1024];
					int count = 0;
					InputStream is =null;

					// An empty array produces nothing for this page, and the page is not counted.
					if (streamArray.size() > 0) 
					{
						try 
						{
							// The combined stream reuses the first part's dictionary. Each part is
							// copied in order in 1024-byte chunks and followed by a newline, so
							// the last token of one part is not joined to the first token of the
							// next.
							item = (CosObject) streamArray.get(0);
							contentStream = (CosStream) item.object;
							concatStream = new CosStream(contentStream.dictionary, source);
							OutputStream os = concatStream.createOutputStream();  
							for (int i = 0; i < streamArray.size(); i++) 
							{											
								item = (CosObject) streamArray.get(i);
								contentStream = (CosStream) item.object;
								log.trace(new StringBuffer().append("Content : COSStream length =").append(contentStream.length).toString());
								
								contentStream.source = source;												
								is = contentStream.getInputStream();		
								while((count = is.read(bytes, 0, 1024)) != -1) 
								{
									os.write(bytes, 0, count);
								}

								os.write("\n".getBytes("ISO-8859-1"));
							}
										
							processPageStream(page, concatStream);	
						} 
						catch (OutOfMemoryError oome) 
						{
							log.error(new StringBuffer().append("Unable to process page from COSArray... . Type ").append(oome.getClass().getName()).append(" Explanation: ").append(oome.getMessage()).toString());
							context.addFailedInline();
						} 
						catch (Throwable e) 
						{						
							log.error(new StringBuffer().append("Unable to process page from COSArray... . Type ").append(e.getClass().getName()).append(" Explanation: ").append(e.getMessage()).toString());
							context.addFailedInline();
						}
					}

					log.trace("... done process page from COSArray");
				}
				else 
				{
					// Contents that are neither a stream nor an array are counted as a failure.
					log.warn("Unable to process page. Unknown content type...");
					context.addFailedInline();
				}
			}
		}
	}

	//-- Processing the content stream
	public final void processPageStream(PdfPage page, CosStream contentStream) throws IOException 
	{
		if (context.stage == 1)
			return;
		
		ResourceCatalog fontsCatalog = null;
		ResourceCatalog cspacesCatalog = null;
		ResourceCatalog imagesCatalog = null;
			
		log.trace("find resources ...");
		// A page without resources leaves all three catalogs null, and they are passed on as null.
		Resources resources = page.getResources(); 
	
		log.trace("fonts ...");
		if (resources != null) 
		{
			fontsCatalog = resources.getFonts();
		}
		
		log.trace("color spaces ...");
		if (resources != null) 
		{
			cspacesCatalog = resources.getColorSpaces(source);
		}
		
		log.trace("images ...");
		if (resources != null)
		{
			imagesCatalog =resources.getImages(source);
		}
			
		log.trace(new StringBuffer().append("page ...").append(pageCount).toString());
		// The counter advances before the range test, so pages before firstPage are counted but
		// add nothing to the context.
		pageCount++;

		if (pageCount < firstPage || pageCount > lastPage)
			return;
		
		//-- Get standard size page (default 8.5x11)
		float mediaWidth = 612f;
		float mediaHeight = 792f;
		
		log.trace("get dictionary ...");
		CosDictionary dictionary = page.dictionary;
		
		log.trace("crop box ...");
		CosArray cropBox = (CosArray) dictionary.getItem(CosName.getPdfName("CropBox")); 
		if (cropBox != null) 
		{
			try 
			{
				// The crop box is lower-left x and y, then upper-right x and y: the width and
				// height are the differences.
				mediaWidth = ((CosNumber) cropBox.get(2)).floatValue() - ((CosNumber) cropBox.get(0)).floatValue();
				mediaHeight = ((CosNumber) cropBox.get(3)).floatValue() - ((CosNumber) cropBox.get(1)).floatValue();
			} 
			catch (Exception e)
			{
				log.warn("PDF document does't have CropBox dictionary object'");
			}		
		}		

		log.trace("elements list ...");
		elementList = new ElementList(mediaWidth, mediaHeight);
		
		log.trace("process stream ...");
		try {
			// The rotation is passed negated. A parse failure is only logged, so the page, its
			// paragraph and any elements collected before the failure are still added.
			processStream(contentStream, fontsCatalog, cspacesCatalog, imagesCatalog, - (float) page.getRotation());
		} catch (Throwable e) {
			log.error(new StringBuffer().append("Unable to process stream! ").append(e.getMessage()).toString());
		}

		//Add the new page to the document
		context.addPage();	
		//Add a screen "paragraph"
		context.addParagraph();
		
		//-- flush
		log.trace("flush text ...");
		flushText(mediaWidth);
	}

	/**
	 * Attribute changes close the pending inline before the new text is appended, so each inline
	 * string carries one set of attributes. The context setters run after the earlier inline is
	 * added and before the new one is, so each setting applies to the text that follows it.
	 */
	public final void flushText(float mediaWidth) throws IOException 
	{
		ItemIterator entryIterator = elementList.iterator();
		
		//Inline of String objects
		StringBuffer inline = new StringBuffer();
		
		//Attributes for an Inline
		String fontName = null;
		// Style starts at -1, which no computed style equals, so the first text element always
		// reports a style change. Colours start null, so they count as changed on the first
		// element only when it has them.
		int style = -1;
		int newStyle = 0;
		float fontSize = -1;	
		Color strokeColor = null;
		Color fillColor = null;
		boolean styleChanged;
		boolean fontSizeChanged;
		boolean strokeColorChanged;
		boolean fillColorChanged;
		
		TextElement textElement = null;
		TextElement lastTextElement = null;
		
		while (entryIterator.hasNext()) 
		{
			// A stop request here returns without adding the text still pending in inline.
			if (context.stage == 1)
				return;
			
			ElementEntry entry = (ElementEntry) entryIterator.next();
			LayoutElement element = entry.element;
			log.trace(new StringBuffer().append("element ").append(element).toString());
	
			//Image elements are added to the document directly
			if (element instanceof ImageElement) 
			{
				//Here get the image and insert it into the document
				context.addImage(((ImageElement) element).image);
				// The image goes to the context at once, while text gathered before it is still
				// pending, so that text is added after the image.
				continue;
			}
	
			// Every element that is not an image is treated as text.
			textElement = (TextElement) element;
			
			styleChanged = false;
			fontSizeChanged = false;
			strokeColorChanged = false;
			fillColorChanged = false;
			
			newStyle = 0;
			
			//-- Get Font size / Font style
			if(( lastTextElement == null) || (lastTextElement.font != textElement.font)) 
			{
				//Set font tag					
				CosDictionary fontDictionary = textElement.font.dictionary;
				CosName baseFont = (CosName) fontDictionary.getItem(CosName.BASE_FONT);
				fontName = baseFont.name;
	
				//Setup font style				
				if(fontName.toLowerCase().indexOf("italic") !=-1) 
				{
					newStyle = Font.STYLE_ITALIC;							
				}
	
				if(fontName.toLowerCase().indexOf("bold")!=-1) 
				{
					newStyle |= Font.STYLE_BOLD;
				}		
	
				if(style != newStyle) 
				{
					style = newStyle;
					styleChanged = true;
				}				
			}		
			
			//Set FontSize	
			if(fontSize != textElement.fontSize) 
			{
				fontSize = textElement.fontSize;
				fontSizeChanged = true;
			}
				
			//Setup stroke color
			if(strokeColor != textElement.strokeColor)
			{
				strokeColor = textElement.strokeColor;
				strokeColorChanged = true;
			}
				
			//set fillColor color
			if(fillColor != textElement.fillColor)
			{
				fillColor = textElement.fillColor;
				fillColorChanged = true;
			}
			
			//-- Text, set "screen"
			if(textElement.getText() != null) 
			{
				// A new-line entry closes the pending inline and starts a paragraph before this
				// element's text is appended. An element with null text still updates the
				// attributes below.
				if (entry.newLine) 
				{
					//Here is a 'Text' new line or paragraph
		
					//- If there is text then add it
					log.trace("add inline text!");
					if (inline.length() > 0) 
					{
						context.addInline(inline.toString()); //Add this string as an inline					
						inline.setLength(0);
					}
					//-- add a new paragraph
					context.addParagraph();
				}
		
				//-- Set if there are text attributes to add inline
				if (styleChanged || fontSizeChanged || strokeColorChanged || fillColorChanged)
				{
					if (inline.length() > 0) 
					{
						context.addInline(inline.toString()); //Add this string as an inline					
						inline.setLength(0);
					}
				}

				//Appends values to inline
				log.trace("append text...");
				inline.append(textElement.getText());
				log.trace("...done append text");
			}
			
			//Add attributes to the content format object
			if(styleChanged) 
				context.setFontStyle(style);
			if(fontSizeChanged) 
				context.setFontSize(textElement.fontSize);
			if(strokeColorChanged) 
				context.setStrokeColor(textElement.strokeColor);
			if(fillColorChanged) 
				context.setFillColor(textElement.fillColor);	
			
			lastTextElement = textElement;
		}
	
		log.trace("add inline text...");
		// Text left after the last element is added as a final inline.
		if (inline.length() > 0) 
		{
			context.addInline(inline.toString()); //-- Adds a string
			inline.setLength(0);
		}
	
		//--
		log.trace("... done flushText");
	}

	/**
	 * Called by the engine for each text item; the element is recorded for flushText and then
	 * returned. After a stop request it records nothing and returns null.
	 */
	public final TextElement readTextElement(byte bytes[]) throws IOException 
	{
		if (context.stage == 1) 
			return null;
		
		TextElement element = super.readTextElement(bytes);
		elementList.add(element);
		return element;
	}

	/**
	 * Same as readTextElement for images: the element is recorded for flushText, or null is
	 * returned after a stop request.
	 */
	public final ImageElement readGraphicElement(ImageElement xobject) 
	{
		if (context.stage == 1) 
			return null;
		
		ImageElement element = super.readGraphicElement(xobject);
		elementList.add(element);
		return element;
	}

}
