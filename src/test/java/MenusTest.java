import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import support.Phone;

/** The main menu's Settings, High score, Help, About and Exit screens, driven as a user does. */
public class MenusTest {
    private GamePlay p;

    /**
     * Every record store is deleted after each test so saved settings or scores don't carry into
     * the next one. listRecordStores gives null when there are none.
     */
    @After
    public void deleteStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    @Test
    public void settingsAreSavedOrCancelledAndKeptAfterExitAndRestart() throws Exception {
        StackAttack4 game = launch();

        // Volume 5 on its gauge, then Sound off and Vibration on, each with its icon; Save.
        open(2, 141);
        p.pick(1);
        Form volume = (Form) screen(game, 186);
        ((Gauge) volume.get(volume.size() - 1)).setValue(5);
        Phone.command(game, volume, StackAttack4.getString(161));
        List settings = (List) screen(game, 141);
        // The gauge value 5 is kept as 50 in settings[1].
        assertEquals(50, StackAttack4.settings[1]);
        p.pick(0);
        p.pick(2);
        assertNotNull(settings.getImage(0));
        assertNotNull(settings.getImage(2));
        Phone.command(game, settings, StackAttack4.getString(161));
        screen(game, 6);

        // A change left with Cancel is dropped.
        settings = (List) open(2, 141);
        p.pick(2);
        // The toggle shows in settings[2] at once, before either Save or Cancel.
        assertEquals(0, StackAttack4.settings[2]);
        Phone.command(game, settings, StackAttack4.getString(21));
        screen(game, 6);

        // Exit: No returns to the menu, Yes ends the MIDlet (Yes runs in its context, as on the phone).
        Phone.command(game, open(5, 62), StackAttack4.getString(136));
        screen(game, 6);
        Form exit = (Form) open(5, 62);
        // Yes runs in the game's MIDlet context. The context is then cleared so later calls on
        // this thread don't use it, and a null context afterwards shows the MIDlet has ended.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(game));
        Phone.command(game, exit, StackAttack4.getString(212));
        MIDletBridge.setThreadMIDletContext(null);
        assertNull(MIDletBridge.getMIDletContext(game));

        // Clearing the static field makes the new launch read the settings back from storage.
        // Since settings[2] is 1 again, the cancelled change was not saved.
        StackAttack4.settings = null;
        launch();
        assertArrayEquals(new byte[] {0, 0, 1}, StackAttack4.settings);
    }

    @Test
    public void highScoreResetHelpAndAboutScreens() throws Exception {
        // The emulator must be running before RecordStore is used here.
        Phone.start();
        RecordStore best = RecordStore.openRecordStore("ByteStorage2", true);
        // Low byte first: 0xd2 + 4 * 256 = 210 + 1024 = 1234, the score the form must show.
        best.addRecord(new byte[] {(byte) 0xd2, 4, 0, 0}, 0, 4);
        best.closeRecordStore();
        StackAttack4 game = launch();

        // High score 1234; Reset asks, and Yes clears the score and its record.
        Form score = (Form) open(1, 80);
        assertTrue(text(score).indexOf("1234") != -1);
        Phone.command(game, score, StackAttack4.getString(40));
        Phone.command(game, screen(game, 40), StackAttack4.getString(212));
        score = (Form) screen(game, 80);
        // After Reset both the shown score and the stored record's first byte are 0.
        assertTrue(text(score).trim().endsWith(" 0"));
        best = RecordStore.openRecordStore("ByteStorage2", false);
        assertEquals(0, best.getRecord(1)[0]);
        best.closeRecordStore();
        Phone.command(game, score, StackAttack4.getString(140));

        // Help > Items: each item's picture and text.
        screen(game, 6);
        open(3, 79);
        Form items = (Form) open(1, 187);
        assertNotNull(((ImageItem) items.get(0)).getImage());
        assertTrue(text(items).indexOf(StackAttack4.getString(188)) != -1);
        Phone.command(game, items, StackAttack4.getString(9));
        // Keys: each mapped key with its action.
        screen(game, 79);
        Form keys = (Form) open(3, 46);
        assertTrue(text(keys).indexOf(StackAttack4.getString(93) + ":\n") != -1);
        Phone.command(game, keys, StackAttack4.getString(9));
        Phone.command(game, screen(game, 79), StackAttack4.getString(9));

        // About: the credits with the suite's version and the date.
        screen(game, 6);
        String about = text((Form) open(4, 0));
        assertTrue(about.indexOf(game.getAppProperty("MIDlet-Version") + " LG2") != -1);
        assertTrue(about.indexOf("2006 - 08 - 04") != -1);
    }

    /** Starts the game to its main menu. */
    private StackAttack4 launch() throws Exception {
        p = new GamePlay();
        return p.game;
    }

    /** Selects an entry of the list shown, as the phone's select key does, and returns the screen it opens. */
    private Displayable open(int entry, int title) throws InterruptedException {
        p.pick(entry);
        return screen(p.game, title);
    }

    /** Waits (up to 10 s) until the screen with the given title string is shown. */
    private static Displayable screen(MIDlet m, int title) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            // Screens are told apart only by title, so two screens with the same title would both
            // match.
            if (d != null && StackAttack4.getString(title).equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + StackAttack4.getString(title));
    }

    private static String text(Form f) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            // Only StringItems count, joined without separators, so a searched string may span two
            // items.
            if (f.get(i) instanceof StringItem) {
                s.append(((StringItem) f.get(i)).getText());
            }
        }
        return s.toString();
    }
}
