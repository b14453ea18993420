/*
 * Covers both ways StringTokenizer splits text: returning each delimiter character as a token, and
 * skipping runs of default whitespace delimiters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** StringTokenizer's token rules. */
public class StringTokenizerTest {
    @Test
    public void returnsEachDelimiterAsItsOwnToken() {
        // With the flag true, ", " and ",," each give two single-character tokens, so no empty
        // token appears between adjacent delimiters.
        StringTokenizer t = new StringTokenizer("a, b,,c", ", ", true);
        StringBuffer tokens = new StringBuffer();
        while (t.hasMoreTokens()) {
            tokens.append('[').append(t.nextToken()).append(']');
        }
        assertEquals("[a][,][ ][b][,][,][c]", tokens.toString());
    }

    @Test
    public void skipsRunsOfDelimitersAndThrowsWhenOnlyDelimitersRemain() {
        // The default delimiters cover space, tab and newline here, so leading and trailing
        // whitespace give no tokens.
        StringTokenizer t = new StringTokenizer(" \tone  two\n ");
        assertEquals("one", t.nextToken());
        assertTrue(t.hasMoreTokens());
        assertEquals("two", t.nextToken());
        assertFalse(t.hasMoreTokens());
        try {
            // Only delimiters remain after "two", so this throws NoMoreTokensException.
            t.nextToken();
            fail("no token is left");
        } catch (NoMoreTokensException expected) {
        }
    }
}
