/*
 * Builds a displayable document model from a PDF file. A background thread opens and parses the
 * file, then either keeps only the metadata properties (text-only mode) or hands the parsed
 * document and this object to a text extractor. Each page owns one StringBuffer of text that all
 * its paragraphs and text runs share, and each run marks a start and a length within it. The
 * current page, paragraph, font id, fill color and pending-space flag carry state from one call to
 * the next. Calls must come in the order addPage, addParagraph, addInline, because page, text and
 * paragraph stay null until those methods create them; while stage is 1, the add and set methods
 * in this class change nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

public final class PdfDocument extends BaseDocument {
    private static Logger log;
    private String basePath;
    private PageContent page = null;
    private ImageDrawing image = null;
    private Paragraph paragraph = null;
    /**
     * Most recently added text run.
     */
    private PageMatch textRun = null;
    private FontManager fontManager = null;
    private Font font = Font.getDefaultFont();
    private int fontStyle;
    private int fontSize;
    private int fillColor = 0;
    private int fontId = -1;
    /**
     * Text of the current page, shared by the page and every run added to it; it is replaced on
     * each addPage.
     */
    private StringBuffer text = null;
    private boolean textOnly = false;
    /**
     * Set by whitespace-only input so the next non-blank input gets one leading space.
     */
    private boolean pendingSpace = false;
    private DocumentProcessor processor = null;
    /**
     * -1 until the processor reads the file size.
     */
    private long fileSize = -1;

    /**
     * Starts with the device default font registered in the font manager, so fontId is valid
     * before any style or size is set.
     */
    public PdfDocument(String basePath, String fileName, boolean textOnly) {
        super(fileName, null);
        this.basePath = basePath;
        this.fontManager = FontManager.getInstance();
        this.fontId = this.fontManager.getFontId(this.font);
        this.textOnly = textOnly;
    }

    /**
     * Parsing runs on its own thread, so this returns at once; dispose relies on the processor
     * created here.
     */
    public final void startProcessing() {
        this.processor = new DocumentProcessor();
        this.processor.start();
    }

    public final void addPage() {
        log.trace("ADD PAGE");
        // At stage 1, addPage only reports memory figures and builds no page.
        if (this.stage != 1) {
            log.trace("close paragraph");
            if (this.paragraph != null) {
                this.paragraph.close();
            }

            log.trace("close page");
            if (this.page != null) {
                this.page.close();
            }

            // A fresh buffer per page keeps the run offsets relative to that page's own text.
            this.text = new StringBuffer();
            this.page = new PageContent(this, this.text);
            this.appendPage(this.page);
            log.trace("DONE ADD PAGE");
        } else {
            log.warn(new StringBuffer().append("PDFDocument.addPage: Total Memory:").append(Runtime.getRuntime().totalMemory()).toString());
            log.warn(new StringBuffer().append("PDFDocument.addPage: Free Memory:").append(Runtime.getRuntime().freeMemory()).toString());
        }
    }

    public final void addImage(ImageBlock imageBlock) {
        log.trace("ADD BLOCK IMAGE...");
        if (this.stage != 1) {
            // Any open paragraph is closed before the image is added; page must already exist or
            // this throws.
            if (this.paragraph != null) {
                this.paragraph.close();
            }

            this.image = new ImageDrawing(this.page, imageBlock);
            this.page.add(this.image);
            log.trace("... DONE ADD BLOCK IMAGE");
        }

    }

    public final void addFailedInline() {
        log.trace("ADD FAILED INLINE");
        if (this.stage != 1) {
            this.addPage();
            this.addParagraph();
            // This font id stays current until the next setFontStyle or addInline rebuilds it from
            // fontStyle and fontSize.
            this.fontId = this.fontManager.getFontId(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String message = new StringBuffer().append(Messages.getString("operationFailed.msg")).append("!").toString();
            // start is the message's offset in the page text, so the run covers exactly the
            // characters appended next.
            int start = this.text.length();
            int length = message.length();
            int color = 10027008;
            this.text.append(message);
            this.textRun = new PageMatch(this.paragraph, this.fontId, this.text, start, length, color);
            this.paragraph.add(this.textRun);
            log.trace("DONE ADD FAILED INLINE");
        }

    }

    public final void addParagraph() {
        log.trace("ADD PARAGRAPH");
        if (this.stage != 1) {
            if (this.paragraph != null) {
                this.paragraph.close();
            }

            // The newline separates this paragraph's runs from earlier ones in the shared page
            // text. If no page has been added yet, text is null and this throws.
            this.text.append('\n');
            this.paragraph = new Paragraph(this.page, this.fontId);
            this.page.add(this.paragraph);
            log.trace("...DONE ADD PARAGRAPH");
        }

    }

    public final void addInline(String input) {
        log.trace("ADD INLINE");
        if (this.stage != 1) {
            // Whitespace-only input is not stored; it only requests a leading space, so several
            // blank calls in a row still yield a single space. A null input throws here.
            if (input.trim().equals("")) {
                this.pendingSpace = true;
            } else {
                if (this.pendingSpace) {
                    input = new StringBuffer().append(" ").append(input).toString();
                }

                this.pendingSpace = false;
                // Collapse runs of spaces into a single space
                int length = input.length();
                StringBuffer buffer = new StringBuffer(length);
                int previousSpace = 0;

                // Only the space character counts: "a   b" becomes "a b", while tabs and other
                // whitespace pass through unchanged.
                for (int index = 0; index < length; ++index) {
                    char ch;
                    if ((ch = input.charAt(index)) == ' ') {
                        if (previousSpace != 0) {
                            continue;
                        }

                        previousSpace = 1;
                    } else {
                        previousSpace = 0;
                    }

                    buffer.append(ch);
                }

                // Shorten long runs of dots
                String collapsed;
                int newLength = (collapsed = buffer.toString()).length();
                StringBuffer shortened;
                int dotCount = 0;
                shortened = new StringBuffer(newLength);

                // A dot run keeps its first nine dots. dotCount reaches 9 after nine appends, and
                // from the tenth dot on the test dotCount > 8 drops each one; any other character
                // resets the count.
                for (int index = 0; index < newLength; ++index) {
                    char ch;
                    if ((ch = collapsed.charAt(index)) == '.') {
                        if (dotCount > 8) {
                            continue;
                        }

                        ++dotCount;
                    } else {
                        dotCount = 0;
                    }

                    shortened.append(ch);
                }

                log.trace(new StringBuffer().append("txt :[").append(collapsed).append("]").toString());
                log.trace(new StringBuffer().append("new :[").append(shortened.toString()).append("]").toString());
                input = shortened.toString();
                // The font is rebuilt from fontStyle and fontSize on every call, so a size set by
                // setFontSize takes effect here.
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, this.fontStyle, this.fontSize);
                this.fontId = this.fontManager.getFontId(this.font);
                // Offsets are taken from the page text before appending, which gives the run the
                // range start to start + newLength.
                int start = this.text.length();
                newLength = input.length();
                int color = this.fillColor;
                // Italic text is drawn in gray
                if (FontManager.getInstance().getFont(this.fontId).isItalic()) {
                    color = 6710886;
                }

                this.text.append(input);
                this.textRun = new PageMatch(this.paragraph, this.fontId, this.text, start, newLength, color);
                // Requires a paragraph created by addParagraph; if paragraph is null this throws.
                this.paragraph.add(this.textRun);
                log.trace("... DONE ADD INLINE");
            }

        }

    }

    public final void setFontStyle(int fontStyle) {
        if (this.stage != 1) {
            this.fontStyle = fontStyle;
            // The font is rebuilt right away, so the new fontId is current even before the next
            // inline.
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, this.fontStyle, this.fontSize);
            this.fontId = this.fontManager.getFontId(this.font);
        }

    }

    /**
     * Maps point sizes onto three font sizes: up to 12 gives SIZE_SMALL, 24 and up gives
     * SIZE_LARGE, and anything between gives SIZE_MEDIUM.
     */
    public final void setFontSize(float size) {
        if (this.stage != 1) {
            // The cast truncates, so 12.9 counts as 12 and maps to SIZE_SMALL, and 23.9 counts as
            // 23 and stays SIZE_MEDIUM. Only fontSize changes here; font and fontId are rebuilt on
            // the next setFontStyle or addInline.
            int pts = (int) size;
            this.fontSize = Font.SIZE_MEDIUM;
            if (pts <= 12) {
                this.fontSize = Font.SIZE_SMALL;
            } else if (pts >= 24) {
                this.fontSize = Font.SIZE_LARGE;
            }

        }
    }

    public final void setStrokeColor(Color color) {
        log.trace("... set stoking color");
        if (this.stage != 1) {
            log.trace("... done set stoking color");
        }

    }

    public final void setFillColor(Color color) {
        log.trace("set non stoking color");
        if (this.stage != 1) {
            // Float components are scaled by 255 and truncated, so 0.5 gives 127. A null color or
            // NONE falls back to DEFAULT, packed here by hand with red in bits 16 to 23, green in
            // 8 to 15 and blue in 0 to 7.
            if (color != null && color != Color.NONE) {
                this.fillColor = ColorUtils.toRgb((int) (color.red * 255.0F), (int) (color.green * 255.0F), (int) (color.blue * 255.0F));
            } else {
                Color defaultColor = Color.DEFAULT;
                int r = (int) (defaultColor.red * 255.0F);
                int g = (int) (defaultColor.green * 255.0F);
                int b = (int) (defaultColor.blue * 255.0F);
                this.fillColor = r << 16 | g << 8 | b;
            }

            log.trace("done set non stoking color");
        }

    }

    public final void setProperties(Vector properties) {
        log.trace("SET PROPERTIES");
        if (this.stage != 1) {
            // A null list is replaced by an empty one, which ends up holding only the size entry.
            if (properties == null) {
                setProperties(new Vector(0));
            } else {
                int size;
                // Walking backwards lets removeElementAt drop entries without shifting the ones
                // still to be visited.
                for (int index = (size = properties.size()) - 1; index >= 0; --index) {
                    String[] entry;
                    String key;
                    // Each element is a String array with the key at index 0 and the value at
                    // index 1.
                    if ((key = (entry = (String[]) properties.elementAt(index))[0].toLowerCase()) == null) {
                        properties.removeElementAt(index);
                    } else {
                        String lowerKey;
                        // Recognised keys, matched case-insensitively, are replaced by a localized
                        // label, and the two date entries also get their values reformatted; any
                        // other key is removed.
                        if ((lowerKey = key.toLowerCase()).equals("title")) {
                            entry[0] = Messages.getString("title.prop");
                        } else if (lowerKey.equals("author")) {
                            entry[0] = Messages.getString("author.prop");
                        } else if (lowerKey.equals("subject")) {
                            entry[0] = Messages.getString("subject.prop");
                        } else if (lowerKey.equals("keywords")) {
                            entry[0] = Messages.getString("keywords.prop");
                        } else if (lowerKey.equals("creationdate")) {
                            entry[0] = Messages.getString("creationDate.prop");
                            entry[1] = getDateFromIso8824(entry[1]);
                        } else if (lowerKey.equals("moddate")) {
                            entry[0] = Messages.getString("lastsave.prop");
                            entry[1] = getDateFromIso8824(entry[1]);
                        } else if (lowerKey.equals("creator")) {
                            entry[0] = Messages.getString("appname.prop");
                        } else {
                            properties.removeElementAt(index);
                        }
                    }
                }

                // Integer division truncates, so a 5000-byte file shows "4 kB", and a fileSize
                // still at -1 gives "0 kB".
                properties.addElement(new String[] {Messages.getString("size.prop"), (new StringBuffer()).append("").append(this.fileSize / 1024L).append(" kB").toString()});
                this.properties = properties;
                log.trace("... DONE SET PROPERTIES");
            }
        }
    }

    private static String getDateFromIso8824(String input) {
        log.trace("... getDateFromIso8824");
        StringBuffer buffer;
        // Input without the "D:" prefix is returned unchanged; a null input throws.
        if (!input.startsWith("D:")) {
            return input;
        } else {
            buffer = new StringBuffer();

            // Input too short for a substring throws, and whatever was built so far is returned,
            // for example only the date part when the time digits are missing.
            try {
                buffer.append(input.substring(2, 6));
                // The digits at 2-6, 6-8 and 8-10 are read as year, month and day. Inserting the
                // month and then the day at position 0 turns "YYYY" into "DD.MM.YYYY", which is
                // followed by hour, minute, second and the six characters at 16-22.
                buffer.insert(0, new StringBuffer().append(input.substring(6, 8)).append(".").toString());
                buffer.insert(0, new StringBuffer().append(input.substring(8, 10)).append(".").toString());
                buffer.append(' ');
                buffer.append(input.substring(10, 12));
                buffer.append(':');
                buffer.append(input.substring(12, 14));
                buffer.append(':');
                buffer.append(input.substring(14, 16));
                buffer.append(' ');
                buffer.append(input.substring(16, 22));
            } catch (Exception e) {
            }

            log.trace("... DONE getDateFromIso8824");
            return buffer.toString();
        }
    }

    public final String getFilePath() {
        // No separator is inserted, so basePath must end with one for the path to resolve.
        return new StringBuffer().append(this.basePath).append(this.fileName).toString();
    }

    public final void dispose() {
        log.warn("PDFDocument destructor");
        // Needs startProcessing to have run, since processor is null before it.
        this.processor.closeWriter();
        super.dispose();
    }

    static {
        // The logger is named after this class.
        log = Logger.forClass(PdfDocument.class);
    }

    /**
     * Runs the read, parse and extract sequence off the caller's thread and records progress
     * through setStage. It sets 2 while parsing, 3 while extracting, 6 when done and 4 after a
     * failure, and stops or skips page closing when it finds stage 1 at a check point.
     */
    private final class DocumentProcessor extends Thread {
        private PdfDocument document;
        private FileOutput writer;

        {
            this.document = null;
            this.writer = null;
            // Binding document to the outer instance lets run and its catch and finally blocks
            // reach it.
            this.document = PdfDocument.this;
        }

        public final void run() {
            FileConnection connection = null;
            InputBuffer inputBuffer = null;
            try {
                PdfDocument.log.trace("READ and PARSE DOCUMENT (1st)...");
                this.setPriority(Thread.MAX_PRIORITY);
                connection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.document.getFilePath()).toString(), Connector.READ);
                inputBuffer = new InputBuffer(connection.openInputStream());
                PdfDocument.this.fileSize = connection.fileSize();
                // Files over 512000 bytes are rejected before parsing; the throw lands in the
                // generic catch, which sets stage 4 unless stage is 1.
                if (PdfDocument.this.fileSize > 512000L) {
                    throw new Exception("Document is to big!");
                }

                this.document.setStage(2);
                PdfParser parser;
                (parser = new PdfParser(inputBuffer, this.document, PdfDocument.this.fileSize)).parse();
                CosDocument cosDocument = parser.getCosDocument();
                PdfDocument.log.info("We have COS Document...");
                // The stream is closed as soon as parsing ends, because extraction works from the
                // parsed COS document.
                inputBuffer.close();
                connection.close();
                if (PdfDocument.this.textOnly) {
                    // Only the document properties are taken over
                    this.document.setProperties(parser.getProperties());
                } else {
                    // Stage 1 reached during parsing ends the run here. Nulling both references
                    // keeps finally from closing them a second time, and stage 1 also skips the
                    // page closing there.
                    if (this.document.stage == 1) {
                        inputBuffer = null;
                        connection = null;
                        return;
                    }

                    PdfDocument.log.trace("PARSE DOCUMENT (2nd)...");
                    this.document.setStage(3);
                    // Extraction runs at minimum priority, after reading and parsing ran at
                    // maximum.
                    this.setPriority(Thread.MIN_PRIORITY);
                    this.writer = new FileOutput(this.document.getFilePath());
                    PdfTextExtractor extractor;
                    (extractor = new PdfTextExtractor(this.writer)).firstPage = 1;
                    extractor.lastPage = Integer.MAX_VALUE;
                    PdfDocument.log.trace("WRITE TEXT ...");
                    extractor.processContent(cosDocument, this.document);
                }

                if (this.document != null) {
                    this.document.setStage(6);
                }
            } catch (IllegalStateException e) {
                // Stage 1 is left as it is, so a failure does not overwrite it.
                if (this.document != null && this.document.stage != 1) {
                    this.document.setStage(4);
                }

                PdfDocument.log.error(new StringBuffer().append("Catched in PDFProcessor: ").append(e.getMessage()).toString());
                return;
            } catch (Throwable e) {
                if (this.document != null && this.document.stage != 1) {
                    this.document.setStage(4);
                }

                PdfDocument.log.error(new StringBuffer().append("Exception ocured in PDFProcessor. Type: ").append(e.getClass().getName()).append(" Explanation: ").append(e.getMessage()).toString());
                return;
            } finally {
                // On the normal path both were already closed, and any error from a second close
                // is ignored.
                try {
                    if (inputBuffer != null) {
                        inputBuffer.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }

                // Gives the last paragraph and page the same close call that addPage gives earlier
                // ones; this is skipped after a failure or when stage is 1.
                if (this.document != null && this.document.stage != 1 && this.document.stage != 4) {
                    if (PdfDocument.this.paragraph != null) {
                        PdfDocument.this.paragraph.close();
                    }

                    if (PdfDocument.this.page != null) {
                        PdfDocument.this.page.close();
                    }
                }

            }
        }

        /**
         * writer is null in text-only mode or before extraction starts, and close errors are
         * ignored, so this can be called at any time.
         */
        public final void closeWriter() {
            try {
                if (this.writer != null) {
                    this.writer.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
