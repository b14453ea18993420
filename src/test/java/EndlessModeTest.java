/*
 * Drives endless mode through the game's real menus with GamePlay. newGame walks from the main
 * menu into a running game and stops the game loop, so each test steps frames itself.
 * loseTheLastLife forces a game over, and sprites counts live renderer slots. The record stores
 * are deleted both before and after each test, so saved scores and boards never pass from one test
 * to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import support.Phone;

/** Endless mode through the menus: cranes, game over with the best score kept, quit and Continue. */
public class EndlessModeTest {
    static final String[] STORES = {"ByteStorage2", "ByteStorage10", "BooleanStorage3"};

    @After
    public void cleanUp() {
        GamePlay.cleanUp(STORES);
    }

    /** Main menu > Play > Endless > OK > character Select > Easy: a running game. */
    static void newGame(GamePlay p) throws Exception {
        p.select(0);
        p.select(1);
        // Commands are found by their label text from StackAttack4.getString; the ids here are the
        // labels that the javadoc names OK and Select.
        p.command(140);
        p.command(167);
        // pick does not wait for a new screen because the next screen is the game itself; started
        // then waits for play and halts the loop.
        p.pick(0);
        p.started();
    }

    static void loseTheLastLife(GamePlay p, int score) throws Exception {
        // A block three rows above the player falls on its head, and with lives set to 1 this ends
        // the game. The score set just before becomes the final score.
        p.board(new String[] {"R", ".", ".", "P"});
        p.game.players[0][2] = 1;
        p.game.players[0][3] = score;
        p.framesUntilOver(60);
        assertEquals("game over", 3, p.field("gameState"));
    }

    static int sprites(GamePlay p) {
        int n = 0;
        // Counts non-null renderer slots, which lets the test check that Continue releases the old
        // game's sprites instead of adding new ones.
        for (int i = 0; i < p.game.renderer.instances.length; i++) {
            n += p.game.renderer.instances[i] == null ? 0 : 1;
        }
        return n;
    }

    @Test
    public void aGameOverShowsTheResultsAndKeepsTheBestScoreAndWhatItUnlocksAcrossARestart() throws Exception {
        GamePlay.cleanUp(STORES);
        GamePlay p = new GamePlay();
        newGame(p);
        loseTheLastLife(p, 1200);
        p.frames(80);
        Form results = (Form) p.next(null);
        assertEquals(StackAttack4.getString(198), results.getTitle());
        assertEquals(StackAttack4.getString(162) + ":\n1200", ((javax.microedition.lcdui.StringItem) results.get(0)).getText());
        p.command(140);

        // Passing no names keeps the stores, so the restarted game reads what the first game
        // saved.
        GamePlay.cleanUp(new String[0]);
        GamePlay restarted = new GamePlay();
        boolean[] unlocked = restarted.game.unlocked;
        assertTrue("500 points", unlocked[0]);
        assertFalse("1500 points", unlocked[1]);
        assertTrue("1000 points", unlocked[2]);
        assertFalse(unlocked[3] || unlocked[4]);
        newGame(restarted);
        loseTheLastLife(restarted, 100);
        restarted.frames(80);
        restarted.next(null);
        restarted.command(140);
        // The second game's 100 must leave the best score at 1200.
        Form best = (Form) restarted.select(1);
        assertEquals(" " + StackAttack4.getString(162) + "\n  1200", ((javax.microedition.lcdui.StringItem) best.get(0)).getText());
    }

    @Test
    public void quittingSavesTheBoardContinueRestoresItAndANewGameStartsAfterwards() throws Exception {
        GamePlay.cleanUp(STORES);
        GamePlay p = new GamePlay();
        newGame(p);
        int sprites = sprites(p);
        p.board(new String[] {"..G", ".RB.P=Y"});
        p.game.players[0][3] = 70;
        // Key -7 on the game screen leads to the quit form.
        Phone.display(p.game).keyPressed(-7);
        Form quit = (Form) p.next(null);
        assertEquals(StackAttack4.getString(7), ((javax.microedition.lcdui.StringItem) quit.get(0)).getText());
        assertEquals(StackAttack4.getString(6), ((List) p.command(212)).getTitle());

        p.select(0);
        p.select(1);
        // With a saved game, OK leads to a list whose first entry is Continue.
        List continueOrNew = (List) p.command(140);
        assertEquals(StackAttack4.getString(45), continueOrNew.getString(0));
        p.pick(0);
        p.started();
        assertEquals("the last game's sprites are released", sprites, sprites(p));
        assertEquals(70, p.game.players[0][3]);
        String[] expected = {"..G....", ".RB.P=Y"};
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 7; x++) {
                // Compares against expected[1 - y] because the last string is row 0, as in
                // GamePlay.board. The first row is padded to seven columns.
                int type = "P#=RGBY".indexOf(expected[1 - y].charAt(x)) + 1;
                assertEquals(x + "," + y, type, p.type(x, y));
            }
        }

        loseTheLastLife(p, 0);
        p.frames(80);
        p.next(null);
        p.command(140);
        // A game over deleted the save: the new game must start, not wait on Loading for it.
        newGame(p);
    }

    @Test
    public void aCraneDropsItsBlockOverItsColumnAndTheBlockFallsToTheFloor() throws Exception {
        GamePlay.cleanUp(STORES);
        GamePlay p = new GamePlay();
        newGame(p);
        p.board(new String[] {"P"});
        StackAttack4 g = p.game;
        g.enemyCount = 1;
        // The third value, 5, is the block the crane carries and drops to 0 once the block is
        // dropped; the test expects the drop over column 3.
        g.enemies[0] = new int[] {60, 2, 5, 3};
        p.frames(8);
        assertEquals("dropped at the top over column 3", 5, p.type(3, 7));
        assertEquals(0, g.enemies[0][2]);
        assertEquals(1, g.players[0][3]);
        assertEquals(1, g.achievements[0][0]);
        // Forty more frames let the block fall from row 7 to the floor at row 0.
        p.frames(40);
        assertEquals(5, p.type(3, 0));
        assertEquals(0, p.type(3, 7));
    }
}
