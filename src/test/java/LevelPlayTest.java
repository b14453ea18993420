/*
 * Plays the first puzzle level through GamePlay from a fresh start. The menus lead to a level list
 * holding one level, then its goal form. Two key presses put the game in state 3, which the
 * assertion calls won. The statistics and result forms follow, and after them the level list holds
 * two entries. The first byte of record 1 in ByteStorage11 then reads 2. The stores in STORES are
 * removed before and after the test, so each run starts with only level one open.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Puzzle mode through the menus: a level played to its won result opens the next level. */
public class LevelPlayTest {
    static final String[] STORES = {"ByteStorage11", "BooleanStorage3"};

    @After
    public void cleanUp() {
        GamePlay.cleanUp(STORES);
    }

    @Test
    public void winningLevelOneOpensLevelTwoAlsoForTheNextStart() throws Exception {
        // Clearing again at the start means the check for a single open level does not depend on
        // stores left by earlier tests in the same JVM.
        GamePlay.cleanUp(STORES);
        GamePlay p = new GamePlay();
        p.select(0);
        p.select(0);
        List levels = (List) p.command(140);
        assertEquals(1, levels.size());
        Form goal = (Form) p.select(0);
        assertEquals(StackAttack4.getString(205), ((StringItem) goal.get(0)).getText());
        p.play(140);

        p.key(-3);
        p.key(-3);
        assertEquals("won", 3, p.field("gameState"));
        assertEquals(30, p.game.players[0][3]);
        p.frames(80);
        Form stats = (Form) p.next(null);
        assertEquals(StackAttack4.getString(198), stats.getTitle());
        // Command 140 is used twice: once from the statistics form to the result form, then from
        // the result form back to the level list, which now lists two levels.
        Form result = (Form) p.command(140);
        assertEquals(StackAttack4.getString(159), ((StringItem) result.get(0)).getText());
        levels = (List) p.command(140);
        assertEquals(2, levels.size());
        // Opening with createIfNecessary false throws if the store does not exist, so this also
        // proves the level count was written to storage and not only held in memory.
        RecordStore rs = RecordStore.openRecordStore("ByteStorage11", false);
        assertEquals("level 2 stays open for the next start", 2, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }
}
