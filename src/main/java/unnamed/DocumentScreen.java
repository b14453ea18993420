package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the document one page at a time: each paragraph starts a line, and its runs are wrapped
 * word by word in their own fonts and colours. Left and right turn the page, up and down scroll.
 * Find shows the same SearchForm each time and its outcome is read when this screen comes back.
 */
public final class DocumentScreen extends Canvas implements CommandListener, Runnable {
    private PdfDocument document;
    private SearchForm searchForm = null;
    private Command findCommand;
    private Command nextCommand;
    private Command previousCommand;
    private Command backCommand;
    private int scroll = 0;
    private int contentHeight = 0;
    /** The page, start and length in its text of the match to mark. */
    private PageContent matchPage = null;
    private int matchStart = 0;
    private int matchLength = 0;
    /** Set when a match is found, so the next paint scrolls to it; matchY is its line's top. */
    private boolean scrollToMatch = false;
    private int matchY = -1;

    public DocumentScreen(PdfDocument document) {
        this.document = document;
        this.findCommand = new Command(Messages.get("find.label"), Command.SCREEN, 10);
        this.nextCommand = new Command(Messages.get("next.label"), Command.SCREEN, 20);
        this.previousCommand = new Command(Messages.get("previous.label"), Command.SCREEN, 30);
        this.backCommand = new Command(Messages.get("back.label"), Command.BACK, 90);
        this.addCommand(this.findCommand);
        this.addCommand(this.nextCommand);
        this.addCommand(this.previousCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        // Started here, so repainting goes on before the screen is first shown.
        new Thread(this).start();
    }

    /**
     * Repaints while the document is processed, so pages show as they are built; ends when it is
     * done, failed or stopped.
     */
    public final void run() {
        while (this.document.stage != 1) {
            // Read once so the repaint and the end test agree; the final state is still painted
            // once before returning.
            int stage = this.document.stage;
            this.repaint();
            if (stage == 4 || stage == 6) {
                return;
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            // Stopping the document also ends the repaint thread at its next check.
            this.document.dispose();
            Navigator.goBack();
        } else if (c == this.findCommand) {
            // One form is kept, so its state and search position carry across Find commands.
            if (this.searchForm == null) {
                this.searchForm = new SearchForm(Messages.get("find.label"), this.document);
            }

            Navigator.show(this.searchForm);
        } else if (c == this.nextCommand) {
            this.turnPage(1);
        } else if (c == this.previousCommand) {
            this.turnPage(-1);
        }
    }

    /**
     * Reads the outcome of a search: a match moves to its page and is marked, no match shows the
     * not-found message; the state is then reset, so coming back again does nothing.
     */
    protected final void showNotify() {
        if (this.searchForm != null) {
            if (this.searchForm.state == SearchForm.STATE_FOUND) {
                this.matchPage = this.searchForm.currentPage;
                this.matchStart = this.searchForm.matchOffset;
                this.matchLength = this.searchForm.searchText.length();
                // The match's page becomes the shown page.
                this.document.setCurrentPage(this.matchPage.getPageIndex(this.matchPage));
                this.scrollToMatch = true;
                this.repaint();
            } else if (this.searchForm.state == SearchForm.STATE_NOT_FOUND) {
                // Shown once this screen is current: an alert set during showNotify is replaced by
                // the screen being shown.
                Display.getDisplay(Navigator.getMidlet()).callSerially(new Runnable() {
                    public final void run() {
                        Navigator.showAlert("", Messages.get("notFound.msg"), 2000, AlertType.INFO);
                    }
                });
            }

            this.searchForm.state = SearchForm.STATE_BACK;
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == RIGHT) {
            this.turnPage(1);
        } else if (action == LEFT) {
            this.turnPage(-1);
        } else if (action == DOWN || action == UP) {
            // Each key moves half a screen.
            int step = action == DOWN ? this.getHeight() / 2 : -this.getHeight() / 2;
            // Bounded so at least half a screen of text stays in view: height 200 and content 500
            // give at most 400; shorter content keeps scroll at 0.
            this.scroll = Math.max(0, Math.min(this.scroll + step, this.contentHeight - this.getHeight() / 2));
            this.repaint();
        }
    }

    private void turnPage(int step) {
        PageContent page = this.document.getCurrentPage();
        if (page != null) {
            // Turning stops at the first and the last page built so far; there is no wrap-around.
            int index = page.getPageIndex(page) + step;
            if (index >= 0 && index < this.document.getPageCount()) {
                this.document.setCurrentPage(index);
                // A new page starts at its top.
                this.scroll = 0;
                this.repaint();
            }
        }
    }

    protected final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Room for the page number in the small font plus 2 pixels for the rule above it.
        int footer = small.getHeight() + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        PageContent page = this.document.getCurrentPage();
        if (page == null) {
            // Nothing to show yet, or the document could not be read at all.
            g.setColor(0);
            g.setFont(Font.getDefaultFont());
            if (this.document.stage == 4) {
                g.drawString(Messages.getString("operationFailed.msg"), 2, 2, Graphics.TOP | Graphics.LEFT);
            } else if (this.document.stage != 6) {
                g.drawString(Messages.get("loading.msg"), 2, 2, Graphics.TOP | Graphics.LEFT);
            }

            return;
        }

        if (this.scrollToMatch) {
            this.scrollToMatch = false;
            this.matchY = -1;
            // A layout pass without drawing finds the top of the match's line.
            this.layout(null, page, width - 4);
            if (this.matchY >= 0) {
                // Puts the match a third of the way down the text area: matchY 600 and a 300 pixel
                // area give scroll 500.
                this.scroll = Math.max(0, this.matchY - (height - footer) / 3);
            }
        }

        // Keeps the text out of the footer.
        g.setClip(0, 0, width, height - footer);
        // Kept for the scroll bound in keyPressed.
        this.contentHeight = this.layout(g, page, width - 4);
        g.setClip(0, 0, width, height);
        g.setColor(0x808080);
        g.setFont(small);
        g.drawLine(0, height - footer, width, height - footer);
        // One-based page number over the count, such as "3/10", in the bottom right corner.
        g.drawString(new StringBuffer().append(page.getPageIndex(page) + 1).append('/').append(this.document.getPageCount()).toString(), width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Lays out the page's paragraphs, word-wrapped to the width, and draws them when g is not
     * null; returns the height of the text. The marked match gets a yellow background.
     */
    private int layout(Graphics g, PageContent page, int width) {
        FontManager fonts = FontManager.getInstance();
        // matchStart and matchEnd count characters in the same way as the runs' start offsets.
        int matchEnd = this.matchStart + this.matchLength;
        // Only the page holding the match gets the mark.
        boolean marked = page == this.matchPage;
        int y = 2;
        for (int index = 0; index < page.items.size(); ++index) {
            Object item = page.items.elementAt(index);
            if (!(item instanceof Paragraph)) {
                continue;
            }

            Vector runs = ((Paragraph) item).runs;
            // Each paragraph starts at the left edge of a new line.
            int x = 0;
            int lineHeight = 0;
            for (int runIndex = 0; runIndex < runs.size(); ++runIndex) {
                PageMatch run = (PageMatch) runs.elementAt(runIndex);
                Font font = fonts.getFont(run.fontId);
                // offset follows the current word's position in that count, starting at the run's
                // start.
                int offset = run.start;
                // The lone-space check below and the offset count rely on spaces arriving as
                // tokens of their own.
                StringTokenizer words = new StringTokenizer(run.getText(), " ", true);
                while (words.hasMoreTokens()) {
                    String word = words.nextToken();
                    int wordWidth = font.stringWidth(word);
                    // x > 0 keeps a word wider than the whole width from wrapping forever; it is
                    // drawn on its own line, never split.
                    if (x > 0 && x + wordWidth > width) {
                        y += lineHeight;
                        x = 0;
                        lineHeight = 0;
                    }

                    // A space that would start a wrapped line is left out.
                    if (x == 0 && word.equals(" ")) {
                        // The dropped space still counts, so later offsets stay aligned with the
                        // match.
                        ++offset;
                        continue;
                    }

                    lineHeight = Math.max(lineHeight, font.getHeight());
                    // The word overlaps the match; from and to bound the overlap within it: a word
                    // at 10 of length 5 and a match 12..20 give 2 and 5.
                    if (marked && offset < matchEnd && this.matchStart < offset + word.length()) {
                        int from = Math.max(offset, this.matchStart) - offset;
                        int to = Math.min(offset + word.length(), matchEnd) - offset;
                        // Only the first marked word sets matchY, so scrolling goes to where the
                        // match begins.
                        if (this.matchY < 0) {
                            this.matchY = y;
                        }

                        if (g != null) {
                            g.setColor(0xFFFF00);
                            // The background is filled before the word is drawn over it.
                            g.fillRect(2 + x + font.substringWidth(word, 0, from), y - this.scroll, font.substringWidth(word, from, to - from), font.getHeight());
                        }
                    }

                    if (g != null) {
                        g.setFont(font);
                        g.setColor(run.color);
                        g.drawString(word, 2 + x, y - this.scroll, Graphics.TOP | Graphics.LEFT);
                    }

                    x += wordWidth;
                    offset += word.length();
                }
            }

            // A paragraph with no words adds no height, as lineHeight stays 0.
            y += lineHeight;
        }

        // Includes the top margin of 2.
        return y;
    }
}
