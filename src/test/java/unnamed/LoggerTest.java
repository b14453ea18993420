/*
 * Checks how Logger.forName loggers decide levels and find parents. forName returns the same
 * instance for a name, as the assertSame checks show, so each test keeps to its own name prefix.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The logger's level rules and parent lookup. */
public class LoggerTest {
    @Test
    public void nearestAncestorWithALevelDecides() {
        Logger top = Logger.forName("levels");
        Logger leaf = Logger.forName("levels.a.b");
        top.level = LogLevel.WARN;
        // With WARN set only on "levels", the leaf takes WARN: INFO is off, WARN and ERROR are on,
        // and a null level is never enabled.
        assertFalse(leaf.isEnabled(LogLevel.INFO));
        assertTrue(leaf.isEnabled(LogLevel.WARN));
        assertTrue(leaf.isEnabled(LogLevel.ERROR));
        assertFalse(leaf.isEnabled(null));

        // OFF on the nearer ancestor "levels.a" wins over WARN on "levels" for the leaf, while
        // "levels" itself still allows ERROR.
        Logger.forName("levels.a").level = LogLevel.OFF;
        assertFalse(leaf.isEnabled(LogLevel.ERROR));
        assertTrue(top.isEnabled(LogLevel.ERROR));

        leaf.level = LogLevel.TRACE;
        assertTrue(leaf.isEnabled(LogLevel.TRACE));
    }

    @Test
    public void parentIsLookedUpAgainWhenALoggerIsAddedBetween() {
        Logger leaf = Logger.forName("parents.x.y");
        // Before "parents.x" exists, the leaf's parent is the root logger named "".
        assertSame(Logger.forName(""), leaf.getParent());
        Logger middle = Logger.forName("parents.x");
        assertSame(middle, leaf.getParent());
        assertSame(Logger.forName(""), middle.getParent());
    }
}
