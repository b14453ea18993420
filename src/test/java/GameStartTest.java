import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The game starts, its splash screens hand on to the main menu, and a menu entry opens its screen. */
public class GameStartTest {

    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        // The three splash screens wait 3 s each, then the main menu is shown.
        GamePlay p = new GamePlay();
        // The cast relies on the GamePlay constructor having waited out the splash screens, so the
        // main menu is already current.
        List menu = (List) p.current();
        assertEquals(StackAttack4.getString(6), menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(StackAttack4.getString(196), menu.getString(0));

        // High score opens its form; Back returns to the menu.
        assertEquals(StackAttack4.getString(80), p.select(1).getTitle());
        assertEquals(StackAttack4.getString(6), p.command(9).getTitle());
    }
}
