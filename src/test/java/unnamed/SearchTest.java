/*
 * Builds a three-page PDF with PdfBytes, launches DocumentMidlet and shows a DocumentScreen for
 * it, then drives Find through the simulated phone's commands. Each find opens a SearchForm, types
 * the text, confirms it and waits for the document screen to return. The checks then read the
 * document's current page and the form's currentPage, matchOffset and state. The same form object
 * persists between finds, so each search continues from the last match and wraps past the final
 * page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import com.zesium.comp4me.DocumentMidlet;

import support.Phone;

/** Find in the document screen: SearchForm's commands against a processed document. */
public class SearchTest {
    private MIDlet midlet;
    private PdfDocument doc;
    private DocumentScreen screen;

    @Before
    public void openDocument() throws Exception {
        doc = PdfBytes.run("find.pdf", PdfBytes.pages(new String[] {
            "BT /F1 12 Tf 72 720 Td (The apple is on page one.) Tj 0 -18 Td (A banana is here only.) Tj ET",
            "BT /F1 12 Tf 72 720 Td (Another Apple on page two.) Tj ET",
            "BT /F1 12 Tf 72 720 Td (Nothing to find.) Tj ET"}, false, null), false);
        // The last page is closed just after the stage becomes 6.
        for (int i = 0; i < 250 && !((PageContent) doc.getPage(2)).loaded; i++) {
            // Polls up to 250 times at 20 ms, roughly five seconds, and goes on even if the page
            // never reports loaded.
            Thread.sleep(20);
        }
        // The document is built first and the screen is shown before any command, because every
        // test begins by sending commands to this screen.
        midlet = Phone.launch(DocumentMidlet.class);
        screen = new DocumentScreen(doc);
        Navigator.show(screen);
        Phone.waitFor(midlet, DocumentScreen.class);
    }

    @Test
    public void findsTheNextMatchEachTimeAndWrapsToTheFirstPage() throws Exception {
        SearchForm form = find("APPLE");
        assertOn(0, form);
        assertEquals(5, form.matchOffset);
        assertEquals("apple", form.currentMatch.getText().substring(4, 9));

        // The form object is reused, so the search resumes after the last match instead of
        // restarting on page 0.
        assertSame(form, find("APPLE"));
        assertOn(1, form);
        assertEquals(9, form.matchOffset);

        // Page 2 has no apple, so the search wraps to the first match on page 0.
        find("APPLE");
        assertOn(0, form);
        assertEquals(5, form.matchOffset);

        find("banana");
        assertOn(0, form);
        assertEquals(29, form.matchOffset);
    }

    @Test
    public void anEmptyTextChangesNothingAndAMissingOneSaysNotFound() throws Exception {
        // Moving to page 1 first shows that neither an empty nor a missing text changes the
        // current page.
        Phone.command(midlet, screen, "Next page");
        SearchForm form = find("");
        assertEquals(1, indexOfCurrentPage());
        assertEquals(SearchForm.STATE_BACK, form.state);

        Phone.command(midlet, screen, "Find");
        Phone.waitFor(midlet, SearchForm.class);
        ((TextField) form.get(0)).setString("cherry");
        Phone.command(midlet, form, "Find");
        // A failed search ends in an Alert rather than a return to the document screen, so the
        // test waits for the alert.
        Alert alert = (Alert) Phone.waitFor(midlet, Alert.class);
        assertEquals("Not found", alert.getString());
        assertEquals(1, indexOfCurrentPage());
        assertEquals(SearchForm.STATE_BACK, form.state);
    }

    /** Runs Find on the document screen with the text, and waits until the screen has read the outcome. */
    private SearchForm find(String text) throws Exception {
        Phone.command(midlet, screen, "Find");
        SearchForm form = (SearchForm) Phone.waitFor(midlet, SearchForm.class);
        ((TextField) form.get(0)).setString(text);
        Phone.command(midlet, form, "Find");
        Phone.waitFor(midlet, DocumentScreen.class);
        return form;
    }

    private void assertOn(int page, SearchForm form) {
        assertEquals(page, indexOfCurrentPage());
        assertSame(doc.getPage(page), form.currentPage);
        assertEquals(SearchForm.STATE_BACK, form.state);
    }

    private int indexOfCurrentPage() {
        return doc.indexOf(doc.getCurrentPage());
    }
}
