/*
 * A MIDlet that runs a grid block-stacking game and the menu screens around it. Menu screens are
 * built from the packed screenData table by buildScreen, entered through changeScreen or
 * navigateTo, and left through commands whose priority carries a command word that switchScreen
 * decodes. Settings, best score, unlock flags, stage progress and a saved game live in numbered
 * record stores. On screen 11, update() runs updateFrame, which reads keys, moves the player and
 * falling blocks, scores groups and drives the cranes, then drawFrame, which renders through
 * SpriteRenderer. The board state is shared: grid[x][y] holds indexes into objects, and players
 * holds per-player rows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * startApp reads row 3 as a table indexed by GameScreen.screenArea; the row has one entry, so
     * only index 0 falls inside it.
     */
    public byte[][] infoStrings = {
        {
            109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111,
            114, 109
        }, {
            66, 69, 78, 81, 45, 69, 70, 56, 49, 47
        }, new byte[0], {
            -1
        }
    };
    /**
     * Set by changeScreen to the screen being left, and command 55 returns to it. navigateTo does
     * not update it.
     */
    int previousScreen = 0;
    /**
     * Re-entry guard for drawFrame: it is set while a frame is drawn, so an overlapping call
     * returns without drawing.
     */
    boolean busy = false;
    /**
     * Re-entry guard for draw, set for the duration of one paint.
     */
    boolean painting = false;
    /**
     * Layout word of the last canvas, form or list that buildScreen created. Its low four bits
     * give the kind (0 canvas, 1 form, 2 list) and bits 4 to 7 the list type code. commitForm and
     * showCurrentScreen read it to decide what to save and what to restore.
     */
    private int lastComponentLayout;
    /**
     * Remembered values per screen. Each entry is an Integer with the screen id above bit 8 and an
     * 8-bit value below. putValue and getValue maintain it, mostly for list selections.
     */
    private Vector screenValues = new Vector();
    /**
     * Back stack of screen ids: a 0x400 command word pushes the current screen and command 6 pops
     * it.
     */
    private Vector screenStack = new Vector();
    /**
     * Holds -1 until the first startApp, which uses that value to tell a first launch from a
     * resume.
     */
    private int screenId = -1;
    /**
     * Text field contents per screen, indexed [screenId][field order]. buildScreen reads them as
     * initial text and commitForm writes them back.
     */
    private String[][] textFields;
    /**
     * Body of the loaded language file after its two length bytes. getString reads the encoding
     * byte and the offset table from it.
     */
    public static byte[] langData;
    public boolean paused;
    public GameScreen canvas;
    // Packed screen layout: pairs of words, the low bits of the second word give the screen id
    private int[] screenData = {
        49152032, 1025, 49152048, 1026, 49152064, 1027, 1554, 4, -15971259, 1028, -16694011, 1028,
        -16676651, 1028, -16661259, 1028, -16646139, 1028, -15285275, 1028, 8194675, 4, 1491939, 1049604, 993, 91,
        -16777099, 91, 19779, 91, 1661012099, 1049691, 385, 16, 215667, 16, 17025123, 16, 17809555, 1049616, 385,
        51, 16992883, 1048627, 247907, 51, 385, 38, 673987, 38, 639123, 1049638, 3346, 39, -16400155, 39, -16400139,
        39, 8194675, 39, 16842899, 1049639, 641, 53, 17416339, 1049653, 43794, 54, 8194675, 54, 639123, 1049654,
        209, 52, 641219, 1076, 639123, 1049652, 209, 87, 264387, 1111, 262291, 1049687, 16914, 49, -15498075, 1073,
        -15743803, 1073, 8194675, 49, 65683, 1049649, 18962, 65, -16579883, 65, -15693739, 1089, 8194675, 65,
        802963, 1049665, 2129, 66, -16777099, 66, 593219, 66, 17844355, 1049666, 18962, 50, 8194675, 50, 1278099,
        1049650, 1905, 62, 819347, 1049662, 493763, 62, 1217, 63, -16775979, 63, 802963, 1049663, 772291, 63, 1185,
        78, -16776011, 78, 772291, 78, 802963, 1049678, 2625, 41, 688275, 1048617, 641, 68, -16777099, 68, 838979,
        68, 17451139, 1049668, 14098, 17, 8194675, 17, 262291, 1049617, 1281, 5, 65683, 1049605, 43538, 40, 8194675,
        40, 16859283, 1049640, 641, 10, -16777099, 10, 118083, 10, 84099, 1049610, 36114, 6, -15823979, 6,
        -16495707, 6, -16464107, 6, 985619, 6, 999763, 1048582, 2913, 64, 559731, 64, 17385571, 64, 2961, 47,
        17074707, 47, 98643, 1049647, 20242, 7, -16071611, 1031, -16053323, 1031, -15990395, 1031, -16022811, 1031,
        -16088027, 1031, 8194675, 7, 65683, 1049607, 1089, 43, -16776107, 43, 114835, 1049643, 16914, 42, -15874907,
        1066, -15858491, 1066, 8194675, 42, 114835, 1049642, 1185, 55, -16776011, 55, 688275, 1049655, 1153, 57,
        -16776043, 57, 688275, 1049657, 1217, 56, -16775979, 56, 688275, 1049656, 1121, 58, -16776075, 58, 688275,
        1049658, 2993, 44, 114835, 1049644, 385, 48, 17025123, 48, 114835, 1049648, 737, 46, 114835, 1049646, 1, 8,
        65683, 1049608, 0, 4107, 993, 12, -16777099, 12, 134467, 12, 1661143171, 1048588, 0, 4109, 3169, 79, 870595,
        79, 3169, 83, 886979, 83
    };
    /**
     * The displayable shown last through showCurrentScreen. commandAction ignores commands that
     * come from any other displayable.
     */
    private Displayable currentDisplay;
    /**
     * The list of the current list screen, or null once commitForm has left a list.
     */
    private List menuList;
    /**
     * One Integer per entry of menuList, in the same order. It holds the command word that
     * selecting that entry sends to switchScreen.
     */
    private Vector menuItemIds;
    private Form form;
    /**
     * Created anew for each form. Each text field adds its form position, with the id word's upper
     * bits above bit 8.
     */
    private Vector formItemIndexes;
    private boolean loading;
    /**
     * Target screen of the last navigateTo, kept while the loading screen 13 is shown. Other
     * classes reach it through getNextScreen.
     */
    private int nextScreen;
    /**
     * Game phase driven by setGameState and updateStage: 1 start, 2 playing, 3 end countdown, 10
     * teardown. State 5 is drawn like 2 but updateFrame does not advance it.
     */
    private int gameState;
    /**
     * Persisted copy of the settings bytes (record 1), while settings below is the working copy.
     * Command 60 copies settings into it and writes the record, and command 61 copies it back over
     * settings.
     */
    public static byte[] savedSettings;
    /**
     * Working settings. [0] and [1] are gauge values from 0 to 100 in steps of 10, [1] is also
     * toggled between 0 and 90 by command 58, and [2] is a 0 or 1 flag toggled by command 19.
     */
    public static byte[] settings;
    public static SoundManager soundManager;
    byte modeByte = 1;
    int[][] levelMap = null;
    int[][] gridData;
    byte[][] byteGrid;
    boolean gridReady = false;
    Vector pendingList = new Vector();
    String statusText = new String("");
    /**
     * Pixels per grid cell on screen: one cell is 8 movement units drawn at scale 3. initBoard
     * uses it for boardWidth and boardHeight.
     */
    int cellSize = 24;
    int originX = 0;
    int originY = 0;
    int viewX = 0;
    int viewY = 0;
    int columns = 11;
    int rows = 12;
    int timeLimit = 313;
    int score = 0;
    int level = 0;
    int moveCount = 0;
    int boxCount = 0;
    long playTime = 0L;
    long startTime = 0L;
    long frameTime = 0L;
    long pauseTime = 0L;
    Font boldFont = Font.getFont(0, 1, 0);
    long tickTime = 0L;
    // Key code followed by its mapped values
    int[][] keyMap = {{48, 0, 4, 0}, {49, 5, 0, 0}, {50, 4, 0, 0}, {51, 6, 0, 0}, {52, 2, 0, 0}, {53, 10, 0, 0},
            {54, 3, 0, 0}, {55, 0, 0, 0}, {56, 0, 0, 0}, {57, 0, 0, 0}, {42, 0, 0, 0}, {35, 0, 0, 0}, {-11, 0, 0, 0},
            {-12, 0, 0, 0}, {-6, 0, 0, 0}, {-7, 0, 0, 0}, {-1, 4, 4, 0}, {-2, 0, 4, 0}, {-3, 2, 4, 0}, {-4, 3, 4, 0},
            {-5, 10, 4, 0}};
    int[] charCodes = {205, 206, 207, 208, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
    int[] frameCodes = {0, 0, 120, 121, 122, 123, 124};
    /**
     * One row of 20 slots per player, 0 and 1: [0] object id, [1] character, [2] lives, [3] score,
     * [4] held bonus, [5] its timer, [6] use-bonus flag, [7] pending action, [9]/[10] previous and
     * current state, [11..14] the move queue, [15] facing, [17]/[18] key-row bits.
     */
    int[][] players = new int[2][20];
    int[][] slots = new int[12][4];
    int slotCount = 0;
    int[][] scoreTable = new int[2][10];
    int[] scoreValues = new int[10];
    int[] counters = new int[9];
    int[] playerScores = new int[2];
    int[] boxX = new int[8];
    int[] boxY = new int[8];
    int boxIndex = 0;
    int craneIndex = 0;
    int dropCount = 0;
    /**
     * Sprite data per object type, indexed by objects[i][0]: sprite index, frame and tick for the
     * shared block instance. Types 3 to 18 select sprite indexes 1 to 16, and the other types use
     * 0.
     */
    int[][] typeSprites = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0},
            {6, 0, 0}, {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0}, {12, 0, 0}, {13, 0, 0}, {14, 0, 0},
            {15, 0, 0}, {16, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    SpriteRenderer ticker = new SpriteRenderer(this);
    int bufferWidth = 48;
    int bufferHeight = 30;
    /**
     * 48 × 30 = 1440 pixels.
     */
    int[] pixelBuffer = new int[bufferWidth * bufferHeight];
    /**
     * Motion offsets are divided by this when drawn in the preview. An 8-unit step therefore shows
     * as a 2-pixel shift, since 8 / 3 = 2 in integer division.
     */
    int previewDivisor = 3;
    private Random random = new Random();
    private int selectedIndex = -1;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int shakeX = 0;
    int shakeY = 0;
    int frameCount;
    public boolean[] flags;
    boolean firstRun = true;
    /**
     * Holds the character portraits, one per character.
     */
    Image[] portraits = new Image[3];
    private boolean imagesLoaded = false;
    int pauseCounter = 0;
    /**
     * Stream kept open by loadResourceBytes between calls. It is positioned just after block
     * blockIndex - 1.
     */
    InputStream resourceStream;
    String resourceName = "";
    short[] soundData;
    int soundLength;
    int soundPos = 0;
    int soundId;
    int[] queue = new int[10];
    boolean queued = false;
    int queueSize = 0;
    boolean waiting = false;
    int waitTime = 0;
    // Camera y of the background; the 10x10 board fits the screen, so it stays at 0.
    int backgroundY;
    // The fixed layout size the HUD is placed in.
    int screenWidth = 240, screenHeight = 320;
    long delayMillis;

    /**
     * Opens the store without creating it, so a missing store throws and gives false. Stores are
     * named ByteStorage plus the id, so each id is its own store holding a single record.
     */
    private boolean recordStoreExists(int storeId) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
        } catch (Exception e) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        return true;
    }

    /**
     * Removes record 1 and then the whole store, so a later readRecord falls back to its one-byte
     * default. An error part way through is ignored.
     */
    private void deleteStore(int storeId) {
        if (!recordStoreExists(storeId)) {
            return;
        } else {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
                if (recordStore.getNumRecords() == 1) {
                    recordStore.deleteRecord(1);
                }
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("ByteStorage" + storeId);
            } catch (Exception e) {
            }
            return;
        }
    }

    /**
     * Returns record 1 of the store, or a single zero byte when the store or the record is
     * missing. Callers can therefore always read index 0. For example, readRecord(11)[0] is 0
     * before any stage progress has been saved.
     */
    private byte[] readRecord(int storeId) {
        RecordStore recordStore = null;
        byte data[];
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            data = new byte[1];
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        return data;
    }

    /**
     * Writes data as record 1 of the store, creating the store and the record if needed. Errors
     * are swallowed, so a caller gets no signal when nothing was stored.
     */
    private void writeRecord(byte data[], int storeId) {
        RecordStore recordStore = null;
        boolean placeholderOnly = false;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, true);
            if (recordStore.getNumRecords() < 1) {
                // setRecord can only replace a record that exists, so a new store first gets a
                // one-byte placeholder. data must hold at least one byte for this.
                recordStore.addRecord(data, 0, 1);
                placeholderOnly = true;
            }
            // The data is written only if at least twice its length is free. Otherwise a
            // placeholder added just now is left, and placeholderOnly stays set.
            if (recordStore.getSizeAvailable() >= data.length * 2) {
                recordStore.setRecord(1, data, 0, data.length);
                placeholderOnly = false;
            }
        } catch (Exception exception) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                // Deleting the store removes the one-byte placeholder, so readRecord keeps
                // returning its default instead of a truncated record.
                if (placeholderOnly) {
                    deleteStore(storeId);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads count flags from record 1 of BooleanStorage plus the id. A stored 0 byte means true
     * and any other byte means false, matching saveBooleans.
     */
    private boolean[] loadBooleans(int storeId, int count, boolean defaultValue) {
        boolean values[] = new boolean[count];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("BooleanStorage" + storeId, false);
            byte data[] = recordStore.getRecord(1);
            for (int k = 0; k < count; k++) {
                if (data[k] == 0) {
                    values[k] = true;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            // A missing store or a record shorter than count fills every slot with the default and
            // writes it back.
            for (int k = 0; k < count; k++) {
                values[k] = defaultValue;
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            saveBooleans(values, storeId);
        }
        return values;
    }

    /**
     * Stores each flag as one byte, 0 for true and 1 for false. For example, {true, false} is
     * written as 0, 1.
     */
    private void saveBooleans(boolean values[], int storeId) {
        byte data[] = new byte[values.length];
        for (int j = 0; j < values.length; j++) {
            data[j] = (byte) (values[j] ? 0 : 1);
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage" + storeId, true);
            // The placeholder makes record 1 exist so setRecord can replace it. With an empty
            // array, addRecord throws and the catch skips the save.
            while (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
            }
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Loads lang/ plus the upper-cased name plus .lng into langData. The first two bytes hold a
     * little-endian total length that counts those two bytes too.
     */
    private void loadLanguage(String language) {
        String name = language.toUpperCase();
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("lang/" + name + ".lng");
            byte header[] = new byte[2];
            stream.read(header, 0, 2);
            // Adding 256 and taking % 256 turns each signed byte into 0..255. For header bytes
            // 0x10 and 0x02 the total is 0x0210 = 528, which leaves a 526-byte body.
            int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte body[] = new byte[length];
            // langData is replaced only when the whole body is read. A file shorter than its
            // length or a missing resource leaves the previous data in place.
            new DataInputStream(stream).readFully(body);
            langData = body;
        } catch (Exception exception) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    // First byte of the language data selects the text encoding: 0 single byte, 1 UTF-16LE, 2 UTF-8
    public static String getString(int index) {
        // The offset table starts at byte 1, right after the encoding byte. String index runs from
        // the 16-bit little-endian offset at entry index+1 up to the offset at entry index+2. For
        // index = 0 these are bytes 3-4 and bytes 5-6.
        index++;
        int tablePos = index * 2;
        // When tablePos is negative, or at or past the end of langData, the empty string is
        // returned.
        if (tablePos < 0 || tablePos >= langData.length) {
            return "";
        }
        // Offsets are absolute byte positions in langData. A string runs from start up to but not
        // including end, so its length is end - start.
        int end = (langData[tablePos + 4] + 256) % 256 << 8 | (langData[tablePos + 3] + 256) % 256;
        int start = (langData[tablePos + 2] + 256) % 256 << 8 | (langData[tablePos + 1] + 256) % 256;
        byte bytes[] = new byte[end - start];
        System.arraycopy(langData, start, bytes, 0, bytes.length);
        switch (langData[0]) {
            default:
                break;

            case 0:
                // Single-byte encoding: each byte becomes the character with the same code in
                // 0..255.
                String text = new String();
                for (int k = 0; k < bytes.length; k++) {
                    text = text + (char) (bytes[k] >= 0 ? bytes[k] : 256 + bytes[k]);
                }
                return text.replace('\r', '\n');

            case 1:
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                // Two bytes per character, low byte first. An odd trailing byte is not read.
                for (int k = 0; k < bytes.length - 1; k += 2) {
                    buffer.append((char) ((bytes[k + 1] + 256) % 256 << 8 | (bytes[k] + 256) % 256));
                }
                return buffer.toString().replace('\r', '\n');

            case 2:
                // readUTF expects a two-byte big-endian length before the data, so one is built
                // from bytes.length. The bytes are then decoded as modified UTF-8.
                byte utfData[] = new byte[bytes.length + 2];
                utfData[0] = (byte) (bytes.length >>> 8);
                utfData[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, utfData, 2, bytes.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(utfData)).readUTF().replace('\r', '\n');
                } catch (Exception exception) {
                }
                break;
        }
        // An encoding byte other than 0, 1 or 2, or a failed UTF-8 decode, returns null.
        return null;
    }


    /**
     * On the first call it loads the language, settings, unlock flags and best score, creates the
     * SoundManager and shows screen 1. On a resume while game screen 11 is current, it clears the
     * held-key bits and restarts the canvas loop if needed. Other screens need no action on
     * resume.
     */
    protected void startApp() {
        if (screenId == -1) {
            // The platform locale is mapped to a language file name. If that file cannot be
            // loaded, langData stays null and English is tried.
            String locale = System.getProperty("microedition.locale");
            loadLanguage(locale == null ? "en" : mapLocale(locale));
            if (langData == null) {
                loadLanguage("en");
            }
            savedSettings = readRecord(1);
            // A missing record reads as one zero byte: start with sound on at volume 90.
            if (savedSettings.length < 3) {
                savedSettings = new byte[] {0, 90, 0};
            }
            settings = new byte[savedSettings.length];
            System.arraycopy(savedSettings, 0, settings, 0, settings.length);
            // Five unlock flags from store 3, default false. They gate characters 1 and 2 and the
            // three pictures.
            unlocked = loadBooleans(3, 5, false);
            // The best score so far, which a game over must beat (record 2: 4 bytes, LE).
            byte[] best = readRecord(2);
            // Little-endian 32-bit value. A record shorter than 4 bytes, such as the one-byte
            // default, gives 0.
            bestScore = best.length < 4 ? 0 : (best[3] & 255) << 24 | (best[2] & 255) << 16 | (best[1] & 255) << 8 | best[0] & 255;
            soundManager = new SoundManager();
            // Only one level set is registered, so levelNames.size() is 1. The commands that step
            // levelSetIndex therefore always wrap back to index 0.
            levelNames.addElement("classic/");
            levelName = (String) levelNames.elementAt(0);
            // changeScreen runs with screenId still -1, so previousScreen becomes -1 and
            // commitForm saves nothing.
            changeScreen(1);
            GameScreen.screenArea = infoStrings[3][GameScreen.screenArea];
        } else if (screenId == 11) {
            // Clearing bits [17] and [18] of both players drops any key that was down when the
            // MIDlet was paused.
            players[0][17] = 0;
            players[0][18] = 0;
            players[1][17] = 0;
            players[1][18] = 0;
            canvas.drawing = true;
            // The canvas is shown again with startLoop only when its thread is no longer alive.
            if (!canvas.thread.isAlive()) {
                canvas.startLoop(true, true);
                Display.getDisplay(this).setCurrent(canvas);
            }
        }
    }

    /**
     * Stops canvas drawing and clears the held-key bits. canvas must already exist, since it is
     * used without a null check.
     */
    protected void pauseApp() {
        paused = true;
        canvas.drawing = false;
        players[0][17] = 0;
        players[0][18] = 0;
        players[1][17] = 0;
        players[1][18] = 0;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Each count in pauseCounter absorbs one pause request, and paused is set only once the
     * counter is 0. Screen 4 resets the counter to 0.
     */
    public void pause() {
        if (pauseCounter > 0) {
            pauseCounter--;
        } else {
            paused = true;
        }
    }

    public void resume() {
    }

    /**
     * Each Command's priority carries a command word, masked to its low 14 bits before
     * switchScreen decodes it. The list's SELECT_COMMAND, or a command with priority 500, sends
     * the word stored for the selected list entry instead.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable != currentDisplay) {
            return;
        }
        // For example, an entry stored as 0x410 sends 0x410: bit 0x400 makes switchScreen push the
        // current screen, and the low ten bits open screen 16.
        if (command == List.SELECT_COMMAND || command.getPriority() == 500) {
            if (menuList.getSelectedIndex() > -1) {
                switchScreen(((Integer) menuItemIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
            }
        } else {
            // The BACK flag is passed along with the word, but only the word chooses the target.
            switchScreen(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Builds the displayable for one screen id by decoding, in table order, every (layout, screen
     * word) pair whose screen word matches id. Entries that add to a displayable (commands,
     * strings, fields, items) use whatever canvas, form, list or alert was made before them, so a
     * screen's top-level entry must come first. Returns the last top-level displayable created.
     */
    private Displayable buildScreen(int id) {
        Displayable displayable = null;
        int fieldIndex = 0;
        Item item = null;
        // Entries are (layout word, screen word) pairs. Only pairs whose low ten bits match screen
        // id are used, and the whole table is scanned every time.
        for (int k = 0; k < screenData.length; k = k + 2) {
            int layout = screenData[k];
            int screenWord = screenData[k + 1];
            // Only the low ten bits name the screen. Bits 10 to 13 are carried into command words,
            // and bits 20 and up choose the command type.
            if (id != (screenWord & 0x3ff)) {
                // fieldIndex counts text fields within the current run of matching entries. It
                // restarts at any foreign entry, so it indexes textFields[id] in table order.
                fieldIndex = 0;
                continue;
            }
            // The low four bits choose what to create. For example, a layout word 0x25 has kind 5
            // and text index (0x25 >> 4) & 0x3ff = 2.
            switch (layout & 0xf) {
                case 0:
                    if (canvas == null) {
                        // The canvas is created once. Later builds only set its frame delay from
                        // layout bits 14 and up, and its mode from screen-word bits 10 to 13
                        // joined with layout bits 4 to 13.
                        canvas = new GameScreen(this, layout >>> 14, screenWord & 0x3c00 | layout >> 4 & 0x3ff);
                    } else {
                        canvas.frameDelay = layout >>> 14;
                        canvas.mode = screenWord & 0x3c00 | layout >> 4 & 0x3ff;
                    }
                    displayable = canvas;
                    displayable.setCommandListener(this);
                    lastComponentLayout = layout;
                    break;

                case 1:
                    // A new form is made each time, titled by the string at bits 4 to 13, and
                    // formItemIndexes is reset with it.
                    form = new Form(getString(layout >> 4 & 0x3ff));
                    displayable = form;
                    displayable.setCommandListener(this);
                    formItemIndexes = new Vector();
                    lastComponentLayout = layout;
                    break;

                case 2:
                    int listType;
                    // Bits 4 to 7 give the list type: 1 IMPLICIT, 2 EXCLUSIVE, 3 MULTIPLE. Only
                    // type 1 lists have their selection remembered by commitForm and
                    // showCurrentScreen.
                    switch (layout >> 4 & 0xf) {
                        case 1:
                            listType = List.IMPLICIT;
                            break;

                        case 2:
                            listType = List.EXCLUSIVE;
                            break;

                        case 3:
                            listType = List.MULTIPLE;
                            break;

                        default:
                            listType = 0;
                            break;
                    }
                    // If the List constructor throws, the catch leaves displayable, menuList and
                    // lastComponentLayout as they were.
                    try {
                        // The title string index sits at bits 8 to 17 of the layout word.
                        menuList = new List(getString(layout >> 8 & 0x3ff), listType);
                        menuItemIds = new Vector();
                        displayable = menuList;
                        displayable.setCommandListener(this);
                        lastComponentLayout = layout;
                    } catch (Exception exception) {
                    }
                    break;

                case 3:
                    int commandType;
                    // A value of 1 in the top bits of the id word makes the command type BACK.
                    // Anything else gives SCREEN. commandAction passes the BACK case on as the
                    // boolean flag.
                    switch (screenWord >>> 20) {
                        case 1:
                            commandType = Command.BACK;
                            break;

                        default:
                            commandType = Command.SCREEN;
                            break;
                    }
                    // The priority joins layout bits 24 and up (moved to bit 13), the id word's
                    // bits 10 to 13, and layout bits 14 to 23 as the target. For example, target 4
                    // with 0x400 in the screen word gives 0x404 = 1028, and switchScreen then
                    // pushes the current screen and changes to screen 4.
                    displayable.addCommand(new Command(getString(layout >> 4 & 0x3ff), commandType, layout >>> 24 << 13 | screenWord & 0x3c00 | layout >> 14 & 0x3ff));
                    break;

                case 4:
                    int constraints;
                    // Bits 22 and up choose the text constraints; 0 and unknown codes allow any
                    // text.
                    switch (layout >>> 22) {
                        case 0:
                            constraints = TextField.ANY;
                            break;
                        case 1:
                            constraints = TextField.EMAILADDR;
                            break;
                        case 2:
                            constraints = TextField.NUMERIC;
                            break;
                        case 3:
                            constraints = TextField.PASSWORD;
                            break;
                        case 4:
                            constraints = TextField.PHONENUMBER;
                            break;
                        case 5:
                            constraints = TextField.URL;
                            break;

                        default:
                            constraints = TextField.ANY;
                            break;
                    }
                    // The form position sits in the low 8 bits and the id word's upper bits
                    // are above it. A form with more than 255 items would spill into those bits.
                    formItemIndexes.addElement(new Integer(form.size() | screenWord >>> 10 << 8));
                    // The field's label is the string at bits 4 to 13 and its maximum size is bits
                    // 14 to 21. Its initial text is the value stored for this screen and field
                    // position.
                    form.append(new TextField(getString(layout >> 4 & 0x3ff), textFields[id][fieldIndex], layout >> 14 & 0xff, constraints));
                    fieldIndex++;
                    break;

                case 5:
                    // Text goes to the form if one is being built. Otherwise it becomes a list
                    // entry, and the command word from layout bits 14 to 23 and screen-word bits
                    // 10 to 13 is stored at the same position in menuItemIds.
                    if (form != null) {
                        form.append(getString(layout >> 4 & 0x3ff));
                        break;
                    }
                    if (menuList != null) {
                        menuList.append(getString(layout >> 4 & 0x3ff), null);
                        menuItemIds.addElement(new Integer(layout >> 14 & 0x3ff | screenWord & 0x3c00));
                    }
                    break;

                case 6:
                    // The alert title comes from bits 4 to 13 and its body from bits 14 to 23.
                    Alert alert = new Alert(getString(layout >> 4 & 0x3ff));
                    if (id == 8) {
                        char date[] = "04-08-2006".toCharArray();
                        alert.setString("(c) 20" + date[6] + date[7] + " " + getString(layout >> 14 & 0x3ff) + "\n" + getAppProperty("MIDlet-Version"));
                    } else {
                        alert.setString(getString(layout >> 14 & 0x3ff));
                    }
                    // Bits 24 and up give the timeout in 50 ms units, so 20 gives 1000 ms. A value
                    // of 0 keeps the alert up until it is dismissed.
                    int timeout = (layout >>> 24) * 50;
                    alert.setTimeout(timeout != 0 ? timeout : Alert.FOREVER);
                    // The alert becomes the returned displayable, so later commands of the screen
                    // are added to it.
                    displayable = alert;
                    break;

                case 7:
                    if (form != null) {
                        switch (layout >> 14 & 0x3ff) {
                            default:
                                // Image items get no image. Their alt text comes from screen-word
                                // bits 14 and up.
                                item = new ImageItem(getString(layout >> 4 & 0x3ff), null, ImageItem.LAYOUT_DEFAULT, getString(screenWord >> 14 & 0x3ff));
                                form.append(item);
                                break;
                        }
                    }
                    break;

                case 8:
                    if (form != null) {
                        item = new StringItem(getString(layout >> 4 & 0x3ff), getString(screenWord >> 14 & 0x3ff), Item.PLAIN);
                        form.append(item);
                    }
                    break;
            }
            // item is not reset between entries. After the first image or string item, the
            // listener is set on it again for each later matching entry.
            if (item != null) {
                item.setItemCommandListener(this);
            }
        }

        return displayable;
    }

    /**
     * Shows a screen without commitForm, without changing screenId and without updating
     * currentDisplay. commandAction therefore ignores that displayable's Command events.
     */
    private void showScreen(int screen) {
        Display.getDisplay(this).setCurrent(buildScreen(screen));
    }

    /**
     * Item commands are acted on only while the current displayable is a Form. This is checked by
     * class name, against the LCDUI Form and one vendor Form class. The command's priority then
     * goes to switchScreen as a command word.
     */
    public void commandAction(Command command, Item item) {
        if (!currentDisplay.getClass().getName().equals("javax.microedition.lcdui.Form") && !currentDisplay.getClass().getName().equals("com.siemens.mp.lcdui.Form")) {
            return;
        } else {
            switchScreen(command.getPriority() & 0x3fff, false);
            return;
        }
    }

    /**
     * Linear search for the entry whose bits 8 and up equal id; returns -1 when there is none.
     */
    private int indexOfId(int id) {
        for (int j = 0; j < screenValues.size(); j++) {
            if (((Integer) screenValues.elementAt(j)).intValue() >>> 8 == id) {
                return j;
            }
        }

        return -1;
    }

    private void putValue(int id, int value) {
        // The id goes in the upper bits and the value in the low 8. A value over 255 would
        // overwrite id bits, and getValue returns it masked to 0..255.
        int entry = value | id << 8;
        int index = indexOfId(id);
        if (index == -1) {
            screenValues.addElement(new Integer(entry));
        } else {
            screenValues.setElementAt(new Integer(entry), index);
        }
    }

    /**
     * Returns 0 for an id never stored, so a list that was never visited starts on its first
     * entry.
     */
    private int getValue(int id) {
        int index = indexOfId(id);
        if (index == -1) {
            return 0;
        } else {
            return ((Integer) screenValues.elementAt(index)).intValue() & 0xff;
        }
    }

    /**
     * Entries are popped again by command 6.
     */
    public void pushScreen(int screen) {
        screenStack.addElement(new Integer(screen));
    }

    /**
     * Returns the newest id. The stack must not be empty, since lastElement throws on an empty
     * Vector.
     */
    private int popScreen() {
        int screen = ((Integer) screenStack.lastElement()).intValue();
        screenStack.removeElement(screenStack.lastElement());
        return screen;
    }

    public void changeScreen(int screen) {
        // The old screen is kept in previousScreen. commitForm runs while screenId still names the
        // screen being left.
        previousScreen = screenId;
        commitForm();
        screenId = screen;
        showCurrentScreen();
    }

    /**
     * These static accessors give other classes of the game access to the private nextScreen and
     * loading fields.
     */
    static int getNextScreen(StackAttack4 game) {
        return game.nextScreen;
    }

    static void setNextScreen(StackAttack4 game, int screen) {
        game.nextScreen = screen;
    }

    static void setLoading(StackAttack4 game, boolean loadLevel) {
        game.loading = loadLevel;
    }

    // The preview starts empty; drawFrame fills it every frame.
    static void finishLoad(StackAttack4 game) {
        game.clearPixels();
    }

    void initHud() {
    }

    // The screen was shown by changeScreen already.
    void refreshDisplay() {
    }

    /**
     * Works like changeScreen but does not update previousScreen. With loadLevel true,
     * showCurrentScreen shows the loading screen 13 instead and starts a LevelLoader thread.
     */
    public void navigateTo(int screen, boolean loadLevel) {
        commitForm();
        loading = loadLevel;
        // nextScreen takes the target screen id here.
        nextScreen = screen;
        screenId = screen;
        showCurrentScreen();
    }

    /**
     * leaveGameState has no body, so only updateStage's entry action for the new state runs.
     */
    public void setGameState(int state) {
        leaveGameState();
        gameState = state;
        updateStage();
    }

    /**
     * Maps a platform locale to a language file name through the pairs in locales, and returns an
     * unlisted locale unchanged. For example, pt-BR gives pt-br, which loadLanguage turns into
     * PT-BR.lng.
     */
    private String mapLocale(String locale) {
        String locales[] = {
            "ar-AR", "ar", "pt-BR", "pt-br", "bg-BG", "bg", "ca-CA", "ca", "hr-HR", "hr", "cs-CS", "cs", "da-DA", "da", "nl-NL", "nl", "en-US", "en", "et-ET", "et",
            "fa-FA", "fa", "fi-FI", "fi", "fr-FR", "fr", "de-DE", "de", "el-EL", "el", "he-HE", "he", "hi-HI", "hi", "hu-HU", "hu", "id-ID", "id",
            "it-IT", "it", "lv-LV", "lv", "lt-LT", "lt", "ms-MS", "ms", "no-NO", "no", "pl-PL", "pl", "pt-PT", "pt", "ro-RO", "ro", "ru-RU", "ru",
            "sr-SR", "sr", "zh-CN", "zh", "sk-SK", "sk", "sl-SL", "sl", "es-ES", "es", "sv-SV", "sv", "tl-TL", "tl", "th-TH", "th", "zh-TW", "zh-tw",
            "tr-TR", "tr", "uk-UK", "uk", "ur-UR", "ur", "vi-VI", "vi"
        };
        for (int i = 0; i < locales.length; i += 2) {
            if (locale.equals(locales[i])) {
                return locales[i + 1];
            }
        }

        return locale;
    }


    /**
     * Game mode. 1 allows saving, best scores and unlocks, and 0 is the stage mode with stage
     * progress. 2 gets no points from addScore and always shows the timer.
     */
    byte mode = 1;
    // resource subfolder prefix used when loading images
    String levelName = new String("");
    /**
     * Goal type of the loaded level. checkGoal reads it (1 to 6) and drawHud shows the timer for
     * 6; 0 means no goal check.
     */
    int goalKind = 0;
    /**
     * Goal amount for goalKind; for kind 6 it is milliseconds of play time.
     */
    long goalValue = 0;
    /**
     * One entry per stage: the string index that screen 62 shows for that stage. Its length, 14,
     * is the stage count used by screen 83 and command 53. A value of 127 makes screen 62 read the
     * goal from /m.p.
     */
    int[] levelGoalStrings = { 205, 206, 207, 208,127,127,127 ,127,127,127,127,
	127,127,127
    };
    /**
     * String index per goal kind 0 to 6; kinds 0 and 1 map to string 0.
     */
    int[] goalKindStrings = { 0, 0, 120, 121, 122, 123, 124 };
    /**
     * Counters per player, with only row 0 used. [0] counts blocks dropped by cranes, [1] full
     * bottom rows, and [3] to [9] groups cleared by size, with [9] also counting larger groups.
     */
    int[][] achievements = new int[2][10];
    SpriteRenderer renderer = new SpriteRenderer(this);
    /**
     * Form position of the gauge on screen 47, read back by command 18.
     */
    private int gaugeIndex = -1;

    /**
     * Selected character, 0 to 2. Characters 1 and 2 need unlocked[0] and unlocked[1]
     * respectively.
     */
    int character;
    /**
     * Which setting the gauge screen edits: 17 edits settings[1] and 16 edits settings[0].
     */
    int gaugeAction;
    /**
     * Index of the chosen extras entry, 0 to 4; it is the same index as in unlocked.
     */
    int selectedExtra;
    /* General high score */
    int bestScore;
    /* Last unlocked stage */
    int unlockedLevels = 0;
    /* Current level */
    int currentLevel;
    /**
     * Unlock flags of the five extras (the second and third characters, then three pictures); also
     * passed as the selection flags of the extras list, with one flag per entry.
     */
    public boolean[] unlocked;
    /**
     * Set while screen 5 was the last one shown, so command 52 returns there instead of to the
     * extras list 39.
     */
    private boolean returnToBestScore = false;
    /**
     * Score snapshot taken at game over for screen 79.
     */
    int lastScore;
    int[] lastAchievements = new int[10];
	/**
	 * Set by checkGoal when a goal is met. Screen 83 and the end message read it.
	 */
	boolean goalReached = false;



    /**
     * Builds and shows the screen named by screenId, then adds the per-screen content the table
     * cannot express. With loading set, the loading screen 13 is shown instead, and a LevelLoader
     * thread starts once it is current. Screen 11 is built in its own case, so the general build
     * is skipped for it.
     */
    private void showCurrentScreen() {
        Displayable screen = null;
        Thread loader = null;
        if (loading == true) {
            // Clears the renderer's image in its current colour before loading.
            renderer.graphics.fillRect(0, 0, 240, 320);
            loader = new LevelLoader(this);
            // screenId becomes 13, while nextScreen still names the requested screen.
            screenId = 13;
            screen = buildScreen(screenId);
            ((GameScreen) screen).startLoop(false, true);
        } else if (screenId != 11) {
            screen = buildScreen(screenId);
        }
        switch (screenId) {
        // Screens 1 to 3 are canvas splash screens painted by draw. A key press on them opens
        // screen 4.
        case 1:
            ((GameScreen) screen).startLoop(true, true);
            break;
        case 2:
            ((GameScreen) screen).startLoop(true, true);
            break;
        case 3:

                    soundManager.play(0);
            ((GameScreen) screen).startLoop(true, true);
            break;
        case 4:
            // Screen 4 sets frameTime back to 90 and pauseCounter to 0, and empties the back
            // stack.
            frameTime = 90;
            pauseCounter = 0;
                if (screenStack != null)
                screenStack.removeAllElements();

            // Stage progress comes from record 11. The one-byte default 0 is raised to 1, so the
            // first stage is always open.
            unlockedLevels = readRecord(11)[0];
            if (unlockedLevels == 0)
                unlockedLevels = 1;
            break;
        case 5: {
            returnToBestScore = true;
            byte[] bestRecord = readRecord(2);
            // The one zero byte of the default record fails this test, and bestScore keeps the
            // value loaded in startApp.
            if (bestRecord[0] != 0)
                bestScore = ((bestRecord[3] + 256) % 256) << 24 | ((bestRecord[2] + 256) % 256) << 16 | ((bestRecord[1] + 256) % 256) << 8 | ((bestRecord[0] + 256) % 256);
           form.append(" " + getString(162) + '\n' + "  " + bestScore);
            // Priority 59 leads to screen 10. Priority 1028 is 0x400 | 4, which pushes this screen
            // and changes to screen 4.
            if (bestScore > 0) {
                form.addCommand(new Command(getString(40), Command.SCREEN, 59));
            } else {
                form.addCommand(new Command(getString(140), Command.SCREEN, 1028));
            }
            break;
        }
        case 6: {
            // The icons come from blocks 1 and 0 of /i.p. If either is missing, the method returns
            // here.
            Image iconOn = loadImage("/", "i.p", 1);
            Image iconOff = loadImage("/", "i.p", 0);
            if (iconOn == null || iconOff == null) {

                return;
            } else {
                Image soundIcon;
                if (settings[1] > 0) {
                    soundIcon = iconOn;
                } else {
                    soundIcon = iconOff;
                }
                // Entries not found in the list (index -1) are skipped. The first icon is chosen
                // here when settings[1] is above zero; entry 113 uses it only when
                // settings[2] is exactly 1.
                int pos = indexOfItem(menuList, getString(185));
                if (pos != -1)
                    menuList.set(pos, getString(185), soundIcon);

                Image vibrationIcon;
                if (settings[2] == 1) {
                    vibrationIcon = iconOn;
                } else {
                    vibrationIcon = iconOff;
                }
                pos = indexOfItem(menuList, getString(113));
                if (pos != -1)
                    menuList.set(pos, getString(113), vibrationIcon);
            }
            break;
        }
        case 7:
            // Screen 7 resets the character choice to 0.
            character = 0;
            break;
        case 8: {
            // Screen 8 starts from credits string 209 and fills in its placeholders.
            StringBuffer credits = new StringBuffer(getString(209));
            String addressParts[] = { "www.", "toy-", "box.", "example" };
            String wrappedAddress = "";
            Font font = Font.getDefaultFont();
            // The fixed four-part string inside the credits is wrapped only when the default font
            // makes it at least 230 pixels wide.
            if (font.stringWidth("www.toy-box.example") >= 230) {
                int lineWidth = 0;
                int partWidths[] = new int[4];
                partWidths[0] = font.stringWidth(addressParts[0]);
                partWidths[1] = font.stringWidth(addressParts[1]);
                partWidths[2] = font.stringWidth(addressParts[2]);
                partWidths[3] = font.stringWidth(addressParts[3]);
                // wrap the address onto several lines where it is too wide
                for (int i = 0; i < addressParts.length; i++) {
                    // A part that would pass 230 pixels starts a new line, and parts are never
                    // split.
                    if (lineWidth + partWidths[i] > 230) {
                        wrappedAddress += '\n';
                        lineWidth = 0;
                    }
                    wrappedAddress += addressParts[i];
                    lineWidth += partWidths[i];
                }
                int pos;
                // Every occurrence of the 19-character string is replaced by the wrapped version.
                while ((pos = credits.toString().indexOf("www.toy-box.example")) != -1) {
                    credits.delete(pos, pos + 19);
                    credits.insert(pos, wrappedAddress);
                }
            }
            // %1% is replaced by the MIDlet-Version attribute and a fixed tag.
            int pos = credits.toString().indexOf("%1%");
            if (pos != -1) {
                // Three deletions at the same position remove the three characters of the
                // placeholder.
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.insert(pos, getAppProperty("MIDlet-Version") + " " + "LG2");
            }
            // second placeholder
            pos = credits.toString().indexOf("%2%");
            // %2% is replaced by a fixed string.
            if (pos != -1) {
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.insert(pos, "2006" + " - " + "08" + " - " + "04");
            }
            form.append(credits.toString());
            break;
        }

        case 9:
            // Screen 9 goes straight on to the game screen with level loading.
            navigateTo(11, true);
            break;

        case 11:
            // The game canvas is rebuilt and its loop started. setGameState(1) then records the
            // start time and moves on to state 2.
            canvas = (GameScreen) buildScreen(screenId);
            canvas.startLoop(true, true);
            screen = canvas;

            setGameState(1);
            break;

        case 16:
        case 38:
        case 48:
        case 51:
        case 74:
        case 81:
        case 82:
            // Character screens rebuild their form content for the current character.
            showCharacterForm(screenId);
            break;
        case 17:
            // The portraits are dropped so that showCharacterForm reloads them. Every entry sends
            // command 14, which reads the selected index to choose the crane count. The fourth
            // entry exists only in mode 1.
            portraits[0] = portraits[1] = portraits[2] = null;
            menuList.append(getString(56), null);
            menuItemIds.addElement(new Integer(14));
            menuList.append(getString(128), null);
            menuItemIds.addElement(new Integer(14));
            menuList.append(getString(54), null);
            menuItemIds.addElement(new Integer(14));
            if (mode == 1) {
                menuList.append(getString(63), null);
                menuItemIds.addElement(new Integer(14));
            }
            break;

        case 39: {
            // Extras list. The first two icons come from the current level set's folder and the
            // other three from the root, and unlocked entries get the active icon.
            returnToBestScore = false;
            loadImage("/", "i.p", 0);
            Image[] activeIcons = new Image[5];
            Image[] inactiveIcons = new Image[5];
            // Switching folders and stepping back to lower block indexes makes loadResourceBytes
            // reopen and rescan the file. It reuses the stream only for the same path and a rising
            // index.
            activeIcons[0] = loadImage("/" + levelName, "i.p", 8);
            activeIcons[1] = loadImage("/" + levelName, "i.p", 10);
            activeIcons[2] = loadImage("/", "i.p", 2);
            activeIcons[3] = loadImage("/", "i.p", 4);
            activeIcons[4] = loadImage("/", "i.p", 6);
            inactiveIcons[0] = loadImage("/" + levelName, "i.p", 9);
            inactiveIcons[1] = loadImage("/" + levelName, "i.p", 11);
            inactiveIcons[2] = loadImage("/", "i.p", 3);
            inactiveIcons[3] = loadImage("/", "i.p", 5);
            inactiveIcons[4] = loadImage("/", "i.p", 7);

	    /* set the icons */
            for (int i = 0; i < menuList.size(); i++) {
                // menuList must have no more entries than unlocked has flags (five), since i
                // indexes both icon arrays and unlocked.
                if (unlocked[i] == true) {
                    menuList.set(i, menuList.getString(i), activeIcons[i]);
                } else {
                    menuList.set(i, menuList.getString(i), inactiveIcons[i]);
                }
            } menuList.setSelectedFlags(unlocked);
            // setSelectedFlags marks the unlocked entries as selected.
            break;
        }

        case 44:
            ImageItem bombImage;
            try {
                // Help screen: image and text pairs from the level set's i.p blocks, each followed
                // by spacers. Any exception stops adding the rest.
                bombImage = new ImageItem("", loadImage("/" + levelName, "i.p", 2), Item.LAYOUT_TOP, "");
            form.append(bombImage);
            Spacer spacer = new Spacer(240, 5);

                form.append(spacer);

                    form.append(getString(188));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem colourBombImage = new ImageItem("", loadImage("/" + levelName, "i.p", 7), Item.LAYOUT_TOP, "");
            form.append(colourBombImage);
            spacer = new Spacer(240, 5);

                form.append(spacer);
                form.append(getString(189));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem hammerImage = new ImageItem("", loadImage("/" + levelName, "i.p", 36), Item.LAYOUT_TOP, "");
            form.append(hammerImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(192));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem gloveImage = new ImageItem("", loadImage("/" + levelName, "i.p", 37), Item.LAYOUT_TOP, "");
            form.append(gloveImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(194));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem clockImage = new ImageItem("", loadImage("/" + levelName, "i.p", 38), Item.LAYOUT_TOP, "");
            form.append(clockImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(191));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem springImage = new ImageItem("", loadImage("/" + levelName, "i.p", 39), Item.LAYOUT_TOP, "");
            form.append(springImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(190));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem strengthImage = new ImageItem("", loadImage("/" + levelName, "i.p", 40), Item.LAYOUT_TOP, "");
            form.append(strengthImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(195));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem heartImage = new ImageItem("", loadImage("/" + levelName, "i.p", 41), Item.LAYOUT_TOP, "");
            form.append(heartImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(193));

            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem pillarImage = new ImageItem("", loadImage("/" + levelName, "i.p", 34), Item.LAYOUT_TOP, "");
            form.append(pillarImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(143));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem stoneImage = new ImageItem("", loadImage("/" + levelName, "i.p", 16), Item.LAYOUT_TOP, "");
            form.append(stoneImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(11));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            ImageItem blocksImage = new ImageItem("", loadImage("/" + levelName, "i.p", 21), Item.LAYOUT_TOP, "");
            form.append(blocksImage);
            spacer = new Spacer(240, 5);
                form.append(spacer);
                form.append(getString(42));
            spacer = new Spacer(240, 20);
                form.append(spacer);

            } catch (Exception e) {
            }
            break;

        case 46:
            try {

                // Key help. Every keyMap row with an action lists the key's name string and the
                // action's string. Rows without an action are listed only for keys -12 and 35,
                // which have fixed texts.
                for (int i = 0; i < keyMap.length; i++) {
                    if (keyMap[i][1] != 0) {
                        int keyString = 0;
                        int actionString = 0;
                                // Key codes map to name strings; an unmapped key leaves index 0.
                                switch (keyMap[i][0]) {
                                case -1:
                                    keyString = 97;
                                    break;
                                case -2:
                                    keyString = 94;
                                    break;
                                case -3:
                                    keyString = 95;
                                    break;
                                case -4:
                                    keyString = 96;
                                    break;
                                case -5:
                                    keyString = 93;
                                    break;
                                case -6:
                                    keyString = 183;
                                    break;
                                case -7:
                                    keyString = 184;
                                    break;
                                case -12:
                                    keyString = 110;
                                    break;
                                case 48:
                                    keyString = 98;
                                    break;
                                case 49:
                                    keyString = 99;
                                    break;
                                case 50:
                                    keyString = 100;
                                    break;
                                case 51:
                                    keyString = 101;
                                    break;
                                case 52:
                                    keyString = 102;
                                    break;
                                case 53:
                                    keyString = 103;
                                    break;
                                case 54:
                                    keyString = 104;
                                    break;
                                case 55:
                                    keyString = 105;
                                    break;
                                case 56:
                                    keyString = 106;
                                    break;
                                case 57:
                                    keyString = 107;
                                    break;
                                case 35:
                                    keyString = 108;
                                    break;
                                default:
                                    break;
                                }

                        // Action codes come from keyMap column 1 and match setPlayerCommand's
                        // codes: 10 is the bonus use, and 2 to 6 are the movement actions.
                        switch (keyMap[i][1]) {
                        case 10:
                            actionString = 1;
                            break;
                        case 2:
                            actionString = 129;
                            break;
                        case 5:
                            actionString = 90;
                            break;
                        case 4:
                            actionString = 89;
                            break;
                        case 6:
                            actionString = 91;
                            break;
                        case 3:
                            actionString = 130;
                            break;
                        default:
                            break;
                        }

                        form.append(getString(keyString) + ":\n" + getString(actionString));
                        form.append(new Spacer(240, 10));
                    } else {
                        int keyString = 0;
                        int actionString = 0;

                        switch (keyMap[i][0]) {
                        case -12:
                            keyString = 110;
                            actionString = 62;
                            break;
                        case 35:
                            keyString = 108;
                            actionString = 142;
                            break;
                        default:
                            break;
                        }
                                if (actionString != 0) {
                                    form.append(getString(keyString) + ":\n" + getString(actionString));
                        form.append(new Spacer(240, 10));

                    }
                }

            }

            } catch (Exception e) {
            }
            break;

        case 47: {
            String title;

                    // The gauge edits settings[1] when gaugeAction is 17 and settings[0]
                    // otherwise.
                    if (gaugeAction == 17)
                        title = getString(186);
                    else
                        title = getString(10);

            form.setTitle(title);

            form.append(new Spacer(240, 106));

            Gauge gauge;
                    if (gaugeAction == 17) {

                        // The gauge runs from 0 to 10, so a stored 90 starts it at 9.
                        gauge = new Gauge("", true, 10, settings[1] / 10);
                    } else {
                        gauge = new Gauge("", true, 10, settings[0] / 10);
                    }

            gauge.setLayout(Item.LAYOUT_VCENTER);
            // append returns the item's position, kept so command 18 can read the value back.
            gaugeIndex = form.append(gauge);
                break;

            }

        case 49:
        case 63:
            // Screens 49 and 63 put the game in mode 1.
            mode = 1;
            break;

        case 50:
            // Stage list. The goal is cleared and one entry is added per unlocked stage, each
            // sending command 29, which takes the selected index as currentLevel.
            goalKind = 0;
            goalValue = 0L;

            for (int i = 1; i <= unlockedLevels; i++) {
                menuList.append(getString(119) + " " + i, null);
                menuItemIds.addElement(new Integer(29));
            }
            // The newest stage is preselected. The selection-restore step at the end skips screen
            // 50, so this choice is kept.
            menuList.setSelectedIndex(menuList.size() - 1, true);
            break;

        case 52: {
                    String title = "";
                    // selectedExtra must be 0 to 4; any other value leaves both the title and the
                    // required score text empty.
                    switch (selectedExtra) {
                    case 0:
                        title = getString(14);
                        break;
                    case 1:
                        title = getString(15);
                        break;
                    case 2:
                        title = getString(16);
                        break;
                    case 3:
                        title = getString(17);
                        break;
                    case 4:
                        title = getString(18);
                        break;
                    }
                    form.setTitle(title);
                    String requiredScore = "";
                    switch (selectedExtra) {
                    case 0:
                        // These scores match the unlock thresholds applied at game over in
                        // updateStage.
                        requiredScore = "500";
                        break;
                    case 1:
                        requiredScore = "1500";
                        break;
                    case 2:
                        requiredScore = "1000";
                        break;
                    case 3:
                        requiredScore = "2000";
                        break;
                    case 4:
                        requiredScore = "4000";
                        break;
                    }
                    Spacer fill = new Spacer(240, 10);
                    form.append(fill);
                    // Screen 87 uses the same text layout for locked characters.
                    StringItem textItem = new StringItem("", getString(19));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(textItem);
                    fill = new Spacer(240, 10);
                    form.append(fill);
                    textItem = new StringItem("", getString(8));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(textItem);
                    textItem = new StringItem("", "" + requiredScore + " " + getString(149));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(textItem);
                    break;
        }

        case 53: {
                    String title = "";
                    // Extras 2 to 4 also add a picture, and an image that is missing or unreadable
                    // is simply left out.
                    switch (selectedExtra) {
                    case 0:
                        title = getString(14);
                        break;
                    case 1:
                        title = getString(15);
                        break;
                    case 2:
                        title = getString(16);
                        try {
                            form.append(new ImageItem("", Image.createImage("/s.jpg"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        title = getString(17);
                        try {
                            form.append(new ImageItem("", Image.createImage("/r.png"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        break;
                    case 4:
                        title = getString(18);
                        Image pictureImage = null;
                        try {
                            pictureImage = Image.createImage("/m.gif");
                        } catch (Exception e) {
                        }
                        if (pictureImage != null) {
                            form.append(new ImageItem("", pictureImage, Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        }
                        break;
                    }
                    form.setTitle(title);
                    break;
        }

        case 62: {
            // Stage numbers count from 1 here, so currentLevel 0 shows as stage 1.
            form.setTitle(getString(119) + " " + (currentLevel + 1));

                    // currentLevel must be below 14, the length of levelGoalStrings.
                    form.append(getString(levelGoalStrings[currentLevel]));
            // Only levels whose levelGoalStrings entry is 127 read their goal from the /m.p header.
            // specs[0] indexes goalKindStrings and must lie in 0..6: kind 5 shows the label alone,
            // kind 6 a time in milliseconds, and other kinds a plain number.
            if (levelGoalStrings[currentLevel] == 127) {
                int[] specs = readLevelHeader("/m.p", currentLevel);
                if (specs[0] == 5) {
                    form.append(getString(goalKindStrings[specs[0]]));
                } else if (specs[0] == 6) {
		    /* get time */
                    long seconds = specs[1] / 1000;
                    // For example, a goal of 125000 ms gives 125 s, so tensSec is 0 and onesSec is
                    // 5.
                    int tensSec = (int) seconds % 60;
                    tensSec /= 10;
                    int onesSec = (int) seconds % 10;
                    // Subtracting the seconds part leaves 60 × the minutes, here 120. Since 60m %
                    // 59 equals m for m under 59, this yields 2 minutes, and the text shows 02:05.
                    long minutes = seconds - (seconds % 60);
                    minutes = minutes % 59;
                    int minTensLeft = (int) minutes / 10;
                    int minOnesLeft = (int) minutes % 10;

                    form.append(getString(goalKindStrings[specs[0]]) + ": " + minTensLeft + "" + minOnesLeft + ":" + tensSec + "" + onesSec);

                } else {
                    form.append(getString(goalKindStrings[specs[0]]) + ": " + specs[1]);
                }
            }
            break;
        }

        case 64:
        case 76: {
            // Level set preview. The portraits are dropped so they reload from the new folder, and
            // image 42 is centred vertically by a spacer of half the spare height.
            portraits[0] = portraits[1] = portraits[2] = null;
            Image msg = loadImage("/" + levelName, "i.p", 42);
            int fillspace = (form.getHeight() - msg.getHeight()) / 2;
            form.append(new Spacer(form.getWidth(), fillspace));
            form.append(new ImageItem("", msg, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
            // Screen 64 gets a BACK command with priority 43, which switchScreen turns into screen
            // 49.
            if (screenId == 64) {
                form.addCommand(new Command(getString(57), Command.BACK, 43));
            } else {
                if (screenId == 76) {
                }
                else {
                    menuList.addCommand(new Command(getString(57), Command.BACK, 310));
                }
            }
            break;
        }

        case 65:
            // The title shows the current mode; mode 2 leaves it unchanged.
            if (mode == 1) {
                menuList.setTitle(getString(76));
            }
            if (mode == 0) {
                menuList.setTitle(getString(75));
            }
            break;

        case 70:
            // Adds six entries, each sending command 300, which takes the selected index as
            // currentLevel and shows screen 73.
            for (int i = 0; i <= 5; i++) {
                menuList.append(getString(119) + " " + (i + 1), null);
                menuItemIds.addElement(new Integer(300));
            }
            break;

        case 73:
            form.setTitle(getString(119) + " " + (currentLevel + 1));
            // falls through
        case 88: {
            // Shows the goal text from /s.p for currentLevel, formatted as on screen 62. The
            // characters from the header are then given to both players.
            this.form.append(getString(127));
            // specs[0] must lie in 0..6, as it indexes goalKindStrings; kind 5 shows the label
            // alone, kind 6 a time in milliseconds, and others a plain number.
            int[] specs = readLevelHeader("/s.p", currentLevel);
            if (specs[0] == 5) {
                this.form.append(getString(goalKindStrings[specs[0]]));
            } else if (specs[0] == 6) {
		    /* get time */
                long seconds = specs[1] / 1000;
                int tensSec = (int) seconds % 60;
                tensSec /= 10;
                int onesSec = (int) seconds % 10;
                long minutes = seconds - (seconds % 60);
                minutes = minutes % 59;
                int minTensLeft = (int) minutes / 10;
                int minOnesLeft = (int) minutes % 10;

                this.form.append(getString(goalKindStrings[specs[0]]) + ": " + minTensLeft + "" + minOnesLeft + ":" + tensSec + "" + onesSec);

            } else {
                this.form.append(getString(goalKindStrings[specs[0]]) + ": " + specs[1]);
            }
            // players[0][1] and players[1][1] take the header bytes at offsets 12 and 16. A -1
            // leaves the second player's character unchanged.
            players[0][1] = specs[2];
            if (specs[3] != -1) {
                players[1][1] = specs[3];
            }
            break;
        }

        case 78:
            mode = 0;
            break;

        case 79:
            // Game over summary from the snapshot in lastScore and lastAchievements.
            this.form.append(getString(162) + ":" + '\n' + lastScore);
            form.append(new Spacer(240, 10));
            this.form.append(getString(20) + ":" + '\n' + lastAchievements[0]);
            form.append(new Spacer(240, 10));
            this.form.append(getString(114) + ":" + '\n' + lastAchievements[1]);
            form.append(new Spacer(240, 10));
            this.form.append(getString(43) + ":");
            form.append(new Spacer(240, 0));
            // Group sizes 3 to 9 are listed only where their count is not zero; index 9 also holds
            // groups of more than nine.
            for (int i = 3; i <= 9; i++) {
                if (achievements[0][i] != 0) {
                    this.form.append(i + ":" + " " + lastAchievements[i]);
                    form.append(new Spacer(240, 10));
                }
            }

            break;

                case 83:
                    if (goalReached) {
                        form.append(new String(getString(159)));
                        // Record 11 holds the highest unlocked stage in a single byte. It grows by
                        // one only when the stored value is at most currentLevel + 1 and the next
                        // level still has an entry in levelGoalStrings.
                        if (readRecord(11)[0] <= currentLevel + 1 && currentLevel + 1 < levelGoalStrings.length) {
                            unlockedLevels++;
                            byte[] record = new byte[1];
                            record[0] = (byte) unlockedLevels;
                            writeRecord(record, 11);
                        }
                        // Clearing goalReached makes a rebuild of this screen show the other
                        // message, so it cannot advance the stage a second time.
                        goalReached = false;
                    } else {
                        form.append(new String(getString(158)));
                    }
                    break;

        case 87: {
            String title = "";
            String requiredScore = "";

                    // Only character 1 or 2 produces a title and a required score; anything else
                    // shows empty text.
                    switch (character - 1) {

                    case 0:
                        title = getString(14);
                        requiredScore = "500";
                        break;
                    case 1:
                        title = getString(15);
                        requiredScore = "1500";
                        break;

                    default:
                        title = "";
                        break;
                    }
                    form.setTitle(title);
                        Spacer fill = new Spacer(240, 10);
                    form.append(fill);
                    StringItem textItem = new StringItem("", getString(19));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(textItem);
            fill = new Spacer(240, 10);
                    form.append(fill);
                    textItem = new StringItem("", getString(8));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(textItem);
                    textItem = new StringItem("", "" + requiredScore + " " + getString(149));
                    textItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                            form.append(textItem);
            break;
        }

        default:
            break;
                }

                // Only a built displayable is shown and recorded in currentDisplay. When the build
                // returns null, the display stays as it was.
                if (screen != null) {

                    // Restores the remembered selection on lists when bits 4 to 7 of
                    // lastComponentLayout equal 1. Screen 50 is left out because it has already
                    // selected its newest stage.
                    if (screen instanceof List && (lastComponentLayout >> 4 & 15) == 1 && ((List) screen).size() > 0 && screenId != 50) {

                        int storedIndex = getValue(screenId);

                        // A remembered index past the end of a shorter list is clamped to the last
                        // entry; for 6 entries and a stored 9 it becomes 5.
                        if (storedIndex >= ((List) screen).size()) {

                            storedIndex = ((List) screen).size() - 1;
                        }
                        try {
                            ((List) screen).setSelectedIndex(storedIndex, true);
                        } catch (Exception e) {

                        }

                    }
                    Display.getDisplay(this).setCurrent(screen);
                    currentDisplay = screen;
                }
                // The loader thread starts only after the loading screen is current.
                if (loader != null) loader.start();
    }


    /**
     * Holds entity indexes or -1. The first index runs to gridWidth-1 and the second to
     * gridHeight-1.
     * Indexed [x][y], holding an object id or -1. y = 0 is the bottom row.
     */
    int[][] grid;

    /**
     * Null until loaded, and every method dereferences it. Slot [0] is the type, [1] and [2] are
     * grid indexes, and [3] and [4] are offsets.
     * Per-object row: [0] type (0 = free slot), [1] x, [2] y, [3] and [4] both 0 when at rest, [7]
     * previous type, [8] sprite handle, [9] redraw flag.
     */
    int[][] objects = null;

    /**
     * Per-cell marks for group removal, with the same shape as grid; clearGroups describes the
     * values.
     */
    byte[][] groupMarks;

    /**
     * Folder prefixes of the registered level sets; levelName holds the active one.
     */
    Vector levelNames = new Vector();
    /**
     * Board size in pixels from initBoard: 24 + 10 × 24 = 264 wide and 80 + 10 × 24 = 320 high.
     */
    int boardWidth = 0;
    int boardHeight = 0;

    /**
     * Camera position, set each frame in drawFrame.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Set to 0 when a game starts, and to 10 by command 12 in mode 1.
     */
    int stage = 0;

    /**
     * Screen origin of the grid. An object resting at cell (x, y) is drawn at baseX + 24x and
     * baseY - 24(y + 1), so cell (0, 0) sits at (12, 289).
     */
    int baseX = 12;
    int baseY = 313;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);
    
    /**
     * Crane rows. [0] is the pixel x and [1] is 0 for idle, 1 for moving left and 2 for moving
     * right. [2] is the carried block type (0 for none) and [3] the target column. At most 12 rows
     * are used.
     */
    int[][] enemies = new int[12][4];
    /**
     * Number of crane rows in use, raised by one per full bottom row up to 12.
     */
    int enemyCount = 0;

    /**
     * Sprite set handles, released and set to -1 by the teardown in state 10, as are the instance
     * handles below.
     */
    int[] spriteSetIds = new int[10];

    int[] itemInstances = new int[9];

    int[] instanceIds = new int[2];

    int[] hudSpriteIds = new int[8];

    int[] hudInstanceIds = new int[8];

    int enemyInstance = 0;

    int blockInstance = 0;

    int extraBlockInstance = 0;

    /**
     * Index into levelNames of the chosen level set, stepped by commands 37 and 309.
     */
    int levelSetIndex = 0;

    /**
     * False while the pause menu is shown, and drawFrame draws nothing then.
     */
    boolean boardVisible = true;
    /**
     * Path of the resource whose stream is open. Together with blockSizes and blockIndex it
     * records where that stream stands.
     */
    String resourcePath = "";
    short[] blockSizes;

    /**
     * Index of the next block the open stream will deliver.
     */
    int blockIndex;

    /**
     * Frames left in state 3 before teardown; any key press sets it to 0.
     */
    int countdown = 0;

    /**
     * Set in state 3, and it makes the teardown show the game over screen 79.
     */
    boolean gameOver = false;

    /**
     * Goal kind of the last loaded level. Command 53 treats a non-zero value as a stage having
     * been played, and clears it.
     */
    int pendingGoalKind = 0;

    /**
     * Saves what the screen being left holds, before screenId changes. Screen 6 writes
     * savedSettings to record 1, and a type 1 list stores its selected index for the screen. A
     * form copies its text field strings back into textFields in form order.
     */
    private void commitForm() {
        switch (screenId) {
            case 6:
                // This writes the persisted copy, not the working settings; command 60 is what
                // copies settings over it.
                writeRecord(savedSettings, 1);
                break;
            default:
                break;
        }

        switch (lastComponentLayout & 15) {
            case 2:
                switch ((lastComponentLayout >> 4) & 15) {
                    case 1:
                        try {
                            putValue(screenId, menuList.getSelectedIndex());
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                // menuList and menuItemIds are dropped so that a following screen does not add
                // entries to the old list.
                menuList = null;
                menuItemIds = null;
                break;

            case 1:
                try {
                    int count = 0;
                    if (form != null) {
                        for (int i = 0; i < form.size(); i++) {
                            try {
                                if (form.get(i) instanceof TextField) {
                                    if (textFields.length < screenId || textFields[screenId].length < count) {
                                        break;
                                    }
                                    textFields[screenId][count] = ((TextField) form.get(i)).getString();
                                    count++;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    // form is dropped so that string and item entries of a later screen do not go
                    // into it.
                    form = null;
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decodes a command word. Bit 0x400 pushes the current screen and changes to the id in the low
     * ten bits, and bit 0x800 only shows that screen. Id 6 returns to the screen on the back
     * stack, and other ids run the action in the switch. For example, 0x410 pushes and opens
     * screen 16.
     */
    public void switchScreen(int cmd, boolean isBackCommand) {
        if ((cmd & 0x400) != 0) {
            pushScreen(screenId);
            changeScreen(cmd & 1023);
            return;
        }
        if ((cmd & 0x800) != 0) {
            showScreen(cmd & 1023);
            return;
        }
        if ((cmd & 1023) == 6) {
            putValue(screenId, 0);
            // -241 is ~0xF0. Clearing the list-type bits keeps commitForm from storing this list's
            // selection, so the 0 just stored stays and the list reopens at its first entry.
            lastComponentLayout &= -241;
            changeScreen(popScreen());
            return;
        }
        switch (cmd & 1023) {
            case 1:
                destroyApp(true);
                break;
            case 2:
                // Resume: state 2 clears paused, and the game screen is shown again without
                // reloading.
                setGameState(2);
                navigateTo(11, false);
                break;
            case 7:
                // The best score is reset in memory and in record 2, then the best score screen is
                // rebuilt.
                bestScore = 0;
                writeRecord(new byte[4], 2);
                changeScreen(5);
                break;
            case 8:
                // Quitting a mode 1 game first saves it to record 10. State 10 then tears the
                // level down and picks the next screen.
                if (mode == 1) {
                    saveData();
                }

                stage = 0;
                setGameState(10);
                break;
            case 12:
                // From the pause screen 12, the board is shown again and play resumes. From any
                // other screen, mode 1 sets stage 10 and reloads the game, and mode 0 does
                // nothing.
                if (screenId == 12) {
                    boardVisible = true;
                    changeScreen(11);
                } else if (mode == 1) {
                    stage = 10;
                    navigateTo(11, true);
                } else if (mode == 0) {
                }

                break;

            case 13:
                // Character 0 is always free. Characters 1 and 2 need unlocked[0] and unlocked[1];
                // otherwise screen 87 explains the lock.
                if (character == 0) {
                    players[0][1] = character;
                    navigateTo(17, false);
                } else if (unlocked[character - 1]) {
                    players[0][1] = character;
                    navigateTo(17, false);
                } else {
                    changeScreen(87);
                }

                break;

            case 33:
            case 302:
            case 14:

                frameTime = 90;
                stage = 0;

                // The difficulty list index sets the crane count: 0 gives 2, 1 gives 5, 2 gives 9,
                // and 3 gives 9 with frameTime halved to 45. Any other index keeps the previous
                // count.
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        enemyCount = 2;
                        break;
                    case 1:
                        enemyCount = 5;
                        break;
                    case 2:
                        enemyCount = 9;
                        break;
                    case 3:
                        frameTime = 45;
                        enemyCount = 9;
                        break;
                    default:
                        break;
                }

                navigateTo(11, true);
                break;

            case 15:
                // Both branches step the character from 0 to 1 to 2 and back to 0. The form is
                // then rebuilt in place.
                if (screenId != 48) {
                    if (character == 0) {
                        character = 1;
                    } else if (character == 1) {
                        character = 2;
                    } else if (character == 2) {
                        character = 0;
                    }
                } else if (character == 0) {
                    character = 1;
                } else if (character == 1) {
                    character = 2;
                } else if (character == 2) {
                    character = 0;
                }

                showCharacterForm(screenId);

                break;

            case 17:
            case 16:
                // 16 or 17 chooses which setting the gauge screen edits.
                gaugeAction = cmd & 1023;
                changeScreen(47);
                refreshDisplay();
                break;

            case 18:
                if (gaugeAction == 17) {
                    // The gauge value 0 to 10 is stored times ten, giving 0 to 100.
                    settings[1] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                } else {
                    settings[0] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                }
                soundManager.release(settings[1]);
                changeScreen(6);
                refreshDisplay();
                break;

            case 19:
                Image vibrationIcon;

                // Toggles settings[2] between 0 and 1, and sets the selected entry's icon from
                // block 1 for on or block 0 for off.
                if (settings[2] == 0) {
                    settings[2] = 1;
                    vibrationIcon = loadImage("/", "i.p", 1);
                } else {
                    settings[2] = 0;
                    vibrationIcon = loadImage("/", "i.p", 0);
                }

                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), vibrationIcon);

                break;
            case 22:
                // Extras 0 and 1 do nothing here, and the pictures go to screen 54.
                if (selectedExtra == 0 || selectedExtra == 1) {
                } else {
                    changeScreen(54);
                }
                break;
            case 23:
                // The list index is the extras index. Locked extras show screen 52 with the score
                // needed.
                selectedExtra = menuList.getSelectedIndex();
                if (unlocked[selectedExtra]) {
                    if (selectedExtra == 0 || selectedExtra == 1) {
                        character = selectedExtra + 1;

                        changeScreen(38);
                    } else {
                        changeScreen(53);
                    }
                } else {
                    changeScreen(52);
                }
                break;
            case 29:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(62);
                break;
            case 30:
                navigateTo(11, true);
                paused = false;
                break;
            case 34:
            case 308:
                // Commands 34 and 308 select the level set. Only 34 also moves on, to 16 in mode 1
                // or to the stage list 50 in mode 0.
                levelName = (String) levelNames.elementAt(levelSetIndex);
                if (cmd == 34) {
                    if (mode == 1) {
                        changeScreen(16);
                    } else if (mode == 0) {
                        changeScreen(50);
                    }
                }

                break;

            case 43:
                changeScreen(49);
                break;
            case 37:
            case 309:
                // Steps to the next level set, wrapping to 0 after the last.
                levelSetIndex++;

                if (levelSetIndex > levelNames.size() - 1) {
                    levelSetIndex = 0;
                }
                levelName = (String) levelNames.elementAt(levelSetIndex);
                changeScreen(64);
                break;
            case 36:
                if (mode == 1) {
                    changeScreen(16);
                } else if (mode == 0) {
                    changeScreen(50);
                }
                break;
            case 41:
                changeScreen(39);
                break;
            case 35:
                changeScreen(50);
                break;
            case 42:
                changeScreen(4);
                break;
            case 44:
                changeScreen(65);
                break;
            case 48:
                changeScreen(40);
                break;
            case 50:
                changeScreen(68);
                break;

            case 46:
                changeScreen(5);
                break;

            case 47:
                // In mode 1 with a saved record 10, screen 65 comes first. Otherwise, several
                // level sets lead to screen 64, and one set leads to character screen 16. In mode
                // 0 the fallback is the stage list 50.
                if (mode == 1) {
                    if (recordStoreExists(10)) {
                        changeScreen(65);
                    } else if (levelNames.size() > 1) {
                        changeScreen(64);
                    } else {
                        changeScreen(16);
                    }
                } else if (mode == 0) {
                    if (levelNames.size() > 1) {
                        changeScreen(64);
                    } else {
                        changeScreen(50);
                    }
                }
                paused = false;
                break;

            case 52:
                if (returnToBestScore) {
                    changeScreen(5);
                } else {
                    changeScreen(39);
                }
                break;
            case 53:
                // pendingGoalKind 0 means no stage was played, so the main menu follows. After the
                // last stage, index 13, the stage list is shown; otherwise screen 83 reports the
                // result.
                if (pendingGoalKind == 0) {
                    changeScreen(4);
                } else {
                    pendingGoalKind = 0;
                    if (currentLevel + 1 == levelGoalStrings.length) {
                        changeScreen(50);
                    } else {
                        changeScreen(83);
                    }
                }
                break;
            case 54:
                changeScreen(50);
                break;
            case 55:
                // Returns to the screen recorded by the last changeScreen.
                changeScreen(previousScreen);
                break;
            case 57:
                changeScreen(85);
                break;
            case 58:
                Image soundIcon;

                // Toggles settings[1] between 0 and 90 and updates the icon the same way as
                // command 19.
                if (settings[1] == 0) {
                    settings[1] = 90;
                    soundIcon = loadImage("/", "i.p", 1);
                } else {
                    settings[1] = 0;
                    soundIcon = loadImage("/", "i.p", 0);
                }

                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), soundIcon);

                break;
            case 59:
                changeScreen(10);
                break;
            case 60:
                // Commits the working settings and writes them to record 1.
                System.arraycopy(settings, 0, savedSettings, 0,
                        savedSettings.length);
                writeRecord(savedSettings, 1);
                changeScreen(4);
                break;
            case 61:
                // Discards the changes by copying the saved settings back.
                System.arraycopy(savedSettings, 0, settings, 0,
                        settings.length);
                changeScreen(4);
                break;
            case 300:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(73);
                break;
            case 313:
                // Sets mode 1 and currentLevel 99, which is beyond the 14 stage entries, before
                // showing screen 81.
                mode = 1;
                currentLevel = 99;
                changeScreen(81);
                break;
            default:
                break;
        }
    }

    // Reads a big-endian count followed by that many big-endian shorts.
    public short[] readShortTable(InputStream in) throws Exception {
        // Each value is two bytes, high byte first, so bytes 0x01 0x2C give 300.
        byte[] b = new byte[2];
        in.read(b, 0, 2);

        short tableSize = (short) ((b[0] << 8) & 0xFF00 | (b[1]) & 0x00FF);
        short[] table = new short[tableSize];

        for (int i = 0; i < tableSize; i++) {
            in.read(b, 0, 2);
            table[i] = (short) ((b[0] << 8) & 0xFF00 | (b[1]) & 0x00FF);
        }

        return table;
    }

    /**
     * Reads the size table, skips the blocks before id and returns block id, or null when its size
     * is 0. For sizes {10, 0, 25} and id 2 it skips 10 and 0 bytes and returns 25 bytes.
     */
    public byte[] readBlock(InputStream in, int id) throws Exception {
        short[] sizes = readShortTable(in);

        int i;

        for (i = 0; i < id && i < sizes.length; i++) {
            in.skip(sizes[i]);
        }

        if (i == id) {
            if (sizes[i] > 0) {
                short size = sizes[i];
                byte block[] = new byte[size];
                new DataInputStream(in).readFully(block, 0, size);

                return block;
            } else {
                return null;
            }
        }

        return null;
    }

    // Keeps the resource stream open so that blocks read in ascending order need no reopen.
    byte[] loadResourceBytes(String resourcePath, String suffix, int index) {
        // The open stream is reused only for the same path and an index at or after blockIndex;
        // otherwise the file is reopened and its size table read again. Reading block 8 and then
        // 10 skips only block 9, while reading 2 after 10 reopens the file.
        if (resourcePath.compareTo(this.resourcePath) != 0 || resourceStream == null
                || index < blockIndex) {
            closeResource();
            try {
                resourceStream = getClass().getResourceAsStream(
                        resourcePath + suffix);
                blockSizes = readShortTable(resourceStream);
                this.resourcePath = resourcePath;
                blockIndex = 0;
            } catch (Exception e) {
                closeResource();
            }
        }

        try {
            while (blockIndex < index && blockIndex < blockSizes.length) {
                resourceStream.skip(blockSizes[blockIndex]);
                blockIndex++;
            }

            // A block of size 0 returns null.
            if (blockIndex == index && blockSizes[blockIndex] > 0) {
                short size = blockSizes[blockIndex];
                byte[] data = new byte[size];

                new DataInputStream(resourceStream).readFully(data, 0, size);
                // The stream is now past this block, so blockIndex moves on with it.
                blockIndex++;
                return data;
            } else {
                return null;
            }
        } catch (Exception e) {
            // After a read error the stream is dropped, so the next call reopens the file.
            closeResource();
        }

        return null;
    }

    /**
     * Decodes block index of dir + fileName as an image. Returns null when the block is missing or
     * empty.
     */
    Image loadImage(String dir, String fileName, int index) {
        byte[] data = loadResourceBytes(dir, fileName, index);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        } else {
            return null;
        }
    }

    /**
     * Resets the stream state so that the next loadResourceBytes call reopens the file.
     */
    void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }
        resourceStream = null;
        blockSizes = null;
        resourcePath = "";
        blockIndex = 0;
    }

    /**
     * Runs the entry action of gameState.
     */
    private void updateStage() {
        switch (gameState) {
            case 1:
                startTime = System.currentTimeMillis();
                gameOver = false;
                // State 1 moves itself to 2 without running state 2's entry action.
                gameState += 1;
                break;
            // Resuming clears paused and the canvas's last key.
            case 2:
                gameOver = false;
                paused = false;

                if (canvas != null)
                    canvas.lastKey = 0;

                break;

            // End of a game, with a 75-frame countdown before teardown. In mode 1, a new best
            // score is stored in record 2, unlocks are granted by threshold and saved, and the
            // save in record 10 is deleted.
            case 3:

                gameOver = true;
                paused = true;

                soundManager.play(2);


                if (mode == 1) {
                    if (players[0][3] > bestScore) {
                        soundManager.play(1);
                        bestScore = players[0][3];

                        // Written little-endian, the order in which startApp and screen 5 read it
                        // back.
                        writeRecord(new byte[]{(byte) bestScore, (byte) (bestScore >> 8), (byte) (bestScore >> 16), (byte) (bestScore >> 24)}, 2);

                        // Thresholds 500, 1500, 1000, 2000 and 4000 unlock extras 0 to 4, so a
                        // best of 1200 unlocks extras 0 and 2.
                        if (bestScore >= 500) {
                            unlocked[0] = true;
                        }

                        if (bestScore >= 1500) {
                            unlocked[1] = true;
                        }

                        if (bestScore >= 1000) {
                            unlocked[2] = true;
                        }

                        if (bestScore >= 2000) {
                            unlocked[3] = true;
                        }

                        if (bestScore >= 4000) {
                            unlocked[4] = true;
                        }

                        saveBooleans(unlocked, 3);
                    }

                    // Once record 10 is deleted, command 47 no longer finds a saved game.
                    deleteStore(10);
                }

                lastScore = players[0][3];
                // This assigns the same array, not a copy, so lastAchievements follows any later
                // change to achievements[0].
                lastAchievements = achievements[0];
                countdown = 75;
                break;

            // Teardown. Stops the canvas, drops grid and marks, clears the goal and releases every
            // sprite set and instance handle. It then shows 79 after a game over, 83 in mode 0, or
            // the main menu.
            case 10:
                renderer.clearScreen();

                this.canvas.drawing = false;
                this.canvas.running = false;

                grid = null;

                groupMarks = null;

                goalKind = 0;

                goalValue = 0;

                renderer.removeSpriteSet(spriteSetIds[0]);
                spriteSetIds[0] = -1;
                renderer.recycleInstance(instanceIds[0]);
                instanceIds[0] = -1;
                renderer.recycleInstance(instanceIds[1]);
                instanceIds[1] = -1;
                renderer.removeSpriteSet(spriteSetIds[5]);
                spriteSetIds[5] = -1;
                renderer.recycleInstance(enemyInstance);
                enemyInstance = -1;
                renderer.removeSpriteSet(spriteSetIds[1]);
                spriteSetIds[1] = -1;
                renderer.recycleInstance(blockInstance);
                blockInstance = -1;
                renderer.recycleInstance(extraBlockInstance);
                extraBlockInstance = -1;
                renderer.removeSpriteSet(spriteSetIds[2]);
                spriteSetIds[2] = -1;
                renderer.removeSpriteSet(spriteSetIds[3]);
                spriteSetIds[3] = -1;
                renderer.recycleInstance(itemInstances[0]);
                itemInstances[0] = -1;
                renderer.recycleInstance(itemInstances[1]);
                itemInstances[1] = -1;
                renderer.recycleInstance(itemInstances[2]);
                itemInstances[2] = -1;
                renderer.recycleInstance(itemInstances[3]);
                itemInstances[3] = -1;
                renderer.removeSpriteSet(spriteSetIds[7]);
                spriteSetIds[7] = -1;
                renderer.recycleInstance(itemInstances[4]);
                itemInstances[4] = -1;
                renderer.recycleInstance(itemInstances[5]);
                itemInstances[5] = -1;
                renderer.removeSpriteSet(spriteSetIds[4]);
                spriteSetIds[4] = -1;
                renderer.recycleInstance(itemInstances[6]);
                itemInstances[6] = -1;
                renderer.removeSpriteSet(hudSpriteIds[0]);
                hudSpriteIds[0] = -1;
                renderer.recycleInstance(hudInstanceIds[0]);
                hudInstanceIds[0] = -1;
                renderer.removeSpriteSet(hudSpriteIds[1]);
                hudSpriteIds[1] = -1;
                renderer.recycleInstance(hudInstanceIds[1]);
                hudInstanceIds[1] = -1;
                renderer.removeSpriteSet(hudSpriteIds[2]);
                hudSpriteIds[2] = -1;
                renderer.recycleInstance(hudInstanceIds[2]);
                hudInstanceIds[2] = -1;
                renderer.removeSpriteSet(hudSpriteIds[3]);
                hudSpriteIds[3] = -1;
                renderer.recycleInstance(hudInstanceIds[3]);
                hudInstanceIds[3] = -1;
                renderer.removeSpriteSet(hudSpriteIds[5]);
                hudSpriteIds[5] = -1;
                renderer.recycleInstance(hudInstanceIds[4]);
                hudInstanceIds[4] = -1;
                renderer.recycleInstance(hudInstanceIds[5]);
                hudInstanceIds[5] = -1;
                renderer.removeSpriteSet(hudSpriteIds[6]);
                renderer.recycleInstance(hudInstanceIds[6]);
                hudInstanceIds[6] = -1;
                renderer.removeSpriteSet(hudSpriteIds[7]);
                hudSpriteIds[7] = -1;
                renderer.recycleInstance(hudInstanceIds[7]);
                hudInstanceIds[7] = -1;
                System.gc();

                // Quitting with command 8 during play leaves gameOver false, so it leads to 83 in
                // mode 0 or to the menu.
                if (gameOver) {
                    changeScreen(79);
                } else if (mode == 0) {
                    changeScreen(83);
                } else {
                    changeScreen(4);
                }

                break;
            default:
                break;
        }
    }

    private void leaveGameState() {

    }

    /**
     * Frame work runs only on screen 11: update state, then draw. It is synchronized with the key
     * handlers, so a key cannot change state in the middle of a frame.
     */
    public synchronized void update() {
        switch (screenId) {
            case 11:
                updateFrame();
                drawFrame();
                break;
            default:
                break;
        }
    }

    /**
     * During play, -12 or -7 pause and open screen 12, and pound toggles pause. In state 3 any key
     * ends the countdown. On screen 12 any key unpauses, and on splash screens 1 to 3 any key
     * opens the menu.
     */
    public synchronized void onKeyPressed(int key) {
        switch (screenId) {
            case 11:
                switch (gameState) {
                    case 2:
                        switch (key) {
                            case -12:
                                boardVisible = false;
                                paused = true;
                                changeScreen(12);
                                break;
                            case -7:
                                paused = true;
                                boardVisible = false;
                                changeScreen(12);
                                break;
                            case GameScreen.KEY_POUND:
                                paused = !paused;
                                break;
                        }
                        break;
                    case 3:
                        countdown = 0;
                        break;
                }
                break;
            case 12:
                paused = false;
                break;
            case 1:
            case 2:
            case 3:
                // No break follows, so control falls into default, which only breaks.
                changeScreen(4);
            default:
                break;
        }
    }

    public synchronized void onKeyReleased(int key) {
        switch (screenId) {
            default:
                break;
        }
    }

    /**
     * Sets the bit of players[0][17] at the keyMap row matching keyCode, so key 53, row 5, sets
     * 32. Bits already set whose row has another code are copied into [18]. Nothing happens while
     * paused.
     */
    public void markKey(int keyCode) {
        int[][] keyMap = this.keyMap;

        if (paused) {
            return;
        }

        // keyMap[z] is read only for set bits, and bits are only ever set at row positions, so z
        // never reaches past the table.
        for (int z = 0; z < 32; z++) {
            if (((players[0][17]) & (1 << z)) != 0) {
                if (keyMap[z][0] != keyCode) {
                    players[0][18] |= 1 << z;
                }
            }
        }

        for (int z = 0; z < keyMap.length; z++) {

            if (keyMap[z][0] == keyCode) {
                players[0][17] |= 1 << z;
                break;
            }
        }
    }

    private void readKey() {
        int key = canvas.getLastKey();
        markKey(key);
    }

    /**
     * For every set key bit, a zero in column 3 sends the column 1 action to setPlayerCommand, and
     * a positive value is counted down instead. For example, key 50, row 2, sends action 4.
     */
    public void applyKeys(int playerIndex) {
        int[][] keyMap = this.keyMap;

        if (players[playerIndex][17] == 0) {
            return;
        }

        for (int z = 0; z < 32; z++) {
            if (((players[playerIndex][17]) & (1 << z)) == 0) {
                continue;
            }

            if (keyMap[z][3] == 0) {
                setPlayerCommand(playerIndex, keyMap[z][1]);
            } else if (keyMap[z][3] > 0) {
                keyMap[z][3]--;
            }
        }
    }

    /**
     * Draws one frame of screen 11: the board in states 2 and 5 and the end message in state 3.
     * busy keeps overlapping calls out and is cleared on every return.
     */
    private void drawFrame() {
        if (!boardVisible || busy) {
            return;
        }

        busy = true;
        switch (screenId) {
            case 11:
                switch (gameState) {
                    case 5:
                    case 2:
                        renderer.fillScreen(0x9eff);
                        // The preview is reset first, and each object below paints its cell into
                        // it.
                        fillPixels();

                        int playerObject = players[0][0];

                        if (players[0][1] != 3) {
                            // Camera x follows the player's pixel x, and character 3 uses [15]
                            // directly. A player resting at column 5 gives 12 + 40 × 3 = 132, then
                            // 132 + 8 - 120 = 20.
                            cameraX = (baseX + (objects[playerObject][1] * 8 - objects[playerObject][3]) * 3);
                        } else {
                            cameraX = players[0][15];
                        }

                        // boardHeight is 320, so cameraY is 0.
                        cameraY = -(160 - (boardHeight >> 1));

                        cameraX += 8;
                        cameraX -= (240 >> 1);

                        // keep the camera inside the board
                        if (cameraX < 0) {
                            // With boardWidth 264, the camera stays between 0 and 24.
                            cameraX = 0;
                        } else if (cameraX + 240 > boardWidth) {
                            cameraX = boardWidth - 240;
                        }

                        renderer.setCamera(cameraX, cameraY, 0);
                        drawBackground(cameraX, cameraY);
                        renderer.renderInstance(itemInstances[4]);
                        renderer.renderInstance(itemInstances[5]);
                        renderer.renderInstance(itemInstances[6]);

                        if (players[0][1] == 3) {
                            drawPlayerCrane();
                        }

                        int u;

                        // Every slot is visited. Free slots (type 0) draw nothing. Players (1),
                        // dying objects (27 to 34), vanishing objects (19 to 26) and blocks are
                        // each drawn and also painted into the preview.
                        for (u = 0; u < objects.length; u++) {
                            int type = objects[u][0];

                            if (type == 0) {

                            } else if (type == 1) {
                                drawPlayer(u);
                                drawPreviewCell(u, objects[u][1], objects[u][2]);
                            } else if (type >= 27 && type < 35) {
                                drawDyingPlayer(u);
                                drawPreviewCell(u, objects[u][1], objects[u][2]);

                            } else if (type >= 19 && type < 27) {
                                drawVanishingBlock(u);
                                drawPreviewCell(u, objects[u][1], objects[u][2]);
                            } else {
                                drawBlock(u);
                                drawPreviewCell(u, objects[u][1], objects[u][2]);
                            }
                        }


                        if (players[0][1] != 3) {
                            drawEnemies();
                        }

                        drawHud();

                        if (paused || gameState == 5) {
                            drawPauseSprite();
                        }

                        // The small triangle at the bottom right is also drawn on the splash
                        // screens.
                        renderer.graphics.setColor(0);
                        renderer.graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                        busy = false;
                        return;
                    case 3:
                        String desc;

                        if (mode == 0) {
                            if (goalReached) {
                                desc = getString(126);
                            } else {
                                desc = getString(125);
                            }
                        } else {
                            desc = getString(67);
                        }

                        // End message: mode 0 picks the text for a met or failed goal, and other
                        // modes use one fixed text.
                        String[] lines = wrapText(desc, font, 240);
                        int totalTextHeight = lines.length * font.getHeight();

                        if (lines.length > 1) {
                            totalTextHeight += ((lines.length - 1) * (font
                                    .getHeight() / 2));
                        }

                        int y = 160 - (totalTextHeight / 2);

                        renderer.graphics.setFont(font);

                        // text with a one-pixel white shadow
                        for (int i = 0; i < lines.length; ++i) {
                            // Each line is drawn in white one pixel down and to the right, then in
                            // black on top.
                            String line = lines[i];
                            renderer.graphics.setColor(0x00ffffff);
                            renderer.graphics.drawString(line, 120 + 1, y + 1,
                                    Graphics.TOP | Graphics.HCENTER);

                            renderer.graphics.setColor(0);
                            renderer.graphics.drawString(line, 120, y,
                                    Graphics.TOP | Graphics.HCENTER);

                            y += font.getHeight();
                        }

                        busy = false;
                        return;
                    default:
                        busy = false;
                        return;
                }
            default:
                break;
        }

        busy = false;
    }

    /**
     * Draws the background instance. When it does not reach boardWidth, a second copy is drawn one
     * sprite width to the right and x is restored afterwards.
     */
    private void drawBackground(int cameraX, int cameraY) {
        SpriteInstance instance = renderer.instances[itemInstances[0]];
        SpriteSet spriteSet = renderer.spriteSets[instance.setIndex];
        renderer.renderInstance(itemInstances[0]);

        if ((instance.x + renderer.getSpriteWidth(spriteSet)) < boardWidth) {
            instance.x += renderer.getSpriteWidth(spriteSet);
            renderer.renderInstance(itemInstances[0]);
            instance.x -= renderer.getSpriteWidth(spriteSet);
        }
    }

    /**
     * Character 3 draws the player as a crane at x = [15]. Below it the held unit [4] is shown,
     * with the crane on its loaded frame.
     */
    private void drawPlayerCrane() {
        SpriteInstance crane = renderer.instances[enemyInstance];

        crane.y = 49;

        crane.x = players[0][15];

        SpriteInstance overlay = renderer.instances[blockInstance];
        overlay.y = 80;

        // Set base frame
        crane.tick = 1;

        int unit = players[0][4];

        if (unit != 0) {
            crane.tick = 0;
            overlay.x = (crane.x + 3 - 1);
            overlay.spriteIndex = (typeSprites[unit][0]);
            overlay.frame = (typeSprites[unit][1]);
            overlay.tick = (typeSprites[unit][2]);
            renderer.renderInstance(blockInstance);
        }

        renderer.renderInstance(enemyInstance);
    }

    /**
     * Every active crane reuses the same two instances, which are moved before each render. Tick 1
     * is the empty crane and tick 0 the loaded one.
     */
    private void drawEnemies() {
        SpriteInstance crane = renderer.instances[enemyInstance];

        crane.y = 49;

        SpriteInstance overlay = renderer.instances[blockInstance];
        overlay.y = 80;

        for (int i = 0; i < enemyCount; i++) {

            if (enemies[i][1] == 0) {
                continue;
            }

            crane.x = enemies[i][0];

            crane.tick = 1;

            int unit = enemies[i][2];

            if (unit != 0) {
                crane.tick = 0;
                overlay.x = (crane.x + 3 - 1);
                int[] item = typeSprites[unit];
                overlay.spriteIndex = (item[0]);
                overlay.frame = (item[1]);
                overlay.tick = (item[2]);
                renderer.renderInstance(blockInstance);
            }

            renderer.renderInstance(enemyInstance);
        }
    }

    /**
     * Draws the player sprite 24 pixels above the object's pixel position. Unless paused, its tick
     * advances, and on reaching tickLimit setAnimation restarts the animation for state [10] and
     * facing [15].
     */
    private void drawPlayer(int index) {
        int[] entity = objects[index];
        int pX = baseX + (entity[1] * 8 - entity[3]) * 3;
        int pY = baseY - ((entity[2] + 1) * 8 - entity[4]) * 3;

        int pid = findPlayer(index);

        SpriteInstance si = renderer.instances[instanceIds[pid]];
        si.x = (pX);
        si.y = (pY - 24);

        renderer.renderInstance(instanceIds[pid]);

        if (paused) {
            return;
        }

        si.tick = (si.tick + 1);

        if (si.tick >= si.tickLimit) {
            setAnimation(pid, players[pid][10], players[pid][15], false);
        }
    }

    /**
     * Placed the same way as drawPlayer, but the tick runs on with no limit check while
     * updateFrame counts the type up to 35.
     */
    private void drawDyingPlayer(int index) {
        int[] entity = objects[index];

        int pX = baseX + (entity[1] * 8 - entity[3]) * 3;
        int pY = baseY - ((entity[2] + 1) * 8 - entity[4]) * 3;

        int pid = findPlayer(index);

        int idx = instanceIds[pid];

        SpriteInstance instance = renderer.instances[idx];
        instance.x = (pX);
        instance.y = (pY - 24);

        renderer.renderInstance(idx);

        if (paused) {
            return;
        }

        instance.tick = (instance.tick + 1);
    }

  /**
   * Set when a block that was moving comes to rest. updateFrame then runs the group and line
   * checks and clears it.
   */
  boolean groupCheckPending = false;
  /**
   * Grid width in cells; initBoard sets it to 10.
   */
  int gridWidth = 0;
  /**
   * Preview image: 16 columns and 10 rows of 3 × 3 pixels.
   */
  int previewWidth = 48;
  int previewHeight = 30;
  int[] previewPixels = new int[previewWidth * previewHeight];

  /**
   * All blocks share one sprite instance, which is set to the type's sprite data before each
   * render.
   */
  private void drawBlock(int i) {
    int x = baseX + (3 * (objects[i][1] * 8 - objects[i][3])); 
    int y = baseY - (3 * ((objects[i][2] + 1) * 8 - objects[i][4]));

    int type = objects[i][0];
    int[] dat = typeSprites[type];

    SpriteInstance obj = renderer.instances[blockInstance];
    obj.x = x;
    obj.y = y;
    obj.spriteIndex = dat[0];
    obj.frame = dat[1];
    obj.tick = dat[2];
    obj.flags = 1;
    renderer.renderInstance(blockInstance);
  }

  /**
   * Vanishing animation. tick = type - 19, so frames 0 to 7 play as the type counts from 19 to 26.
   * The previous type [7] chooses the sprite: a player's colour comes from its character, types 3
   * to 18 map onto sprites 0 to 4, and anything else uses 3.
   */
  private void drawVanishingBlock(int idx) {
	    int x = this.baseX + 3 * (this.objects[idx][1] * 8 - this.objects[idx][3]);
	    int y = this.baseY - 3 * ((this.objects[idx][2] + 1) * 8 - this.objects[idx][4]);

	    int instanceId = this.objects[idx][8];
	    SpriteInstance obj = this.renderer.instances[instanceId];
	    obj.x = x;
	    obj.y = y;
	    int previousType = this.objects[idx][7];
	    int type = this.objects[idx][0];
	    obj.tick = type - 19;
	    switch (previousType) {
	    	// Colour follows the player's [1] value. For a value outside 0..2 the previous
	    	// spriteIndex is kept.
	    	case 1: {// cor conforme o jogador
	    		int pid = findPlayer(idx);
	    		 switch (this.players[pid][1]) {
			      case 0:
			        obj.spriteIndex = 1;
			        this.renderer.renderInstance(instanceId);
			        return;
			      case 1:
			        obj.spriteIndex = 3;
			        this.renderer.renderInstance(instanceId);
			        return;
			      case 2:
			        obj.spriteIndex = 2;
			        this.renderer.renderInstance(instanceId);
			        return;
			      }
	    		 this.renderer.renderInstance(instanceId);
				 return;
	    	}
	        case 3:
	        case 8:
	          obj.spriteIndex = 0;
	          break;
	        case 4:
	        case 9:
	          obj.spriteIndex = 1;
	          break;
	        case 5:
	        case 10:
	          obj.spriteIndex = 2;
	          break;
	        case 6:
	        case 11:
	          obj.spriteIndex = 3;
	          break;
	        case 7:
	        case 12:
	          obj.spriteIndex = 4;
	          break;
	        case 13:
	        case 14:
	        case 15:
	        case 16:
	        case 17:
	        case 18:
	          obj.spriteIndex = 0;
	          break;
	        default:
	          obj.spriteIndex = 3;
	          break;
	        }
	      this.renderer.renderInstance(instanceId);
	    }

  /**
   * Draws the HUD: the tiled top bar, the right panel with the preview, the held bonus, a
   * seven-digit score, life icons and, when needed, a timer.
   */
  private void drawHud() {
    int hudIdx = hudInstanceIds[1];
    SpriteInstance obj = renderer.instances[hudIdx];

    int hudWidth = renderer.getSpriteWidth(renderer.spriteSets[hudSpriteIds[1]]);
    obj.x = 0;
    obj.tick = 0;
    renderer.renderInstance(hudIdx);
    // The first tile sits at 0. Tile 1 then repeats every hudWidth pixels while a count that
    // starts at 204 (240 less a 36-pixel margin) stays at or above 0.
    int rem = 240 - obj.x - 36;
    while (rem >= 0) {
      obj.x += hudWidth;
      obj.tick = 1;
      renderer.renderInstance(hudIdx);
      rem -= hudWidth;
    }

    hudIdx = hudInstanceIds[2];
    obj = renderer.instances[hudIdx];
    int hudAux = renderer.getSpriteWidth(renderer.spriteSets[hudSpriteIds[2]]);
    obj.tick = 2;
    // The right panel is built leftwards from x = 240 - width. First comes one end piece, then two
    // middle pieces for a 10-wide grid (three otherwise), then the other end.
    obj.x = 240 - hudAux;
    renderer.renderInstance(hudIdx);
    rem -= hudAux;
    int maxSeg = 3;
    if(gridWidth == 10)
    	maxSeg = 2;
    for (int i = 0; i < maxSeg; i++) {
      obj.tick = 1;
      obj.x -= hudAux;
      renderer.renderInstance(hudIdx);
    }
    
    // Renderiza a grade de prévia
    if(gridWidth == 10)
    	obj.x = obj.x + 10;
    else
    	obj.x = obj.x + 3;
    	
    obj.tick = 0;
    obj.x -= hudAux;
    renderer.renderInstance(hudIdx);
    // previewPixels is drawn with alpha processing, so cells left at 0 by clearPixels show as
    // transparent. For gridWidth 10 the x shift is ((16-10)>>1)*3 + 1 = 10, so the preview lands
    // at obj.x - 4.
    if(gridWidth == 10)
        renderer.graphics.drawRGB(
          this.previewPixels, 0, this.previewWidth, obj.x - (((16 - gridWidth) >> 1) * 3 + 1) + 6, obj.y + 15, this.previewWidth,
          this.previewHeight, true);
    else
    	renderer.graphics.drawRGB(
    	          this.previewPixels, 0, this.previewWidth, obj.x + 6, obj.y + 15, this.previewWidth,
    	          this.previewHeight, true);
    // Desenha a próxima unidade
    int pu = players[0][4];
    // The held bonus icon is hidden on frames where its timer [5] % 5 is 1, so a running bonus
    // blinks once every five frames.
    if (pu != 0) {
      boolean showIcon = true;
      if (players[0][5] > 0)
        if (players[0][5] % 5 == 1)
          showIcon = false;
      if (showIcon) {
        hudIdx = hudInstanceIds[5];
        obj = renderer.instances[hudIdx];
        obj.spriteIndex = typeSprites[pu][0];
        obj.frame = typeSprites[pu][1];
        obj.tick = typeSprites[pu][2];
        renderer.renderInstance(hudIdx);
      }
    }

    // Desenha a pontuação atual
    if (mode != 2) {
      hudIdx = hudInstanceIds[7];
      obj = renderer.instances[hudIdx];
      hudWidth =
          renderer.getSpriteWidth(renderer.spriteSets[obj.setIndex]);
      // Seven digits with leading zeros, one frame per digit, so 1234 shows 0, 0, 0, 1, 2, 3, 4.
      // Each higher digit is taken % 10, so scores of ten million or more lose their top digits.
      hudAux = players[0][3];
      rem = 0;
      if (hudAux >= (1000 * 1000))
        rem = (hudAux / (1000 * 1000)) % 10;
      obj.x = 50;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= (100 * 1000))
        rem = (hudAux / (100 * 1000)) % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= (10 * 1000))
        rem = (hudAux / (10 * 1000)) % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 1000)
        rem = (hudAux / 1000) % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 100)
        rem = (hudAux / 100) % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 10)
        rem = (hudAux / 10) % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      rem = hudAux % 10;
      obj.x += hudWidth;
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
    }

    // Desenha o número de vidas
    hudIdx = hudInstanceIds[3];
    obj = renderer.instances[hudIdx];
    // One icon per life, 20 pixels apart from x = 50.
    for (int i = 0; i < players[0][2]; i++) {
      obj.x = 50 + (20 * i);
      obj.y = 32;
      renderer.renderInstance(hudIdx);
    }

    // Desenha o Temporizador
    boolean showTimer = false;
    // The timer shows only when goalKind is 6 or in mode 2.
    if (goalKind == 6)
      showTimer = true;
    else if (mode == 2)
      showTimer = true;
    if (showTimer) {
      hudIdx = hudInstanceIds[0];
      obj = renderer.instances[hudIdx];
      obj.x = 44;
      obj.y = 38;
      hudWidth = renderer.getSpriteWidth(renderer.spriteSets[hudSpriteIds[0]])
          + 1;
      // Time left is goalValue - playTime, in seconds. For 90000 and 30000 that is 60 s, so the
      // seconds digits are 0 and 0, and (60 - 0) % 59 = 1 makes the minutes show 01.
      long tempo = (goalValue - playTime) / 1000;
      rem = (int) (tempo % 60);
      int secondTens = rem / 10;
      int secondOnes = (int) (tempo % 10);
      tempo = ((tempo - rem) % 59);
      rem = (int) (tempo / 10);
      int minuteOnes = ((int) tempo % 10);
      obj.tick = rem;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      obj.tick = minuteOnes;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      // Frame 10 is the separator, followed by a narrower 5-pixel step.
      obj.tick = 10;
      renderer.renderInstance(hudIdx);
      obj.x += 5;
      obj.tick = secondTens;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      obj.tick = secondOnes;
      renderer.renderInstance(hudIdx);
    }
  }
  /**
   * Paints screens 1 to 3 and the loading screen 13, then blacks out the canvas area beyond 240 ×
   * 320. painting guards against re-entry.
   */
  public synchronized void draw(Graphics g) {
    if (painting)
      return;
    painting = true;
    Image image;
    switch (screenId) {
      case 1:
        try {
          // A splash image that fails to load leaves the screen as far as it was painted.
          image = Image.createImage("/l.png");
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0x000000);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 2:
        try {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, 240, 320);
          // Screen 2 takes block 10 of /i.p. A null image makes drawImage throw, and the catch
          // skips the rest.
          image = loadImage("/", "i" + ".p", 10);
          g.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0x000000);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 3:
        try {
          g.setColor(0x000000);
          g.fillRect(0, 0, 240, 320);
          image = Image.createImage("/s.jpg");
          g.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0xFFFFFF);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 13:
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        // Loading text 148, centred on (120, 160).
        String text = getString(148);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, 120 - (Font.getDefaultFont().stringWidth(text)/2),
        		160  -(Font.getDefaultFont().getHeight() /2), 0);
        break;
      default:
        break;
    }

    // Fills the strip right of x = 240 and the strip below y = 320 when the canvas is larger.
    int cw = canvas.getWidth();
    int ch = canvas.getHeight();
    g.setColor(0x000000);
    g.fillRect(240, 0, cw - 240, 320);
    g.fillRect(0, 320, cw, ch - 320);
    painting = false;
  }

  /**
   * One game step: the end countdown, input, player and object updates in state 2, group and line
   * checks, then the cranes.
   */
  private void updateFrame() {

    // This countdown runs even while paused is set, since it comes before the stop check.
    if (gameState == 3) {
      countdown--;
      if (countdown <= 0) {
        setGameState(10);
      }
    }
    if (paused || gameState == 5) {
      // Moving startTime forward every stopped frame keeps paused time out of playTime after play
      // resumes.
      startTime = System.currentTimeMillis();
      return;
    }
    // Key bits are cleared right after applyKeys, so bits set before this frame are not applied
    // again.
    readKey();
    applyKeys(0);
    players[0][17] = 0;
    int[][] objects = this.objects;
    switch (gameState) {
      case 2:
        int wasMoving;
        // checkGoal runs before the clock advances, so it compares with the previous frame's
        // playTime.
        checkGoal();
        // checkGoal may set paused, and then this frame's time is not added.
        if (!paused)
          playTime += System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        // Each raised bonus flag is handled before the player moves.
        useBonuses();
        // Movimentos do jogador/da unidade
        updatePlayer(0);
        for (int j = 0; j < objects.length; j++) {
          int type = objects[j][0];
          // Free slots, players and type 2 are skipped here; players move in updatePlayer.
          if (type == 0 || type == 2 || type == 1) {
            // Tipos 0, 1 e 2 não são processados aqui
          } else if (type >= 3 && type <= 18) {
            // wasMoving records whether the entity was still moving before settling. Only an entity
            // that just came to rest sets groupCheckPending.
            wasMoving = 0;
            if (objects[j][3] != 0 || objects[j][4] != 0)
              wasMoving = 1;
            if (settleMotion(j)) {
              if (fallOrLand(j)) {
                // Só marca colisão se o objeto ainda estava em movimento
                if (wasMoving == 1)
                  groupCheckPending = true;
              }
            }
            resolveCollisions(j);
          } else if (type >= 27 && type < 35) {
            // Dying players count up from 27. At 35 they turn into a vanishing object of type 19
            // with a new sprite.
            objects[j][0]++;
            if (objects[j][0] == 35) {
              objects[j][8] = createVanishSprite(j);
              objects[j][0] = 19;
              objects[j][9] = 1;
            }
          } else if (type >= 19 && type < 27) {
            // Vanishing objects count up from 19. At 27 they are removed, and if they were a
            // player ([7] == 1) a life is taken.
            objects[j][0]++;
            if (objects[j][0] == 27) {
              if (objects[j][7] == 1) {
                // Objeto ligado a um jogador: tira uma vida
                int pid = findPlayer(j);
                if (pid != -1) {
                  this.players[pid][2]--;
                  if (this.players[pid][2] > 0) {
                    // With lives left, the player is placed again in its column. Otherwise the
                    // object is removed and the game ends with state 3.
                    respawnPlayer(j, pid);
                  } else {
                    if (pid == 0) {
                      grid[objects[j][1]][objects[j][2]] = -1;
                      removeObject(j, false);
                    } else {
                      grid[objects[j][1]][objects[j][2]] = -1;
                      removeObject(j, true);
                    }
                    setGameState(3);
                  }
                }
              } else {
                grid[objects[j][1]][objects[j][2]] = -1;
                renderer.recycleInstance(objects[j][8]);
                removeObject(j, false);
              }
            }
          }
        }
        break;
      default:
        break;
    }
    // Verifica os grupos de blocos consecutivos
    if (groupCheckPending) {
      // Marks are cleared, then groups of types 4 to 7 are marked, then a full bottom row, and the
      // marked cells start vanishing.
      clearMarks();
      clearGroups(4);
      clearGroups(5);
      clearGroups(6);
      clearGroups(7);
      checkWinLine();
      removeMarked();
    }
    // Cranes are updated on every unpaused frame, also outside state 2.
    updateEnemies();
    groupCheckPending = false;
  }
  /**
   * Chooses the frame row and tick range for an animation and writes them into the player's sprite
   * instance; force sets [19]. Facing 1 uses the second half of a range. For example, anim 1 with
   * facing 1 runs ticks 6 to 12 of frame 3.
   */
  private void setAnimation(int pid, int anim, int facing, boolean force) {
    int[][] playerData = players;
    SpriteInstance obj = renderer.instances[instanceIds[pid]];
    if (force)
      playerData[pid][19] = 1;
    switch (anim) {
      case 0: // idle
        // Holding unit 13 or 14 gives a single still frame: tickLimit = tick + 1. Frame 0
        // is used if [15] is 3, otherwise frame 3.
        if (playerData[pid][4] == 13 || playerData[pid][4] == 14) {
          obj.frame = 1;
          if (playerData[pid][15] == 3)
            obj.tick = 0;
          else
            obj.tick = 3;
          obj.tickLimit = obj.tick + 1;
        } else {
          // Idle starts at a random tick from 0 to 6 in a 21-tick loop.
          int randomValue = random.nextInt();
          if (randomValue < 0)
            randomValue *= -1;
          obj.frame = 0;
          obj.tick = 0 + (randomValue % 7);
          obj.tickLimit = 0 + 3 * 7;
        }
        break;
      case 1:
        obj.frame = 3;
        obj.tick = 0;
        obj.tickLimit = 2 * 3;
        // facing == 1 selects the second half of the sequence, frames 6 up to 12.
        if (facing == 1) {
          obj.tick = 2 * 3;
          obj.tickLimit = 4 * 3;
        }
        break;
      case 2:
      case 3:
        obj.frame = 1;
        obj.tick = 0;
        obj.tickLimit = 3;
        // Animations 2 and 3, and 8 and 9, choose their half from the current state [10] rather
        // than from facing.
        if (playerData[pid][10] == 3) {
          obj.tick = 3;
          obj.tickLimit = 6;
        }
        break;
      case 5:
      case 6:
        obj.frame = 3;
        obj.tick = 0;
        obj.tickLimit = 2 * 3;
        if (playerData[pid][10] == 6) {
          obj.tick = 2 * 3;
          obj.tickLimit = 4 * 3;
        }
        break;
      case 4:
        obj.frame = 3;
        obj.tick = 0;
        obj.tickLimit = 2 * 3;
        if (facing == 1) {
          obj.tick = 2 * 3;
          obj.tickLimit = 4 * 3;
        }
        break;
      case 7:
        obj.frame = 3;
        obj.tick = 0;
        obj.tickLimit = 3 * 2;
        if (facing == 1) {
          obj.tick = 2 * 3;
          obj.tickLimit = 4 * 3;
        }
        break;
      case 8:
      case 9:
        obj.frame = 2;
        obj.tick = 0;
        obj.tickLimit = 3;
        if (playerData[pid][10] == 9) {
          obj.tick = 3;
          obj.tickLimit = 6;
        }
        break;
      // Animation 12 keeps the instance as setDying left it.
      case 12:
        break;
      
    }
  }

  /**
   * Sets every preview pixel to 0, which drawRGB with alpha processing shows as transparent.
   */
  private void clearPixels() {
    int[] pixelData = previewPixels;
    int i, count = pixelData.length;
    for (i = 0; i < count; i++)
      pixelData[i] = 0;
  }

  /**
   * Sets every preview pixel to 0xFFFFFF. Having a zero alpha byte, these also draw as
   * transparent.
   */
  private void fillPixels() {
    int[] pixelData = previewPixels;
    int i = pixelData.length - 1;
    while (i >= 0) {
      pixelData[i--] = 0xFFFFFF;
    }
  }

  /**
   * Paints one 3 × 3 square for the object into the preview, with row 0 at the bottom. Players get
   * a second square in the row above and both squares take the character's colour; all other types
   * are black. On a 10-wide grid, cell (0, 0) lands at x 9 to 11 and rows 27 to 29.
   */
  private void drawPreviewCell(int id, int x, int y) {
    int[] p = previewPixels;
    int h = previewHeight;
    int w = previewWidth;
    int type = objects[id][0];
    // Centres a narrow grid in the 16-column buffer. With gridWidth 10, xo = 3. Each cell is 3x3
    // pixels, so 16 columns fill previewWidth 48.
    int xo = (16 - gridWidth) / 2;
    // y is shifted by one so that the bottom row maps to buffer rows 27 to 29.
    y++;
    int c = 0;
    int mx = 0;
    int my = 0;
    // Motion offsets shift the square against the movement, so it slides into place along with the
    // sprite.
    if (objects[id][3] != 0)
      mx = (objects[id][3] / previewDivisor) * -1;
    if (objects[id][4] != 0)
      my = (objects[id][4] / previewDivisor) * -1;
    
    switch (type) {
      case 1: {
        int pid = findPlayer(id);
        switch (players[pid][1]) {
        case 0:
          c = 0xFFFF0000;
          break;
        case 1:
          c = 0xFF0000FF;
          break;
        case 2:
          c = 0xFF00FF00;
          break;
        }
        // Bloco superior, desenhado apenas para o jogador
        int px = ((x + xo) * 3) + mx;
        int py = (y + 1) * 3 + my;
        p[(h - py) * w + px] = c;
        p[(h - (py - 1)) * w + px] = c;
        p[(h - py) * w + (px + 1)] = c;
        p[(h - (py - 1)) * w + (px + 1)] = c;
        p[(h - (py - 2)) * w + px] = c;
        p[(h - (py - 2)) * w + (px + 1)] = c;
        p[(h - py) * w + (px + 2)] = c;
        p[(h - (py - 1)) * w + (px + 2)] = c;
        p[(h - (py - 2)) * w + (px + 2)] = c;
      break;
      }

      default:
        c = 0xFF000000;
        break;
      }
    int px = ((x + xo) * 3) + mx;
    y = y * 3 + my;
    p[(h - y) * w + px] = c;
    p[(h - (y - 1)) * w + px] = c;
    p[(h - y) * w + (px + 1)] = c;
    p[(h - (y - 1)) * w + (px + 1)] = c;
    p[(h - (y - 2)) * w + px] = c;
    p[(h - (y - 2)) * w + (px + 1)] = c;
    p[(h - y) * w + (px + 2)] = c;
    p[(h - (y - 1)) * w + (px + 2)] = c;
    p[(h - (y - 2)) * w + (px + 2)] = c;
  }

  private void drawPauseSprite() {
    int hudIdx = hudInstanceIds[4];
    SpriteInstance obj = renderer.instances[hudIdx];
    renderer.renderInstance(hudInstanceIds[4]);

    // Renders the current frame before advancing it, wrapping to 0 at tickLimit.
    obj.tick++;
    if (obj.tick >= obj.tickLimit)
      obj.tick = 0;
  }

  /**
   * Switches the player's sprite to frame row 4, from tick 0, for the dying phase.
   */
  private void setDying(int idx) {
    int pid = findPlayer(idx);
    int instanceId = this.instanceIds[pid];
    SpriteInstance obj = this.renderer.instances[instanceId];
    obj.frame = 4;
    obj.tick = 0;
  }

  /**
   * Character 3 skips movement and only handles actions. For others, settleMotion eases the
   * motion; once at rest, the queue or the idle animation is reset, the state becomes 0 and
   * actions are handled. While still moving, a pending action is dropped. State 12 does nothing.
   */
  private void updatePlayer(int pid) {
    boolean wasIdle = false;
    if (players[pid][10] == 0)
      wasIdle = true;
    if (players[pid][10] == 12)
      return;
    if (players[pid][1] != 3) {
      if (settleMotion(players[pid][0])) {
        if (wasIdle) {
          players[pid][11] = 0;
          players[pid][12] = 0;
          players[pid][13] = 0;
          players[pid][14] = 0;
        } else
          setAnimation(pid, 0, players[pid][15], true);
        players[pid][9] = players[pid][10];
        players[pid][10] = 0;
        if (pid == 0)
          sendEventCode(0);
        updatePlayerActions(pid);
      } else
        players[pid][7] = 0;
    } else
      updatePlayerActions(pid);
  }

  /**
   * Counts down a running bonus timer and clears the bonus [4] when it reaches 0. In the idle
   * state, a queued step [11] runs through finishAction after any pending action other than 5 or
   * 6. With no queue, the pending action runs, and an idle player above row 0 with nothing below
   * starts falling in state 1.
   */
  private void updatePlayerActions(int pid) {
    int[][] playerData = players;

    if (playerData[pid][5] != 0) {
      playerData[pid][5]--;
      if (playerData[pid][5] <= 0) {
        playerData[pid][5] = 0;
        playerData[pid][4] = 0;
      }
    }
    if (playerData[pid][10] == 0) {
      if (playerData[pid][11] != 0) {
        if (playerData[pid][7] != 0 && (playerData[pid][7] != 5 && playerData[pid][7] != 6))
          performAction(pid);
        if (playerData[pid][10] == 0)
          finishAction(pid);
      } else {
        if (playerData[pid][7] != 0)
          performAction(pid);
        if (playerData[pid][10] == 0) {
          if (playerData[pid][0] != -1 && objects[playerData[pid][0]][2] > 0) {
            if (!fallOrLand(playerData[pid][0])) {
              players[pid][9] = players[pid][10];
              players[pid][10] = 1;
              if (pid == 0)
                sendEventCode(1);
              setAnimation(pid, 1, players[pid][15], true);
            }
          }
        }
      }
    }
  }

  /**
   * Runs the pending action [7] and always clears it. Actions 2 and 3 go left and right; 4 goes
   * up, and 5 and 6 climb, but only from row 5 or below. A player that has just walked (previous
   * state 2 or 3) first checks that it is standing, and falls if not.
   */
  private void performAction(int pid) {
    int[][] playerData = players;

    if (playerData[pid][10] == 12) {
      playerData[pid][7] = 0;
      return;
    }
    switch (playerData[pid][7]) {
      case 2:
      case 3:
        if (playerData[pid][10] == 0) {
          if (playerData[pid][9] == 3 || playerData[pid][9] == 2) {
            if (!fallOrLand(playerData[pid][0])) {
              players[pid][9] = players[pid][10];
              players[pid][10] = 1;
              if (pid == 0)
                sendEventCode(1);
              setAnimation(pid, 1, players[pid][15], true);
            }
          }
          if (playerData[pid][10] == 0) {
            // Ação 2 usa o estado 3, ação 3 usa o estado 1
            updatePlayerState(pid, playerData[pid][7] == 2 ? 3 : 1);
          }
        }
        playerData[pid][7] = 0;
        break;
      case 4:
      case 5:
      case 6:
        if (playerData[pid][10] == 0) {
          // Ação 4 usa o estado 0, ações 5 e 6 usam os estados 4 e 5
          if (objects[players[pid][0]][2] <= 5)
            updatePlayerState(pid, playerData[pid][7] == 4 ? 0 : playerData[pid][7] - 1);
        }
        playerData[pid][7] = 0;
        break;
      default:
        playerData[pid][7] = 0;
        break;
    }
  }
  /**
   * Runs the first queued step [11]: 2 left, 3 right, or 4 up when at row 5 or below with no type
   * 2 object two cells above. It then shifts [12] to [14] down one place and clears [14].
   */
  private void finishAction(int pid) {
    int[][] playerData = players;
    players[pid][9] = players[pid][10];
    switch (players[pid][11]) {
      case 2:
        tryMoveSideways(pid, 3);
        break;
      case 3:
        tryMoveSideways(pid, 1);
        break;
      case 4:
        if (objects[players[pid][0]][2] > 5) {
          break;
        }
        // The row is at most 5 here, so row + 2 stays inside the 10-row grid.
        int aboveId = grid[objects[playerData[pid][0]][1]][objects[playerData[pid][0]][2] + 2];
        if (aboveId == -1 || objects[aboveId][0] != 2) {
          moveObject(playerData[pid][0], 0);
          players[pid][9] = players[pid][10];
          players[pid][10] = 4;
          if (pid == 0)
            sendEventCode(4);
          setAnimation(pid, 4, players[pid][15], true);
        }
        break;
    }
    playerData[pid][11] = playerData[pid][12];
    playerData[pid][12] = playerData[pid][13];
    playerData[pid][13] = playerData[pid][14];
    playerData[pid][14] = 0;
  }
  /**
   * Handles each player's raised bonus flag once per frame.
   */
  private void useBonuses() {
    if (players[0][6] != 0)
      useBonus(0);
    if (players[1][6] != 0)
      useBonus(1);

  }
  /**
   * Moves the offsets of an object below type 19 two units toward 0 per call. A moveObject step
   * adds 8, so it takes 4 frames, and a crane drop's -14 takes 7. Returns true when both offsets
   * are 0.
   */
  private boolean settleMotion(int i) {
    int[][] objects = this.objects;
    if (objects[i][0] < 19) {
      if (objects[i][3] != 0) {
        if (objects[i][3] > 0)
          objects[i][3] -= 2;
        else
          objects[i][3] += 2;
      }
      if (objects[i][4] != 0) {
        if (objects[i][4] > 0)
          objects[i][4] -= 2;
        else
          objects[i][4] += 2;
      }
    }
    return (objects[i][3] == 0 && objects[i][4] == 0);
  }

	/**
	 * Grid height in cells; initBoard sets it to 10.
	 */
	int gridHeight=0;

	/**
	 * Moves the player one cell left (dir 3) or right (dir 1) if the cell is free, collects an
	 * item in the way, or pushes blocks of types 4 to 17. One block can be pushed into a free
	 * cell. Character 1, or a running bonus 17, can push two blocks in a row or two stacked.
	 * Facing [15] is set even when the move fails.
	 */
	private void tryMoveSideways(int player,int dir) {
		int[][] objects=this.objects;
		int playerObject;
		
		playerObject=players[player][0];
		players[player][15]=dir;

		if(dir==1)
		{
			if(objects[playerObject][1]==(gridWidth-1))
				return;
		}
		else if(objects[playerObject][1]==0)
			return;
		
		// Gets the neighbours in dir at rows y - 1 to y + 2. After filtering, only objects
		// overlapping the player's two-cell height remain.
		int[] surroundings = getNeighbors(objects[playerObject][1],objects[playerObject][2],dir,2,true);
		
		filterByDirection(surroundings,2);
		removeOwnIndex(surroundings);
		
		switch(countOccupied(surroundings))
		{
			case 0:
					moveObject(playerObject, dir);
					
					players[player][11]=0;
					players[player][12]=0;
					players[player][13]=0;
					players[player][14]=0;
					
					if(dir==1)
					{
						players[player][9]=players[player][10];
						players[player][10]=3;
						if(player==0)
							sendEventCode(3);
						setAnimation(player,3,dir,true);
						break;
					}
					players[player][9]=players[player][10];
					players[player][10]=2;
					if(player==0)
						sendEventCode(2);
					setAnimation(player,2,dir,true);
				break;
				
			// One object in the way: an item of type 8 to 18 is collected and the player steps in.
			// Otherwise a block is pushed if the cell beyond it is free.
			case 1:
			{
				int first=pickNthValid(surroundings,1);
				int type=objects[first][0];
				
				if((type>=18 && type<=18 || type>=8 && type<=18) && collectItem(player,first))
				{
					moveObject(playerObject, dir);
					
					players[player][11]=0;
					players[player][12]=0;
					players[player][13]=0;
					players[player][14]=0;
					
					if(dir==1)
					{
						players[player][9]=players[player][10];
						players[player][10]=3;
						if(player==0)
							sendEventCode(3);
						setAnimation(player,3,dir,true);
						break;
					}
					players[player][9]=players[player][10];
					players[player][10]=2;
					if(player==0)
						sendEventCode(2);
					setAnimation(player,2,dir,true);
					break;
				}
				
				//Make sure it's not on the edges
				if(type>=4 && type<=17 && (dir!=3 || objects[first][1]>0) && (dir!=1 || objects[first][1]<(gridWidth-1))
						&& objects[first][4]>=0)
				{
					// The cell beyond the block must be clear at the block's rows y - 1 to y + 1.
					int[] beyondFirst = getNeighbors(objects[first][1],objects[first][2],dir,1,true);
					filterByDirection(beyondFirst,1);
					int beyondFirstCount=countOccupied(beyondFirst);
					if(beyondFirstCount==0)
					{
						// The pushed block moves before the player. moveObject copies an entry
						// into the destination cell and clears the source, so moving the player
						// first would overwrite the block's grid entry.
						moveObject(first, dir);
						moveObject(playerObject, dir);
						
						players[player][11]=0;
						players[player][12]=0;
						players[player][13]=0;
						players[player][14]=0;
						
						if(dir==1)
						{
							players[player][9]=players[player][10];
							players[player][10]=9;
							if(player==0)
								sendEventCode(9);
							setAnimation(player,9,dir,true);
							break;
						}
						players[player][9]=players[player][10];
						players[player][10]=8;
						if(player==0)
							sendEventCode(8);
						setAnimation(player,8,dir,true);
						break;
					}
					// A second block behind the first can be pushed along only by character 1, or
					// while bonus 17 runs.
					if(beyondFirstCount==1 && (players[player][1]==1 || players[player][4]==17 && players[player][5]>0))
					{
						int second = pickNthValid(beyondFirst,1);
						if(objects[second][0]==1 || dir==3 && objects[second][1]<=0 || dir==1 && objects[second][1]>=(gridWidth-1)
								|| objects[second][0]<4 || objects[second][0]>17)
						{
							break;
						}
						int[] beyondSecond = getNeighbors(objects[second][1],objects[second][2],dir,1,true);
						filterByDirection(beyondSecond,1);
						if(countOccupied(beyondSecond)==0)
						{
							// The farthest block moves first, for the same reason as in the single
							// push.
							moveObject(second, dir);
							moveObject(first, dir);
							moveObject(playerObject, dir);
							
							players[player][11]=0;
							players[player][12]=0;
							players[player][13]=0;
							players[player][14]=0;
							
							if(dir==1)
							{
								players[player][9]=players[player][10];
								players[player][10]=9;
								if(player==0)
									sendEventCode(9);
								setAnimation(player,9,dir,true);
								break;
							}
							players[player][9]=players[player][10];
							players[player][10]=8;
							if(player==0)
								sendEventCode(8);
							setAnimation(player,8,dir,true);
						}
					}
				}
				break;
			}
				
			// Two objects beside the player: both must be blocks 4 to 17, they can be pushed only
			// by character 1 or while bonus 17 runs, and the cells beyond both must be free.
			case 2:
			{
					int first=pickNthValid(surroundings,1);
					if(dir==3 && objects[first][1]<=0 || dir==1 && objects[first][1]>=(gridWidth-1)
							|| players[player][1]!=1 && (players[player][4]!=17 || players[player][5]<=0))
					{
						break;
					}
					int second=pickNthValid(surroundings,2);
					if(objects[first][0]>=4 && objects[first][0]<=17 && objects[second][0]>=4 && objects[second][0]<=17)
					{
						int[] beyondFirst = getNeighbors(objects[first][1],objects[first][2],dir,1,true);
						filterByDirection(beyondFirst,1);
						int[] beyondSecond = getNeighbors(objects[second][1],objects[second][2],dir,1,true);
						filterByDirection(beyondSecond,1);
						
						boolean firstFree=countOccupied(beyondFirst)==0;
						boolean secondFree=countOccupied(beyondSecond)==0;
						
						if(firstFree && secondFree)
						{
							// The two blocks are in different rows, so their order does not
							// matter; the player moves last.
							moveObject(first, dir);
							moveObject(second, dir);
							moveObject(playerObject, dir);
							
							players[player][11]=0;
							players[player][12]=0;
							players[player][13]=0;
							players[player][14]=0;
							
							if(dir==1)
							{
								players[player][9]=players[player][10];
								players[player][10]=9;
								if(player==0)
									sendEventCode(9);
								setAnimation(player,9,dir,true);
								break;
							}
							players[player][9]=players[player][10];
							players[player][10]=8;
							if(player==0)
								sendEventCode(8);
							setAnimation(player,8,dir,true);
						}
					}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Scans indexes [1]-1..[1]+1 and [2]-2..[2]-1, clamped to the grid. An entity at (3,5) scans
	 * columns 2..4 and rows 3..4. Nothing is scanned when [2] is 0. interact is called for each
	 * entity in range, and the returned flag is the one from the last entity checked.
	 */
	private boolean resolveCollisions(int index) {
		int[][] objects=this.objects;
		boolean collided=false;
		int[] entity=objects[index];
		
		// Entities on row 0 are not checked.
		if(entity[2]!=0)
		{
			int minX=entity[1]-1;
			int maxX=minX+2;
			
			if(minX<0)
				minX=0;
			if(maxX>=gridWidth)
				maxX=gridWidth-1;
			
			int maxY=entity[2]-1;
			int minY=maxY-1;
		
			if(minY<0)
				minY=0;
			if(maxY>=gridHeight)
				maxY=gridHeight-1;
			
			int[][] grid=this.grid;
			for(int x=minX;x<=maxX;x++)
				for(int y=minY;y<=maxY;y++)
				{
					int other = grid[x][y];
					
					if(other != -1 && other != index)
					{
						int[] otherEntity = objects[other];
						
						// An entity at a higher [1] with [3]<=0, or at a lower [1] with [3]>=0,
						// ends the scan of the rest of this column only. The outer loop then goes on
						// to the next column.
						if(entity[1]<x && otherEntity[3]<=0 || entity[1]>x && otherEntity[3]>=0)
							break;
						
						int y1=entity[2]*8;
						int y2=otherEntity[2]*8;
						// Both sides subtract 8, so this equals |8*(row difference) - ([4]
						// difference)|. For example, rows 5 and 4 with offsets 0 and 0 give 8.
						// That is a hit for ordinary entities, and type 1 reaches out to 16.
						int distance=y1-(8+entity[4])-(y2-(8+otherEntity[4]));
						if(distance<0)
							distance*=-1;
						
						if(otherEntity[0]==1)
							collided= distance<=16;
						else
							collided= distance<=8;
						if(collided)
							interact(index,other);
					}
				}
		}
		
		return collided;
	}
			
	/**
	 * Returns false for -1. It also returns false when getObjectsBelow finds nothing, and in that
	 * case the entity steps by dir 2, lowering [2]. [2]==0 returns true without moving. For type
	 * 1, every found entity goes to interact, and the result is that of the last call.
	 */
	private boolean fallOrLand(int index) {
		int[][] objects=this.objects;
		boolean result=false;
		int x=0;
		if(index!=-1)
		{
			if(objects[index][2]!=0)
			{
					int surroundings[]=getObjectsBelow(objects[index][1],objects[index][2]);
					// Only player 0's own id is removed, as removeOwnIndex describes.
					if(objects[index][0]==1)
						removeOwnIndex(surroundings);
					
					int amt=countOccupied(surroundings);
					if(amt==0)
					{
						moveObject(index, 2);
						result=false;
					}
					else
					{
						result=true;
						if(objects[index][0]==1)
						{
							for(;x<amt;x++)
							{
								result=interact(index,pickNthValid(surroundings,x+1));
							}
						}
					}
			}
			else
				result=true;
		}
		
		return result;
	}
	
	/**
	 * Moves an object one cell: 0 up, 1 right, 2 down, 3 left, 4 up-left, 5 up-right. The grid
	 * entry moves with it, and the offset gains ±8 so the sprite starts at the old spot;
	 * settleMotion then slides it in. The destination must lie inside the grid, and whatever entry
	 * it held is overwritten.
	 */
	private void moveObject(int index,int dir){
		int[][] objects=this.objects;
		int[][] grid=this.grid;
		
		// Marks the object for redraw.
		objects[index][9]=1;
		
		// each case moves the grid cell and the pixel offsets together
		switch(dir)
		{
		case 0:
			grid[objects[index][1]][objects[index][2]+1]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][2]++;
			objects[index][4]=8+objects[index][4];
			break;
		case 1:
			grid[objects[index][1]+1][objects[index][2]]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][1]++;
			objects[index][3]=8+objects[index][3];
			break;
		case 2:
			grid[objects[index][1]][objects[index][2]-1]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][2]--;
			objects[index][4]=-8+objects[index][4];
			break;
		case 3:
			grid[objects[index][1]-1][objects[index][2]]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][1]--;
			objects[index][3]=-8+objects[index][3];
			break;
		case 4:
			grid[objects[index][1]-1][objects[index][2]+1]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][1]--;
			objects[index][2]++;
			objects[index][3]=-8+objects[index][3];
			objects[index][4]=8+objects[index][4];
			break;
		case 5:
			grid[objects[index][1]+1][objects[index][2]+1]=grid[objects[index][1]][objects[index][2]];
			grid[objects[index][1]][objects[index][2]]=-1;
			objects[index][1]++;
			objects[index][2]++;
			objects[index][3]=8+objects[index][3];
			objects[index][4]=8+objects[index][4];
			break;
		default:
			break;
		}
	}
		
	/**
	 * Ignored while [10] or [11] is 1. In players[player], slot 0 is the entity index, 9 the
	 * previous and 10 the current state, and 15 the last sideways direction. Slots 11-14 are
	 * cleared on every successful move.
	 */
	private void updatePlayerState(int player,int input)
	{
		int[][] objects=this.objects;
		int[][] players=this.players;
		if(players[player][10]!=1 && players[player][11]!=1)
		{
			int playerObject=players[player][0];
			
			switch(input)
			{
			case 0:
				// Up works only when standing, and from row 5 or above nothing happens. A block of
				// type 4 to 18 directly above starts vanishing instead of the player moving, and a
				// type 2 object two rows above blocks the move.
				if(fallOrLand(playerObject))
				{
					if(objects[playerObject][2]>=5)
						return;
					int above=grid[this.objects[players[player][0]][1]][this.objects[players[player][0]][2]+1];
					if(above!=-1 && this.objects[above][0]>=4 && this.objects[above][0]<=18)
					{
						this.objects[above][7]=this.objects[above][0];
						this.objects[above][0]=19;
						return;
					}
					above=grid[this.objects[players[player][0]][1]][this.objects[players[player][0]][2]+2];
					if(above!=-1 && this.objects[above][0]==2)
						return;
					moveObject(playerObject, input);
					
					this.players[player][11]=0;
					this.players[player][12]=0;
					this.players[player][13]=0;
					this.players[player][14]=0;
					
					if(this.objects[this.players[player][0]][2]>5)
						return;
					// Character 2, or a running bonus 16, below row 5 queues a second up step in
					// [11]. Everyone else makes a single step.
					if(this.players[player][1]!=2 && (this.players[player][4]!=16 || this.players[player][5]<=0)
							|| this.objects[this.players[player][0]][2]>=5)
					{
						this.players[player][9]=this.players[player][10];
						this.players[player][10]=4;
						if(player==0)
							sendEventCode(4);
						setAnimation(player,4,players[player][15],true);
						break;
					}
					this.players[player][9]=this.players[player][10];
					this.players[player][10]=4;
					this.players[player][11]=4;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,players[player][15],true);
					break;
				}
				// fallOrLand returned false, so state 1 is entered instead of moving.
				this.players[player][9]=this.players[player][10];
				this.players[player][10]=1;
				if(player==0)
					sendEventCode(1);
				setAnimation(player,1,players[player][15],true);
				break;
				
			case 1:
			case 3:
				// Sideways input is ignored right after a fall (previous state 1).
				if(players[player][9]!=1)
				{
					tryMoveSideways(player, input);
				}
				break;
				
			case 2:
				// Down starts a fall only when nothing is below.
				if(countOccupied(getObjectsBelow(objects[playerObject][1],objects[playerObject][2]))==0)
				{
					this.players[player][11]=0;
					this.players[player][12]=0;
					this.players[player][13]=0;
					this.players[player][14]=0;
					
					this.players[player][9]=this.players[player][10];
					this.players[player][10]=1;
					if(player==0)
						sendEventCode(1);
					setAnimation(player,1,players[player][15],true);
				}
				break;
				
			case 4:
			case 5:
				// Diagonal climbs need the player to be standing; otherwise it falls.
				if(fallOrLand(playerObject))
				{
					if(players[player][9]!=1)
					{
						tryClimb(player, input);
					}
					break;
				}
				this.players[player][9]=this.players[player][10];
				this.players[player][10]=1;
				if(player==0)
					sendEventCode(1);
				setAnimation(player,1,players[player][15],true);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Fills 8 slots with -1 for empty. Slots 0-3 come from neighbor(false,...) and slots 4-7 from
	 * neighbor(true,...), at y-1, y, y+1 and y+2. The last pair is filled only
	 * when range>=2. y-1 is skipped at 0 so no negative index is passed.
	 */
	private int[] getNeighbors(int x,int y,int dir,int range,boolean useCurrent) {
		int pos;
		
		int[] result = new int[8];
		
		for(pos=0;pos<result.length;pos++)
			result[pos]=-1;
		
		if(y>0)
			result[0]= neighbor(false,x,y-1,dir);
		if(y>0)
			result[4] = neighbor(true,x,y-1,dir);
		
		result[1] = neighbor(false,x,y,dir);
		result[5] = neighbor(true,x,y,dir);
		
		result[2] = neighbor(false,x,y+1,dir);
		result[6] = neighbor(true,x,y+1,dir);
		
		if(range>=2)
			result[3] = neighbor(false,x,y+2,dir);
		if(range>=2)
			result[7] = neighbor(true,x,y+2,dir);
		
		// drop the first player's own entity unless it is wanted
		if(!useCurrent)
			for(pos=0;pos<result.length;pos++)
			{
				if(result[pos]!=-1)
					if(result[pos]==players[0][0])
						result[pos]=-1;
			}
		
		return result;
	}

	/**
	 * Returns the choice-th entry that is not -1, counting from 1, or -1 if there are fewer. For
	 * {-1, 7, -1, 3} and choice 2 it returns 3.
	 */
	private int pickNthValid(int[] surroundings,int choice) {
	     int index = -1;
	     
	      int i=0;
	      int total=0;
	      for (i=0;i<surroundings.length;i++){
	         if (surroundings[i]!=-1){
	        	 	total++;
	        	 	if(total==choice)
	        	 		index = surroundings[i];
	         }
	      }
	      
		return index;
	}

	/**
	 * Only slots 0-2 are used, and all stay -1 when y is 0. Slot 0 is the dir-2 neighbor at y.
	 * Slots 1 and 2 are the dir-3 and dir-1 neighbors at y-1, kept only when their [3] is
	 * negative or positive respectively. The x checks keep those lookups inside 0..gridWidth-1.
	 */
	private int[] getObjectsBelow(int x, int y) {
		int[][] objects=this.objects;
		int left,right,below;
		
		int poss[]={-1,-1,-1,-1,-1,-1};
		
		if(y>0)
		{
			left=-1;
			right=-1;
			
			below=neighbor(false,x,y,2);
			
			if(x>0)
			{
				left=neighbor(false,x,y-1,3);
				if(left!=-1)
					if(objects[left][3]>=0)
						left=-1;
			}
			if(x<(gridWidth-1))
			{
				right=neighbor(false,x,y-1,1);
				if(right!=-1)
					if(objects[right][3]<=0)
						right=-1;
			}
			
			poss[0]=below;
			poss[1]=left;
			poss[2]=right;
		}
		
		return poss;
	}

	/**
	 * Climbs diagonally, dir 5 up-right or dir 4 up-left. With the side clear, the player moves
	 * diagonally (state 6 or 5). When blocked, it jumps straight up (state 4) and queues the
	 * sideways step in [11], 3 for right and 2 for left. Character 2 or a running bonus 16 below
	 * row 5 queue an extra up step first. A type 2 object two rows above cancels everything.
	 */
	private void tryClimb(int player, int dir) {
		int[] surroundings;
		int playerObject=players[player][0];
		int above;
		
		// A type 2 entity at [2]+2 in the player's column cancels the advance.
		above=grid[objects[playerObject][1]][objects[playerObject][2]+2];
		if(above!=-1 && objects[above][0]==2)
			return;
		
		if(dir==5)
		{
			players[player][15]=1;
			if(objects[playerObject][1]==(gridWidth-1))
				return;
			surroundings = getNeighbors(objects[playerObject][1],objects[playerObject][2],1,2,false);
		}
		else
		{
			players[player][15]=3;
			if(objects[playerObject][1]==0)
				return;
			surroundings = getNeighbors(objects[playerObject][1],objects[playerObject][2],3,2,false);
		}
		
		// The y - 1 neighbour counts only while it is still sliding down into its cell ([4] < 0),
		// and never when it is type 2.
		if(surroundings[0]!=-1)
		{
			if(objects[surroundings[0]][0]==2)
			{
				surroundings[0]=-1;
			}
			else if(objects[surroundings[0]][4]>=0)
				surroundings[0]=-1;
		}
		
		int amt=countOccupied(surroundings);
		
		if(amt==0)
		{
			if(objects[players[player][0]][2]<=5)
			{
				moveObject(playerObject, dir);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				if(dir==5)
				{
					players[player][9]=players[player][10];
					players[player][10]=6;
					if(player==0)
						sendEventCode(6);
					setAnimation(player,6,dir,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=5;
					if(player==0)
						sendEventCode(5);
					setAnimation(player,5,dir,true);
				}
				players[player][16]=0;
			}
		}
		else if(amt==1)
		{
			// The blocker is level with the player.
			if(surroundings[1]!=-1)
			{
				if(objects[players[player][0]][2]<=5)
				{
					moveObject(playerObject, 0);
					players[player][11]=0;
					players[player][12]=0;
					players[player][13]=0;
					players[player][14]=0;
					
					if(dir==5)
					{
						players[player][9]=players[player][10];
						players[player][10]=4;
						players[player][11]=3;
						if(player==0)
							sendEventCode(4);
						setAnimation(player,4,1,true);
					}
					else
					{
						players[player][9]=players[player][10];
						players[player][10]=4;
						players[player][11]=2;
						if(player==0)
							sendEventCode(4);
						setAnimation(player,4,3,true);
					}
				}
			}
			else if(players[player][1]!=2 && (players[player][4]!=16 || players[player][5]<=0))
			{
				moveObject(playerObject, 0);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				if(dir==5)
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=3;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,1,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=2;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,3,true);
				}
			}
			else if(objects[players[player][0]][2]<5)
			{
				moveObject(playerObject, 0);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				if(dir==5)
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=4;
					players[player][12]=3;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,1,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=4;
					players[player][12]=2;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,3,true);
				}
			}
			else
			{
				moveObject(playerObject, 0);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				if(dir==5)
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=3;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,1,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=2;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,3,true);
				}
			}
		}
		else if(amt>1 && objects[players[player][0]][2]<=5)
		{
			if(players[player][1]!=2 && (players[player][4]!=16 || players[player][5]<=0))
			{
				moveObject(playerObject, 0);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				if(dir==5)
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=3;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,1,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=2;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,3,true);
				}
			}
			else
			{
				moveObject(playerObject, 0);
				players[player][11]=0;
				players[player][12]=0;
				players[player][13]=0;
				players[player][14]=0;
				
				int newDir;
				int facing;
				if(dir==5)
				{
					newDir=3;
					facing=1;
				}
				else
				{
					newDir=2;
					facing=3;
				}
				
				// Below row 5 the player queues up and then sideways; at row 5 it queues only
				// sideways.
				if(objects[players[player][0]][2]<5)
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=4;
					players[player][12]=newDir;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,facing,true);
				}
				else
				{
					players[player][9]=players[player][10];
					players[player][10]=4;
					players[player][11]=newDir;
					if(player==0)
						sendEventCode(4);
					setAnimation(player,4,facing,true);
				}
			}
		}
	}

	/**
	 * Drops neighbours that do not overlap the player's two-cell height. With range 1, y + 2 is
	 * dropped, y - 1 is kept only while [4] < 0, and y + 1 only while [4] >= 0. With range 2, y +
	 * 2 is kept only while [4] >= 0 and y - 1 only while [4] < 0. Type 2 is always dropped.
	 */
	private void filterByDirection(int[] surroundings,int range) {
		if(range==1)
		{
			surroundings[3]=-1;
			
			if(surroundings[0]!=-1)
			{
				if(objects[surroundings[0]][0]==2)
				{
					surroundings[0]=-1;
				}
				else if(objects[surroundings[0]][4]>=0)
					surroundings[0]=-1;
			}
			
			if(surroundings[2]!=-1)
			{
				if(objects[surroundings[2]][0]==2)
				{
					surroundings[2]=-1;
				}
				else if(objects[surroundings[2]][4]<0)
					surroundings[2]=-1;
			}
		}
		else
		{
			if(surroundings[3]!=-1)
			{
				if(objects[surroundings[3]][0]==2)
				{
					surroundings[3]=-1;
				}
				else if(objects[surroundings[3]][4]<0)
					surroundings[3]=-1;
			}
			
			if(surroundings[0]!=-1)
			{
				if(objects[surroundings[0]][0]==2)
				{
					surroundings[0]=-1;
				}
				else if(objects[surroundings[0]][4]>=0)
					surroundings[0]=-1;
			}
		}
	}

	/**
	 * Always clears player 0's entity, players[0][0], at every slot, whichever player is
	 * moving.
	 */
	private void removeOwnIndex(int[] surroundings) {
		for(int a=0;a<surroundings.length;a++)
			if(surroundings[a]==players[0][0])
				surroundings[a]=-1;
	}


    /**
     * Size of the region last filled by floodMark.
     */
    int groupSize = 0;

    private void respawnPlayer(int id, int player) {
        int[][] ents = objects;
        int[][] grid = this.grid;
		/* get row col */
        int x = ents[id][1];
        int y = ents[id][2] + 1;
        /* move to appropriate list */
        removeObject(id, player == 1);
        /* now find the lowest void */
        int i = y;
        // Stops at the first row i with cells i and i+1 both empty, scanning up from one row above
        // the object. If no such pair exists, i reaches gridHeight - 1.
        while (i < gridHeight - 1
                && (grid[x][i] != -1 || grid[x][i + 1] != -1)) {
            i++;
        }
        // When no two-cell gap was found, the object lands on the top two rows and whatever
        // occupies them is removed. With gridHeight 10, i ends at 9 and steps back to 8, so rows 8
        // and 9 are cleared.
        if (i >= gridHeight - 1) {
            i--;
            if (grid[x][i] != -1) {
                removeObject(grid[x][i], false);
            }
            if (grid[x][i + 1] != -1) {
                removeObject(grid[x][i + 1], false);
            }
        }
        placeObject(1, x, i, player);
        /* clear all movement state */
        players[player][10] = 0;
        // The held bonus and its timer are cleared as well.
        players[player][4] = 0;
        players[player][5] = 0;
    }

    /**
     * Directions: 0 is y+1, 1 is x+1, 2 is y-1, 3 is x-1. Returns the occupying id, or -1 when off
     * the board, empty, or secondBoard is true.
     */
    private int neighbor(boolean secondBoard, int x, int y, int direction) {
        int result = -1;
        int[][] grid = this.grid;
        if (secondBoard) {
            return -1;
        }
        switch (direction) {
            case 0: {
                if (y + 1 < gridHeight) {
                    result = grid[x][y + 1];
                }
            }
            break;
            case 1: {
                if (x + 1 < gridWidth) {
                    result = grid[x + 1][y];
                }
            }
            break;
            case 2: {
                if (y - 1 >= 0) {
                    result = grid[x][y - 1];
                }
            }
            break;
            case 3: {
                if (x - 1 >= 0) {
                    result = grid[x - 1][y];
                }
            }
            break;
        }
        return result;
    }

    /**
     * Counts the entries that are not -1.
     */
    private int countOccupied(int[] src) {
        int result = 0;
        for (int loop = 0; loop < src.length; loop++) {
            if (src[loop] != -1) {
                result++;
            }
        }
        return result;
    }

    /* determine if given object is player 0, 1 or neither */
    private int findPlayer(int id) {
        // A player with character 3 never matches, so its object gets -1.
        if (players[0][1] != 3
                && players[0][0] == id) {
            return 0;
        } else if (players[1][1] != 3
                && players[1][0] == id) {
            return 1;
        } else {
            return -1;
        }
    }

    /* move src onto dest */
    private boolean interact(int dest, int src) {
        // Decides what happens when src touches dest. Returns true when the contact blocks, and
        // false when a player moving up bumps into something.
        boolean result = false;

        int[] srcObj = objects[src];
        int[] destObj = objects[dest];
        int srcType = srcObj[0];
        int destType = destObj[0];
        // Vanishing, dying, or types 3 to 7 as src, or vanishing or dying as dest, block without
        // any effect. So do two non-players, or two players.
        if (srcType >= 19 && srcType < 27
                || srcType >= 27 && srcType < 35
                || srcType >= 3 && srcType <= 7) {
            return true;
        }
        if (destType >= 19 && destType < 27
                || destType >= 27 && destType < 35) {
            return true;
        }
		/* one side must be a player */
        if (destType != 1 && srcType != 1) {
            return true;
        }
        if (destType == 1 && srcType == 1) {
            return true;
        }
        // A player touching an item collects it.
        if ((destType >= 18 && destType <= 18 || destType >= 8
                && destType <= 18)
                && collectItem(findPlayer(src), dest)) {
            return true;
        }
        if ((srcType >= 18 && srcType <= 18 || srcType >= 8
                && srcType <= 18)
                && collectItem(findPlayer(dest), src)) {
            int player = findPlayer(dest);
            players[player][9] = players[player][10];
            players[player][10] = 1;
            if (player == 0) {
                sendEventCode(1);
            }
            setAnimation(player, 1, players[player][15], true);
            return true;
        }
        // src moving up ([4] > 0): a player hitting a block of type 4 to 18 breaks it, and the
        // player is pushed back down a cell and set falling. Otherwise src has been hit from
        // above: a player dies, with state 12 and sound event 12.
        if (srcObj[4] > 0) {
            if (srcType == 1) {
                if (destType >= 4 && destType <= 18) {
                    destObj[7] = destObj[0];
                    destObj[8] = createVanishSprite(dest);
                    destObj[0] = 19;
                    destObj[9] = 1;
                }
                moveObject(src, 2);
                // moveObject subtracts 8 and this adds 2 back, so a [4] of 6 ends at 0.
                srcObj[4] += 2;
                players[findPlayer(src)][9] = players[findPlayer(src)][10];
                players[findPlayer(src)][10] = 1;
                players[findPlayer(src)][11] = 0;
                if (findPlayer(src) == 0) {
                    sendEventCode(1);
                }
            }
        } else {
            /* if we bit a player, show the dying player.. */
            if (srcType == 1) {
                srcObj[7] = srcObj[0];
                srcObj[0] = 27;
                srcObj[9] = 1;
                setDying(src);
                players[findPlayer(src)][9] = players[findPlayer(src)][10];
                players[findPlayer(src)][10] = 12;
                players[findPlayer(src)][11] = 0;
                players[findPlayer(src)][12] = 0;
                if (findPlayer(src) == 0) {
                    sendEventCode(12);
                }
            }
            result = true;
        }
        return result;
    }

    /*
     * called whenever a player touches an item
     *
     * return true if the player takes it
     *
     * @param player index of the player
     */
    private boolean collectItem(int player, int src) {
        // Type 18 adds a life, or 100 points at exactly three lives. Types 8 to 17 become the held
        // bonus only if none is held. A taken object is removed and sound event 17 plays.
        boolean result = false;
        if (objects[src][0] >= 18 && objects[src][0] <= 18) {
            if (players[player][2] == 3) {
                addScore(player, 100);
            } else {
                players[player][2]++;
            }
            objects[src][9] = 1;
            removeObject(src, false);
            result = true;
        } else if (objects[src][0] >= 8
                && objects[src][0] <= 18) {
            if (players[player][4] == 0) {
                players[player][4] = objects[src][0];
            } else {
                return false;
            }
            setAnimation(player, players[player][10],
                    players[player][15], true);
            objects[src][9] = 1;
            removeObject(src, false);
            result = true;
        }
        if (result) {
            sendEventCode(17);
        }
        return result;
    }

    /**
     * Code 10 raises the bonus flag [6], and other codes overwrite the single pending action [7].
     * A dead player (state 12) ignores input. Always returns true.
     */
    private boolean setPlayerCommand(int player, int code) {
		/* dead */
        if (players[player][10] == 12) {
            return true;
        }
        if (code == 10) {
            players[player][6] = 1;
        } else {
            players[player][7] = code;
        }
        return true;
    }

    /**
     * Uses the held bonus [4] once its flag is seen; while a timed bonus runs ([5] > 0) nothing
     * happens. Bonuses 8, 13 and 14 are kept when their effect fails, and 9 to 12 are always
     * spent.
     */
    private void useBonus(int player) {
		/* key handler */
        players[player][6] = 0;
        if (players[player][5] > 0) {
            return;
        }
        canvas.lastKey = 0;
    	/* someone used a bonus */
        switch (players[player][4]) {
            case 8:
                if (explodeArea(player)) {
                    players[player][4] = 0;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                // Bonuses 9 to 12 remove every block of type 4 to 7 respectively; for example,
                // bonus 10 removes type 5.
                destroyByType(player);
                players[player][4] = 0;
                break;
            case 13:
                if (destroyAdjacent(player)) {
                    players[player][4] = 0;
                }
                break;
            case 14:
                if (pullAdjacent(player)) {
                    players[player][4] = 0;
                }
                break;
            // These bonuses only start a 50-tick timer in [5]. While [5] is positive, useBonus
            // returns early, and bonus 15 on player 0 also pauses updateEnemies.
            case 15:
            case 16:
            case 17:
                if (players[player][5] == 0) {
                    players[player][5] = 50;
                }
                break;
        }
    }

    /**
     * Needs the player at rest and, above row 0, standing on an object that is not vanishing.
     * Every cell from x - 1 to x + 1 and y - 1 to y + 2, clamped to the grid, is hit. Objects
     * other than players and type 2 start vanishing, and empty cells get a vanishing object. For a
     * player at (0, 0) the area is x 0 to 1 and y 0 to 2.
     */
    private boolean explodeArea(int player) {
        int id = players[player][0];
        if (objects[id][2] > 0) {
            int below = neighbor(false, objects[id][1], objects[id][2],
                    2);
            // The type of the object below; an empty cell reads as 0.
            below = below == -1 ? 0 : objects[below][0];
            if (below >= 19 && below < 27 || below <= 0) {
                return false;
            }
        }
        if (objects[id][3] == 0 && objects[id][4] == 0) {
            int sMinX = objects[id][1] - 1;
            int sMaxX = objects[id][1] + 1;
            if (sMinX < 0) {
                sMinX = 0;
            }
            if (sMaxX >= gridWidth) {
                sMaxX = gridWidth - 1;
            }
            int sMinY = objects[id][2] - 1;
            int sMaxY = objects[id][2] + 2;
            if (sMinY < 0) {
                sMinY = 0;
            }
            if (sMaxY >= gridHeight) {
                sMaxY = gridHeight - 1;
            }
            int[][] ents = objects;
            for (int x = sMinX; x <= sMaxX; x++) {
                for (int y = sMinY; y <= sMaxY; y++) {
                    int eid = grid[x][y];
                    if (eid != -1) {// an object occupies this slot, neutralize it
                        if (ents[eid][0] == 1
                                || ents[eid][0] == 2) {
                            continue;
                        }
                        ents[eid][7] = ents[eid][0];
                        ents[eid][8] = createVanishSprite(eid);
                        ents[eid][0] = 19;
                        ents[eid][9] = 1;
                    } else {// no object occupies this slot
							/* check that we aren't trying to drop on our head */
                        boolean doAdd = true;
                        // Skips the cell right above player 0's object unless mode is 2. This is
                        // the cell whose y-1 neighbour is players[0][0].
                        if (y > 0 && mode != 2) {
                            if (grid[x][y - 1] == players[0][0]) {
                                doAdd = false;
                            }
                        }
                        if (doAdd) {
                            int nid = createObjectAt(19, x, y);
                            ents[nid][8] = createVanishSprite(nid);
                            ents[nid][9] = 1;
                        }
                    }
                }
            }
            // Plays sound event 15.
            sendEventCode(15);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the whole grid for the type. It always returns true, so the bonus is always spent.
     */
    private boolean destroyByType(int player) {
        int type = players[player][4] - 5;
        int[][] ents = objects;
        int[][] grid = this.grid;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                int id = grid[i][j];
                if (id != -1) {
                    if (ents[id][0] == type) {
                        ents[id][7] = ents[id][0];
                        ents[id][8] = createVanishSprite(id);
                        ents[id][0] = 19;
                        ents[id][9] = 1;
                    }
                }
            }
        }
        sendEventCode(7);
        return true;
    }

    /**
     * Hits the cell beside the player in its facing direction. A block of type 4 to 17 starts
     * vanishing, and a player there counts as a hit without harm. Anything else, or the board
     * edge, returns false and keeps the bonus.
     */
    private boolean destroyAdjacent(int player) {
        boolean result = false;
        int id = players[player][0];
        int x = objects[id][1];
        int y = objects[id][2];
        if (players[player][15] == 3) {
            x--;
        } else {
            x++;
        }
        if (x < 0 || x >= gridWidth) {
            return false;
        } else {
            int nid = grid[x][y];
            if (nid != -1) {
                int[] nObj = objects[nid];
                if (nObj[0] >= 4 && nObj[0] <= 17) {
                    nObj[7] = nObj[0];
                    nObj[8] = createVanishSprite(nid);
                    nObj[0] = 19;
                    nObj[9] = 1;
                    result = true;
                } else if (nObj[0] == 1) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Pulls the object beside the player, on its facing side, by one cell. The player steps away
     * and the object follows into the cell it left. It works on blocks 4 to 18 and needs room
     * behind the player. The state becomes 2 when stepping right and 3 when stepping left.
     */
    private boolean pullAdjacent(int player) {
        boolean result = false;
        int id = players[player][0];
        int x = objects[id][1];
        int y = objects[id][2];
        int state, dir;
        if (players[player][15] == 3) {
            x--;
        } else {
            x++;
        }
        if (x < 0 || x >= gridWidth) {
            return false;
        } else {
            int nid = grid[x][y];
            if (nid != -1) {
				/* disallow for pylons */
                int type = objects[nid][0];
                if (!((type >= 4 && type <= 17) || (type >= 18 && type <= 18))) {
                    return result;
                }
                if (players[player][15] == 3) {
                    if (objects[id][1] >= gridWidth - 1) {
                        return false;
                    }
                    dir = 1;
                    state = 2;
                } else {
                    if (objects[id][1] == 0) {
                        return false;
                    }
                    dir = 3;
                    state = 3;
                }
                /* check that nothing is there */
                int[] neighbors = getNeighbors(objects[id][1], objects[id][2], dir, 2,
                        false);
                filterByDirection(neighbors, 1);
                int count = countOccupied(neighbors);
                if (neighbors == null || count != 0) {
                    return false;
                }
                // The player moves first, the reverse of a push, because the object moves into the
                // cell the player vacates.
                moveObject(id, dir);
                players[player][11] = 0;
                players[player][12] = 0;
                players[player][13] = 0;
                players[player][14] = 0;
                players[player][9] = players[player][10];
                players[player][10] = state;
                if (player == 0) {
                    sendEventCode(state);
                }
                setAnimation(player, state, players[player][15], true);
                moveObject(nid, dir);
                result = true;
            }
        }
        return result;
    }

    /**
     * groupMarks states: 1 is a resting object of this type, 2 was reached by the flood, 3 belongs
     * to a group of three or more, and 99 is queued for removal. Visited tiles in smaller groups
     * stay 2 until the final pass.
     */
    private void clearGroups(int type) {
        int[][] ents = objects;
        int[][] grid = this.grid;
        int marked = 0;
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                // Only resting objects of the type take part.
                if (grid[x][y] != -1
                        && ents[grid[x][y]][0] == type
                        && ents[grid[x][y]][3] == 0
                        && ents[grid[x][y]][4] == 0) {
                    groupMarks[x][y] = 1;
                    marked++;
                }
            }
        }
        if (marked == 0) {
            return;
        }
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (groupMarks[x][y] != 0) {
                    // Cells already flooded (2, 3 or 99) return at once from floodMark, leaving
                    // groupSize at 0.
                    groupSize = 0;
                    floodMark(x, y);
                    // For example, a group of 4 scores 40 and bumps achievements[0][4]; a group of
                    // 10 or more is counted with those of 9, in the last slot.
                    if (groupSize >= 3) {
                        markGroup(x, y);
                        addScore(0, groupSize * 10);
                        achievements[0][groupSize < 10 ? groupSize : 9]++;
                        sendEventCode(13);
                    }
                }
            }
        }
        // Groups of three or more become 99. Marks left at 99 by earlier calls stay, so the
        // removals from all four types add up before removeMarked runs.
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (groupMarks[x][y] == 3) {
                    groupMarks[x][y] = 99;
                } else if (groupMarks[x][y] != 99) {
                    groupMarks[x][y] = 0;
                }
            }
        }
    }

    /**
     * Recursive four-way fill over cells marked 1, counting them in groupSize. Its depth is
     * bounded by the 100 cells.
     */
    private void floodMark(int x, int y) {
        if (groupMarks[x][y] == 1) {
            groupMarks[x][y] = 2;
            groupSize++;
            if (x - 1 >= 0) {
                floodMark(x - 1, y);
            }
            if (y + 1 < gridHeight) {
                floodMark(x, y + 1);
            }
            if (x + 1 < gridWidth) {
                floodMark(x + 1, y);
            }
            if (y - 1 >= 0) {
                floodMark(x, y - 1);
            }
        }
    }

    /**
     * Walks the cells the flood marked 2 in the same way, turning them into 3.
     */
    void markGroup(int x, int y) {
        if (groupMarks[x][y] == 2) {
            groupMarks[x][y] = 3;
            if (x - 1 >= 0) {
                markGroup(x - 1, y);
            }
            if (y + 1 < gridHeight) {
                markGroup(x, y + 1);
            }
            if (x + 1 < gridWidth) {
                markGroup(x + 1, y);
            }
            if (y - 1 >= 0) {
                markGroup(x, y - 1);
            }
        }
    }

    private void clearMarks() {
        byte[][] marks = groupMarks;
        int[][] grid = this.grid;
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                marks[x][y] = 0;
            }
        }
    }

    /*
     * mark the bottom row for removal when all of its slots are filled with
     * resting blocks
     */
    private void checkWinLine() {
        int[][] ents = objects;
        int[][] grid = this.grid;
        int count = 0;
        // Counting stops at the first gap, vanishing object or moving block. count equals
        // gridWidth only for a full row of resting types 3 to 18.
        for (int x = 0; x < grid.length; x++) {
            int id = grid[x][0];
            if (id == -1) {
                break;
            }
            int type = ents[id][0];
            if (type < 3 || type > 18) {
                break;
            }
            if (ents[id][3] == 0 && ents[id][4] == 0) {
                count++;
            } else {
                break;
            }
        }
        if (count == gridWidth) {
            for (int x = 0; x < grid.length; x++) {
                groupMarks[x][0] = 99;
            }
            addScore(0, 20);
            achievements[0][1]++;
            // Each full row adds a crane, up to 12, unless cranes are off (count 0).
            if (enemyCount != 0) {
                enemyCount++;
                if (enemyCount > 12) {
                    enemyCount = 12;
                }
            }
            sendEventCode(14);
        }
    }

    /**
     * player is ignored: points always go to player 0, and only in modes 0 and 1.
     */
    private void addScore(int player, int value) {
        if (mode == 0 || mode == 1) {
            players[0][3] += value;
        }
    }

    private void removeMarked() {
        int[][] ents = objects;
        int[][] grid = this.grid;
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                // Every 99 cell must hold an object. It starts vanishing, with its type kept in
                // [7].
                if (groupMarks[x][y] == 99) {
                    int id = grid[x][y];
                    ents[id][7] = ents[id][0];
                    ents[id][8] = createVanishSprite(id);
                    ents[id][0] = 19;
                    ents[id][9] = 1;
                }
            }
        }
    }

    /**
     * Moves the cranes 2 pixels per frame, drops their blocks and spawns new ones. Everything is
     * frozen while player 0's bonus 15 runs.
     */
    private void updateEnemies() {
        if (players[0][4] == 15
                && players[0][5] > 0) {
            return;
        }
        int[][] enemies = this.enemies;
        int count = 0;
        for (int loop = 0; loop < enemyCount; loop++) {
            if (enemies[loop][1] != 0) {
                count++;
                if (enemies[loop][1] == 1) {
                    enemies[loop][0] -= 2;
                    // A crane going left leaves at x < -18 and one going right at x > boardWidth.
                    // It then becomes idle and loses its block.
                    if (enemies[loop][0] < -18) {
                        enemies[loop][1] = 0;
                        enemies[loop][2] = 0;
                    }
                } else {
                    enemies[loop][0] += 2;
                    if (enemies[loop][0] > boardWidth) {
                        enemies[loop][1] = 0;
                        enemies[loop][2] = 0;
                    }
                }
                if (enemies[loop][0] + baseX > 0) {
                    // Each column is 24 pixels wide, so x 72 to 95 is column 3. Over its target
                    // column a crane drops when x % 8 == 4, that is at x 76, 84 or 92, whichever
                    // it reaches first.
                    int column = enemies[loop][0] / 24;
                    if (column < gridWidth) {
                        if (enemies[loop][2] != 0
                                && enemies[loop][3] == column) {
                            if (enemies[loop][0] % 8 == 4) {
                                int lastId = -1;
                                // The drop waits while any of rows 6 to 9 in that column is taken.
                                for (int row = 6; row < gridHeight; row++) {
                                    if (grid[column][row] != -1) {
                                        lastId = grid[column][row];
                                        break;
                                    }
                                }
                                if (lastId == -1) {
                                    int id = createObjectAt(enemies[loop][2],
                                            column, 7);
                                    enemies[loop][2] = 0;
                                    // The block appears in row 7 with offset -14 and slides down
                                    // over 7 frames. A drop adds 1 point through addScore and
                                    // counts in achievements[0][0].
                                    objects[id][4] = -14;
                                    addScore(0, 1);
                                    achievements[0][0]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // With a free crane, a spawn happens on about one frame in 25 (roll % 25 == 1). The
        // direction is random: the crane starts at the right edge going left, or at -16 going
        // right.
        if (count < enemyCount) {
            int roll = random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            if (roll % 25 != 1) {
                return;
            }
            // nextInt() % 10 lies in -9..9, so taking the absolute value gives 0 to 9.
            int column = random.nextInt() % gridWidth;
            if (column < 0) {
                column *= -1;
            }
            int type = randomBlockType();
            if (type != -1) {
                roll = random.nextInt();
                if (roll < 0) {
                    roll *= -1;
                }
                roll %= 2;
                for (int loop = 0; loop < enemyCount; loop++) {
                    if (enemies[loop][1] == 0) {
                        enemies[loop][2] = type;
                        enemies[loop][3] = column;
                        enemies[loop][1] = 1 + roll;
                        if (enemies[loop][1] == 1) {
                            enemies[loop][0] = boardWidth - 2;
                        } else {
                            enemies[loop][0] = -16;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * roll spans 0..100, 101 values. 76 of them give types 4..7, 9 give 3, 6 give 8..12, 6 give
     * 13..15, 3 give 16 or 17, and 1 gives 18.
     */
    public int randomBlockType() {
        int type = -1;
        int roll = random.nextInt();
        if (roll < 0) {
            roll *= -1;
        }
        roll %= 101;
        if (roll <= 75) {
            roll = random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            type = 4 + roll % 4;
        } else if (roll <= 84) {
            type = 3;
        } else if (roll <= 90) {
            roll = random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            type = 8 + roll % 5;
        } else if (roll <= 96) {
            roll = random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            type = 13 + roll % 3;
        } else if (roll <= 99) {
            // Types 16 and 17 depend on the character: character 0 can get either, character 1
            // gets 16, and the others get 17.
            if (players[0][1] == 0) {
                roll = random.nextInt();
                if (roll < 0) {
                    roll *= -1;
                }
                type = 16 + roll % 2;
            } else if (players[0][1] == 1) {
                type = 16;
            } else {
                type = 17;
            }
        } else if (roll <= 100) {
            type = 18;
        }
        return type;
    }

    /**
     * Sets up a fresh 10 × 10 board. objects gets 102 slots of 10 fields: one per cell, plus two.
     */
    public void initBoard() {
        gridWidth = 10;
        gridHeight = 10;
        grid = new int[gridWidth][gridHeight];
        groupMarks = new byte[gridWidth][gridHeight];
        boardWidth = 24 + gridWidth * cellSize;
        boardHeight = 80 + gridHeight * cellSize;
        objects = new int[gridWidth * gridHeight + 2][10];
    }

    /**
     * Must run after initBoard, which allocates grid and objects. -1 marks an empty grid cell.
     */
    public void resetState() {
        for (int i = 0; i < achievements[0].length; i++) {
            achievements[0][i] = 0;
            achievements[1][i] = 0;
        }
        for (int i = 0; i < players[0].length; i++) {
            players[0][i] = 0;
            players[1][i] = 0;
        }
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = -1;
            }
        }
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j] = 0;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < enemies[i].length; j++) {
                enemies[i][j] = 0;
            }
        }
    }

    /**
     * Drops ten blocks, each into the lowest free cell of a random column, so columns may stack,
     * and a full column is skipped. Player 0 then goes into the lowest free cell of a random
     * column, with 1 life.
     */
    public void populateBoard() {
        for (int i = 0; i < gridWidth; i++) {
            int column = random.nextInt();
            if (column < 0) {
                column *= -1;
            }
            column %= gridWidth;
            for (int y = 0; y < gridHeight; y++) {
                if (grid[column][y] == -1) {
                    createObjectAt(randomBlockType(), column, y);
                    break;
                }
            }
        }
		/* place a player */
        int column = random.nextInt();
        if (column < 0) {
            column *= -1;
        }
        column %= gridWidth;
        for (int y = 0; y < gridHeight; y++) {
            if (grid[column][y] == -1) {
                placeObject(1, column, y, 0);
                players[0][2] = 1;
                break;
            }
        }
    }

    /**
     * Takes a sprite instance from the renderer for sprite set 2, sets flag bits 1 and 4, and
     * returns its handle.
     */
    private int createVanishSprite(int id) {
        SpriteInstance inst = renderer.obtainInstance();
        inst.setIndex = spriteSetIds[2];
        inst.flags |= 1;
        inst.flags |= 4;
        return renderer.addInstance(inst);
    }

    /**
     * Records the player's object id in players[player][0] and sets facing [15] to 3.
     */
    private int placeObject(int type, int x, int y, int player) {
        // A full objects table gives -1 here.
        int result = allocObjectSlot(type);
        int playerId;
        if (player == 0) {
            playerId = result;
            grid[x][y] = playerId;
        } else {
            playerId = result;
            // the second board is never allocated
            int[][] secondGrid = null;
            secondGrid[x][y] = playerId;
        }
        objects[result][1] = x;
        objects[result][2] = y;
        players[player][0] = playerId;
        players[player][15] = 3;
        return result;
    }

    // returns id of new object or -1 on failure
    private int createObjectAt(int type, int x, int y) {
        // The slot is taken first, and freed again when the cell is occupied. On success the
        // object is marked for redraw.
        int id = allocObjectSlot(type);
        if (grid[x][y] != -1) {
            freeObjectSlot(id);
            id = -1;
        } else {
            grid[x][y] = id;
            objects[id][1] = x;
            objects[id][2] = y;
            objects[id][9] = 1;
        }
        return id;
    }

    private void removeObject(int id, boolean secondBoard) {
        int px = objects[id][1];
        int py = objects[id][2];
        // The slot is cleared to type 0, which makes it free, and then only its redraw flag is set
        // again.
        freeObjectSlot(id);
		/* force redraw to wipe out spark frames */
        objects[id][9] = 1;
        if (secondBoard) {
            // the second board is never allocated
            int[][] secondGrid = null;
            secondGrid[px][py] = -1;
        } else {
            grid[px][py] = -1;
        }
    }

    // returns id of new object or -1 on failure
    private int allocObjectSlot(int type) {
        // The first slot whose type is 0 gets the type, or -1 is returned when none is free. A
        // requested type of 0 would leave the slot free.
        int id = 0;
        int[][] ents = objects;
        for (; id < ents.length; id++) {
            if (ents[id][0] == 0) {
                ents[id][0] = type;
                break;
            }
        }
        if (id == ents.length) {
            id = -1;
        }
        return id;
    }

    private void freeObjectSlot(int id) {
        int[][] ents = objects;
        for (int k = 0; k < ents[id].length; k++) {
            ents[id][k] = 0;
        }
    }

    /**
     * Index of the first entry whose text equals title exactly, or -1.
     */
    public int indexOfItem(List list, String title) {
        int rc = -1;
        for (int x = 0; x < list.size(); x++) {
            if (list.getString(x).compareTo(title) == 0) {
                rc = x;
                break;
            }
        }
        return rc;
    }


	/**
	 * Rebuilds the character form for the current character: title, portrait, a lock note outside
	 * screen 48, and a description.
	 */
	public void showCharacterForm(int screen) {
		renderer.graphics.fillRect(0, 0, 240, 320);
		form.deleteAll();
		if (character == 0) {
			form.setTitle(getString(29));
		} else if (character == 1) {
			form.setTitle(getString(27));
		} else if (character == 2) {
			form.setTitle(getString(31));
		}
		//If any portrait is missing, load them all
		if(portraits[0] == null || portraits[1] == null || portraits[2] == null){
			// The three portraits load in order. A failure leaves that portrait and the later ones
			// as they were, and an ImageItem with a null image shows no picture.
			try {
				portraits[0] = Image.createImage("/" + levelName + "portrait_red.png");
				portraits[1] = Image.createImage("/" + levelName + "portrait_blu.png");
				portraits[2] = Image.createImage("/" + levelName + "portrait_grn.png");
			} catch (Exception ex) {
				//If could not load the image, do nothing
			}
		}
		//Add the image to the form
		if (character == 0) {
			form.append(new ImageItem("", portraits[0], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		} else if (character == 1) {
			form.append(new ImageItem("", portraits[1], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		} else if (character == 2) {
			form.append(new ImageItem("", portraits[2], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		}
		StringItem lockItem = new StringItem("", "");
		lockItem.setLayout(Item.LAYOUT_CENTER);
		if (screenId != 48) {
			// unlocked[0] guards character 1 and unlocked[1] guards character 2; character 0 is
			// never locked.
			if (character == 1 && !unlocked[0]) {
				lockItem.setText(getString(19));
			}
			if (character == 2 && !unlocked[1]) {
				lockItem.setText(getString(19));
			}
			form.append(new Spacer(240,5));
			form.append(lockItem);
		}
		form.append(new Spacer(240,5));
		StringItem descriptionItem = new StringItem("", "");
		descriptionItem.setLayout(Item.LAYOUT_BOTTOM | Item.LAYOUT_CENTER);
		if (character == 0) {
			descriptionItem.setText(getString(30));
		} else if (character == 1) {
			descriptionItem.setText(getString(28));
		} else if (character == 2) {
			descriptionItem.setText(getString(32));
		}
		form.append(descriptionItem);
	}

	/**
	 * Null when the resource cannot be found or opening it throws.
	 */
	public InputStream openResource(String filename) {
		InputStream is = null;

		try {
			is = this.getClass().getResourceAsStream(filename);
		} catch (Exception ex) {
		}
		return is;
	}

	/**
	 * Counts the objects whose type is from 3 up to 26 inclusive.
	 */
	public int countBlocks() {
		int i;
		int count = 0;

		for (i = 0; i < objects.length; i++) {
			if (objects[i][0] >= 3 &&
					objects[i][0] < 27) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Reads block lvl of filename and places the players and objects on the current board;
	 * initBoard and resetState must have run first. Returns 1 on success and 0 if anything throws,
	 * such as for a missing file.
	 */
	public int loadLevel(String filename, int lvl, boolean loadExtra) {
		try {
			int i;
			InputStream is = openResource(filename);
			// Layout: byte 0 and 1 are skipped, 2 is numPlayers, 3 the goal kind, 4 to 7 the goal
			// value, 8 the enemy count, 9 the lives, 10 to 12 the first player, 13 to 15 the
			// second player, 16 the object count, then three bytes per object.
			byte[] data = readBlock(is, lvl);
			is.close();

			int ptr = 0;
			//discard compatibility
			ptr++;
			//get the number of players
			ptr++;
			byte numPlayers = data[ptr];
			ptr++;
			//get the goal kind
			goalKind = data[ptr];
			// The goal kind is also kept in pendingGoalKind for command 53.
			pendingGoalKind = goalKind;
			ptr++;
			//get the goal value
			goalValue = 
					((data[ptr+3] + 256) % 256) << (3 * 8) |
					((data[ptr+2] + 256) % 256) << (2 * 8) |
					((data[ptr+1] + 256) % 256) << (1 * 8) |
					((data[ptr] + 256) % 256);
			ptr += 4;
			//get enemy count
			enemyCount = data[ptr];
			ptr++;
			//get the lives
			byte lives = data[ptr];
			ptr++;
			//get first block X
			byte firstX = data[ptr];
			ptr++;
			//get first block Y
			byte firstY = data[ptr];
			ptr++;
			//get first block character
			byte firstCharacter = data[ptr];
			ptr++;
			//place first block
			placeObject(1, firstX, firstY, 0);
			//set the lives in table
			players[0][2] = lives;
			// The character is stored only when loadExtra is set; the lives are always stored.
			if (loadExtra == true) {
				players[0][1] = firstCharacter;
			}
			// The second player's bytes are always read, so the object count stays at offset 16.
			byte secondX = data[ptr];
			ptr++;
			//get second block Y
			byte secondY = data[ptr];
			ptr++;
			//get second block character
			byte secondCharacter = data[ptr];
			ptr++;
			//place second block
			if (numPlayers != -1) {
				placeObject(1, secondX, secondY, 1);
				//set the lives in table
				players[1][2] = lives;
				if (loadExtra) {
					players[1][1] = secondCharacter;
				}
			}
			//get number of objects
			byte objectCount = data[ptr];
			ptr++;
			// Each object is three signed bytes: x, y and type. Two objects use offsets 17 to 22.
			for (i = 0; i < objectCount; i++) {
				//get x
				byte posX = data[ptr];
				ptr++;
				//get y
				byte posY = data[ptr];
				ptr++;
				//get interactive object type
				byte ioType = data[ptr];
				ptr++;
				// An object whose cell is occupied is skipped.
				createObjectAt(ioType, posX, posY);
			}
			return 1;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Reads a level's header without touching the board. [0] is the goal kind and [1] the goal
	 * value; [2] is the byte at offset 12, and [3] the byte at offset 16, or -1 when numPlayers is
	 * -1. On any failure a one-element array holding 0 is returned.
	 */
	public int[] readLevelHeader(String filename, int lvl) {
		try {
			int ptr = 0;
			InputStream is = openResource(filename);
			byte[] data = readBlock(is, lvl);
			is.close();
			int[] header = new int[4];
			//discard
			ptr++;
					//get number of players
			ptr++;
			byte numPlayers = data[ptr];
			ptr++;
			//get the goal kind
			header[0] = data[ptr];
			ptr++;
			//get the goal value
			header[1] =
					((data[ptr+3] + 256) % 256) << (3 * 8) |
					((data[ptr+2] + 256) % 256) << (2 * 8) |
					((data[ptr+1] + 256) % 256) << (1 * 8) |
					((data[ptr] + 256) % 256);
			ptr += 4;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			header[2] = data[ptr];
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			if (numPlayers != -1) {
				header[3] = data[ptr];
			} else {
				header[3] = -1;
			}
			return header;
		} catch (Exception e) {
			return new int[1];
		}
	}

	/**
	 * Restores a game from record 10 in saveData's layout, with every int little-endian: the frame
	 * time byte, player 0's row, the objects table, the grid and the crane table. The record must
	 * exist, since the one-byte default has no data past offset 0.
	 */
	public int loadSaveData() {
		int ptr = 0;
		byte[] data = readRecord(10);
		//get the frame rate, zero keeps the current one
		byte savedFrameTime = data[ptr];
		// A 0 means the default 90 was saved, and the current frameTime is kept.
		if (savedFrameTime != 0) {
			frameTime = data[ptr];
		}
		ptr++;
		//skip the result row count
		ptr += 4;
		//get the result count
		int playerFieldCount =
				((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		// The field count gives the number of ints copied into players[0], so it must not exceed
		// the row's 20 fields.
		ptr += 4;
		int i, j;
		//result table
		for (i = 0; i < playerFieldCount; i++) {
			players[0][i] =
					((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
					((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
					((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
					((data[ptr] + 0x100) % 0x100);
			ptr += 4;
		}
		//key table
		int objectSlots = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		ptr += 4;
		int objectFields = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		ptr += 4;
		// objects and grid must already be allocated at least as large as the saved dimensions;
		// an overrun throws, since nothing here catches it.
		for (i = 0; i < objectSlots; i++) {
			for (j = 0; j < objectFields; j++) {
				objects[i][j] = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						((data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		//mapDataTable
		int gridColumns = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		ptr += 4;
		int gridRows = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		ptr += 4;
		for (i = 0; i < gridColumns; i++) {
			for (j = 0; j < gridRows; j++) {
				grid[i][j] = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						((data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		//enemy count
		enemyCount = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				((data[ptr] + 0x100) % 0x100);
		ptr += 4;
		//skip the enemy table sizes
		ptr += 4;
		// The crane table is read as a fixed 12 × 4, whatever sizes were stored.
		ptr += 4;
		for (i = 0; i < 12; i++) {
			for (j = 0; j < 4; j++) {
				enemies[i][j] = ((data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						((data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						((data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						((data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		return 0;
	}

	/**
	 * Besides writing record 10, this resets mode, groupCheckPending and goalKind before building
	 * the buffer.
	 */
	public int saveData() {
		// Make the save size
		int size;
		int i, j;
		mode = 1;
		groupCheckPending = true;
		goalKind = 0;
		// The 9 bytes are 1 for the frame time and 4 each for the two sizes of players; with 20
		// columns, row 0 adds 80 bytes and the enemy table adds 12 × 4 × 4 = 192.
		size = 9; // frame rate, result rows, result columns
		// With 20 fields per player row, this adds 80 bytes.
		size += players[0].length * 4;
		size += 4; // objects.length;
		size += 4; // objects[0].length;
		// Needs at least one row in objects, and likewise in grid below.
		size += objects.length * objects[0].length * 4;
		size += 4; // grid.length;
		size += 4; // grid[0].length;
		// Total for the 10 × 10 board: 9 + 80 + 8 + 102 × 10 × 4 + 8 + 400 + 12 + 192 = 4789
		// bytes. writeRecord needs twice that free.
		size += grid.length * grid[0].length * 4;
		size += 4; // enemyCount
		size += 4; // enemy table rows
		size += 4; // enemy table columns
		size += enemies.length * enemies[0].length * 4;
		byte[] data = new byte[size];
		int ptr = 0;
		//if frame rate defaults we should kill the frame rate
		int len;
		// The default 90 is stored as 0, which loadSaveData reads as keeping the current value; 45
		// is stored as 45.
		if (frameTime != 90) {
			//frame rate
			data[ptr] = (byte)(frameTime);
		} else {
			//kill frame rate
			data[ptr] = 0;
		}
		ptr++;
		//level data size arrays
		len = players.length;
		// The stored row count is 2, although only row 0 follows.
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//level data size scores
		len = players[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//score table
		for (i = 0; i < players[0].length; i++) {
			// size is reused here as a scratch value.
			size = players[0][i];
			data[ptr] = (byte)(size >>>  0);
			data[ptr + 1] = (byte)(size >>>  8);
			data[ptr + 2] = (byte)(size >>> 16);
			data[ptr + 3] = (byte)(size >>> 24);
			ptr += 4;
		}
		//key data size arrays
		len = objects.length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//key data size scores
		len = objects[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//key table
		for (i = 0; i < objects.length; i++) {
			for (j = 0; j < objects[0].length; j++) {
				size = objects[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		//map data size arrays
		len = grid.length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//map data size scores
		len = grid[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//map table
		for (i = 0; i < grid.length; i++) {
			for (j = 0; j < grid[0].length; j++) {
				size = grid[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		//enemy count
		len = enemyCount;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//enemy table rows
		data[ptr] = (byte)(12);
		data[ptr + 1] = (byte)(0);
		data[ptr + 2] = (byte)(0);
		data[ptr + 3] = (byte)(0);
		ptr += 4;
		//enemy table columns
		data[ptr] = (byte)(4);
		data[ptr + 1] = (byte)(0);
		data[ptr + 2] = (byte)(0);
		data[ptr + 3] = (byte)(0);
		ptr += 4;
		//enemy table data
		for (i = 0; i < 12; i++) {
			for (j = 0; j < 4; j++) {
				size = enemies[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		writeRecord(data, 10);
		return 0;
	}

	/**
	 * goalKind picks the goal type; any goal met sets goalReached and switches to game state 3, and
	 * unlisted values never do.
	 */
	public void checkGoal() {
		// Called on each state 2 frame. Kind 2 sums groups of size 3 and up, 6 compares play time,
		// 4 the score, 1 the lives, 5 the remaining blocks and 3 the full rows.
		long goal = goalValue;
		goalReached = false;
		switch (goalKind) {
			case 2: {
				// With a goal of 5, two groups of 3 and three groups of 4 make a sum of 5, which
				// meets it.
				if (achievements[0][3] + achievements[0][4] + achievements[0][5] + achievements[0][6] + achievements[0][7] + achievements[0][8] + achievements[0][9] >= goal) {
					goalReached = true;
				}
				break;
			}
			case 6: {
				if (playTime >= goalValue) {
					goalReached = true;
				}
				break;
			}
			case 4: {
				if (players[0][3] >= goalValue) {
					goalReached = true;
				}
				break;
			}
			case 1: {
				// Compares against the lives that loadLevel stored in players[0][2].
				if (players[0][2] >= goal) {
					goalReached = true;
				} else {
					// While below the lives goal, the game ends without success once no object of
					// type 18 is left.
					boolean blocksLeft = false;
					//scan for extra blocks left
					int i;
					for (i = 0; i < objects.length; i++) {
						if (objects[i][0] == 18) {
							blocksLeft = true;
							break;
						}
					}
					// When time runs past the bonus and no row of type 18 remains, the menu switch
					// happens even though goalReached stays false.
					if (blocksLeft == false) {
						//there are no extra blocks left
						setGameState(3);
					}
				}
				break;
			}
			case 5: {
				if (countBlocks() == 0) {
					goalReached = true;
				}
				break;
			}
			case 3: {
				if (achievements[0][1] >= goal) {
					goalReached = true;
				}
				break;
			}
		}
		if (goalReached == true) {
			setGameState(3);
		}
	}

	/**
	 * Maps game events to sound ids; events 0 to 3 play nothing.
	 */
	private void sendEventCode(int code) {
		switch (code) {
			case 4:
			case 5:
			case 6:
			case 7:
				soundManager.play(9);
				break;
			case 8:
			case 9:
				soundManager.play(10);
				break;
			case 12:
				soundManager.play(3);
				break;
			case 13:
				soundManager.play(4);
				break;
			case 14:
				soundManager.play(5);
				break;
			case 15:
				soundManager.play(6);
				break;
			case 16:
				soundManager.play(7);
				break;
			case 17:
				soundManager.play(-1);
				break;
			case 18:
				soundManager.play(8);
				break;
		}
	}

	
	
	/**
	 * Splits the text into lines that each fit within the given width, breaking at break
	 * characters where possible and at existing newlines. The newline characters are removed.
	 * @param text The text to be displayed, that may or may not already contain newlines.
	 * @param designFont The design font of the text within the designated space. This will serve to calculate
	 * 					 the metrics of the text.
	 * @param maxSpaceWidth The maximum width that any line within this text can be.
	 * @return The array of String objects containing the wrapped text, or a single placeholder
	 * string if the text has no width or a single character is wider than the space.
	 */
	public static String[] wrapText(String text, Font designFont, int maxSpaceWidth) {
		// Returns the placeholder when a single character is wider than the space or the text has
		// zero width.
		int textWidth = textWidth(text, designFont);
		if (maxSpaceWidth < maxCharWidth(text, designFont) || textWidth == 0) {
			return new String[]{"foobar"};
		}
		// Characters after which a line may break.
		char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
		String newText = "";
		int newLineWidth = 0;
		int lastBreakChar = -1;
		int startIndex = 0;
		int newLineMarkers = 0;
		int lastWordWidth = 0;
		int breakCharPoint = -1;
		int lastThatDidFit = 0;
		for (int i = 0; i < text.length(); ++i) {
			char currentChar = text.charAt(i);			
			// An existing newline that is not the last character ends the line, and a space right
			// after it is skipped too.
			if (currentChar == '\n' && i != text.length() - 1 && newLineWidth <= maxSpaceWidth) {
				newText += text.substring(startIndex, i);
				newText += "\n";
				++newLineMarkers;
				startIndex = i + 1;
				if(text.charAt(i+1) == ' ' && i+1 != text.length()-1){
					i++;
					i++;
					startIndex = i;
				}
				lastBreakChar = -1;
				newLineWidth = designFont.charWidth(text.charAt(i));	
				if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
					lastThatDidFit = i;
				}
			} else {
				newLineWidth += designFont.charWidth(currentChar);
				if(breakCharPoint == -1){
					lastWordWidth += designFont.charWidth(currentChar);
				}
				if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
					lastThatDidFit = i;
				}
				if(newLineWidth  > maxSpaceWidth && i == text.length()-1){
					breakCharPoint = i;
				}
				// Breaks now when the line is over twice the width, or over the width with no
				// break point seen, or when a break was deferred in breakCharPoint.
				if ((newLineWidth > maxSpaceWidth * 2) || ((newLineWidth > maxSpaceWidth) && lastBreakChar == -1) || breakCharPoint != -1) {
					
					// With a break point, the line ends after it if the last word fits, and
					// otherwise at the last character that fitted.
					if(lastBreakChar != -1){
						if(startIndex == lastBreakChar){
							lastThatDidFit++;
							newText += text.substring(startIndex, lastThatDidFit);
							i = lastThatDidFit;
							startIndex = lastThatDidFit;
						} else if (lastBreakChar < startIndex){
							newText += text.substring(lastBreakChar, startIndex);
							lastBreakChar++;
						} else {
							if(breakCharPoint != -1 && text.charAt(breakCharPoint) == ' '
									&& (lastWordWidth - designFont.charWidth(' ')) <= maxSpaceWidth){
								lastWordWidth -= designFont.charWidth(' ');
							}
							if(lastWordWidth <= maxSpaceWidth){
								lastBreakChar++;
								newText += text.substring(startIndex, lastBreakChar);
								i = lastBreakChar;
								startIndex = lastBreakChar;
							} else{
								lastThatDidFit++;
								newText += text.substring(startIndex, lastThatDidFit);
								i = lastThatDidFit;
								startIndex = lastThatDidFit;
							}
						}
						lastBreakChar = -1;
						breakCharPoint = -1;
						lastThatDidFit = 0;
						lastWordWidth = 0;
					} else{
						newText += text.substring(startIndex, i);
						startIndex = i;
					}
					// A space at the start of the new line is skipped.
					if(text.charAt(i) == ' '&& i != text.length()-1){
						i++;
						startIndex = i;
					}
					newLineWidth = designFont.charWidth(text.charAt(i));	
					if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
						lastThatDidFit = i;
					}

					newText += "\n";
					++newLineMarkers;
				}
			}
			// remember the latest break character that still fits
			if (i != text.length() - 1) {
				// Remembers the latest break character seen while the line still fits. One seen
				// after the overflow is recorded in breakCharPoint instead.
				for (int j = 0; j < breakChars.length; j++) {
					if (text.charAt(i) == breakChars[j]) {
						if (newLineWidth <= maxSpaceWidth) {
							if(text.charAt(i) == '\n'){
								lastBreakChar = i + 1;
							} else {
								lastBreakChar = i;
							}
							lastWordWidth = 0;
							breakCharPoint = -1;
						} else if (lastBreakChar != -1) {
							breakCharPoint = i;
						}
					}
				}
			}			
			// The rest of the text becomes the last line.
			if (i == text.length() - 1) {
				newText += text.substring(startIndex, i + 1);
				++newLineMarkers;
				newText += "\n";
			}
		}
		// Each newline in newText closes one line, and newLineMarkers counts them, so the array
		// has one slot per line.
		String[] textLines = new String[newLineMarkers];
		int startLineIndex = 0;
		int lineCount = 0;
		for (int i = 0; i < newText.length(); ++i) {
			if (newText.charAt(i) == '\n' && lineCount < textLines.length) {
				textLines[lineCount] = newText.substring(startLineIndex, i);
				startLineIndex = i + 1;
				++lineCount;
			}
		}
		return textLines;
	}

	/**
	 * Retrieves the maximum width of any single character in the text.
	 * @param text The text to be investigated.
	 * @param designFont The font this text will be rendered in.
	 * @return The width of the widest single character.
	 */
	public static int maxCharWidth(String text, Font designFont){
		// Returns 0 for null text.
		int charWidth = 0;
		if(text == null){
			return 0;
		}
		for(int i = 0; i < text.length(); i++){
			if(charWidth < designFont.charWidth(text.charAt(i))){
				charWidth = designFont.charWidth(text.charAt(i));
			}
		}
		return charWidth;
	}
	
	/**
	 * Calculates the total width of the text string passed in.
	 * @param text The text to be measured.
	 * @param designFont The Font this text will be rendered in.
	 * @return The total width of the text in pixels.
	 */
	public static int textWidth(String text, Font designFont){
		// Sum of the character widths; returns 0 for null text.
		int width = 0;
		if(text == null){
			return 0;
		}
		for(int i = 0; i < text.length(); i++){
			width += (designFont.charWidth(text.charAt(i)));
		}
		return width;
	}
}
