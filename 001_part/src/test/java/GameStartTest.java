import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import support.Phone;

/** The game starts, its splash screens hand on to the main menu, and a menu entry opens its screen. */
public class GameStartTest {

    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        StackAttack4 game = new GamePlay().game;
        // The three splash screens wait 3 s each, then the main menu is shown.
        List menu = (List) Phone.waitFor(game, List.class);
        assertEquals(StackAttack4.getString2(6), menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(StackAttack4.getString2(196), menu.getString(0));

        // High score opens its form; Back returns to the menu.
        menu.setSelectedIndex(1, true);
        Phone.display(game).commandAction(List.SELECT_COMMAND, menu);
        javax.microedition.lcdui.Form best = (javax.microedition.lcdui.Form) Phone.waitFor(game, javax.microedition.lcdui.Form.class);
        assertEquals(StackAttack4.getString2(80), best.getTitle());
        Phone.command(game, best, StackAttack4.getString2(9));
        assertEquals(StackAttack4.getString2(6), ((List) Phone.waitFor(game, List.class)).getTitle());
    }
}
