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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {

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
    int nextCommand = 0;
    boolean busy = false;
    boolean painting = false;
    private int lastComponentId;
    private Vector entities;
    private Vector items;
    private int screenId;
    private String[][] textFields;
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
    private Displayable currentDisplay;
    private List menuList;
    private Vector menuItemIds;
    private Form form;
    private Vector formItemIndexes;
    private boolean loading;
    private int lives;
    private int gameState;
    public static byte[] defaultData;
    public static byte[] playerStats;
    public static SoundManager gameData;
    byte modeByte = 1;
    int[][] levelMap = null;
    int[][] gridData;
    byte[][] byteGrid;
    boolean gridReady = false;
    Vector pendingList = new Vector();
    String statusText = new String("");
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
    long lastTime = 0L;
    long startTime = 0L;
    long frameTime = 0L;
    long pauseTime = 0L;
    /**
     * The arguments are FACE_SYSTEM, STYLE_BOLD and SIZE_MEDIUM.
     */
    Font boldFont = Font.getFont(0, 1, 0);
    long tickTime = 0L;
    // Key code followed by its mapped values
    int[][] keyMap = {{48, 0, 4, 0}, {49, 5, 0, 0}, {50, 4, 0, 0}, {51, 6, 0, 0}, {52, 2, 0, 0}, {53, 10, 0, 0},
            {54, 3, 0, 0}, {55, 0, 0, 0}, {56, 0, 0, 0}, {57, 0, 0, 0}, {42, 0, 0, 0}, {35, 0, 0, 0}, {-11, 0, 0, 0},
            {-12, 0, 0, 0}, {-6, 0, 0, 0}, {-7, 0, 0, 0}, {-1, 4, 4, 0}, {-2, 0, 4, 0}, {-3, 2, 4, 0}, {-4, 3, 4, 0},
            {-5, 10, 4, 0}};
    int[] charCodes = {205, 206, 207, 208, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
    int[] frameCodes = {0, 0, 120, 121, 122, 123, 124};
    int[][] levelResults = new int[2][20];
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
    int[][] animFrames = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0},
            {6, 0, 0}, {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0}, {12, 0, 0}, {13, 0, 0}, {14, 0, 0},
            {15, 0, 0}, {16, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    Ticker ticker = new Ticker(this);
    int bufferWidth = 48;
    int bufferHeight = 30;
    /**
     * 48 by 30 gives 1440 ints.
     */
    int[] pixelBuffer = new int[bufferWidth * bufferHeight];
    int bufferIndex = 0;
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
    Image[] images = new Image[3];
    private boolean imagesLoaded = false;
    int pauseCounter = 0;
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

    private boolean recordStoreExists(int i) {
        RecordStore recordstore = null;
        try {
            // Opening with create set to false throws when the store is absent, and that is the
            // only way this reports false.
            recordstore = RecordStore.openRecordStore("ByteStorage" + i, false);
        } catch (Exception e) {
            return false;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        return true;
    }

    private void deleteStore(int i) {
        if (!recordStoreExists(i)) {
            return;
        } else {
            try {
                RecordStore recordstore = RecordStore.openRecordStore("ByteStorage" + i, false);
                // Record 1 is removed before the store itself is deleted.
                if (recordstore.getNumRecords() == 1) {
                    recordstore.deleteRecord(1);
                }
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore("ByteStorage" + i);
            } catch (Exception e) {
            }
            return;
        }
    }

    private byte[] readRecord(int i) {
        RecordStore recordstore;
        recordstore = null;
        byte abyte0[];
        try {
            recordstore = RecordStore.openRecordStore("ByteStorage" + i, false);
            abyte0 = recordstore.getRecord(1);
        } catch (Exception e) {
            // Any failure, including a missing store, reads as a single zero byte.
            abyte0 = new byte[1];
            abyte0[0] = 0;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        return abyte0;
    }

    private void writeRecord(byte abyte0[], int i) {
        RecordStore recordstore = null;
        boolean flag = false;
        try {
            recordstore = RecordStore.openRecordStore("ByteStorage" + i, true);
            // If the store is empty, a one-byte placeholder is added so that record id 1 exists
            // for setRecord.
            if (recordstore.getNumRecords() < 1) {
                recordstore.addRecord(abyte0, 0, 1);
                flag = true;
            }
            // The data is written only if at least twice its length is free. Otherwise a
            // placeholder added just now is left, and flag stays set.
            if (recordstore.getSizeAvailable() >= abyte0.length * 2) {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
                flag = false;
            }
        } catch (Exception exception) {
            if (exception.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
            }
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
                // If the store holds only the placeholder, it is deleted after closing, so no
                // one-byte stub remains.
                if (flag) {
                    deleteStore(i);
                }
            } catch (Exception exception1) {
            }
        }
    }

    private boolean[] loadBooleans(int i, int j, boolean flag) {
        boolean aflag[] = new boolean[j];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("BooleanStorage" + i, false);
            byte abyte0[] = recordstore.getRecord(1);
            for (int k = 0; k < j; k++) {
                // A stored 0 means true; saveBooleans writes the inverse.
                if (abyte0[k] == 0) {
                    aflag[k] = true;
                }
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            // A missing store or a record shorter than j fills every slot with the default and
            // writes it back.
            for (int l = 0; l < j; l++) {
                aflag[l] = flag;
            }
            saveBooleans(aflag, i);
        }
        return aflag;
    }

    private void saveBooleans(boolean aflag[], int i) {
        byte abyte0[] = new byte[aflag.length];
        for (int j = 0; j < aflag.length; j++) {
            abyte0[j] = (byte) (aflag[j] ? 0 : 1);
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("BooleanStorage" + i, true);
            // The loop adds placeholders until record 1 exists, then the full array overwrites it.
            while (recordstore.getNumRecords() < 1) {
                recordstore.addRecord(abyte0, 0, 1);
            }
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private void loadLanguage(String s) {
        String s1 = s.toUpperCase();
        try {
            InputStream inputstream = getClass().getResourceAsStream("lang/" + s1 + ".lng");
            byte abyte0[] = new byte[2];
            inputstream.read(abyte0, 0, 2);
            // The first two bytes give the file length, little-endian, including those two bytes;
            // (b + 256) % 256 turns a signed byte into 0..255. For example, bytes 16 and 1 give
            // 272, so 270 bytes follow.
            int i = ((abyte0[1] + 256) % 256 << 8 | (abyte0[0] + 256) % 256) - 2;
            byte abyte1[] = new byte[i];
            // langData is replaced only when the whole body is read. A short read or a missing
            // resource leaves the previous data in place.
            if (inputstream.read(abyte1) == i) {
                langData = abyte1;
            }
        } catch (Exception exception) {
        }
    }

    // First byte of the language data selects the text encoding: 0 single byte, 1 UTF-16LE, 2 UTF-8
    public static String getString2(int i) {
        // The offset table starts at byte 1, right after the encoding byte. String i runs from the
        // 16-bit little-endian offset at entry i+1 up to the offset at entry i+2. For i = 0 these
        // are bytes 3-4 and bytes 5-6.
        i++;
        int j = i * 2;
        if (j < 0 || j >= langData.length) {
            return "";
        }
        int k = (langData[j + 4] + 256) % 256 << 8 | (langData[j + 3] + 256) % 256;
        int l = (langData[j + 2] + 256) % 256 << 8 | (langData[j + 1] + 256) % 256;
        byte abyte0[] = new byte[k - l];
        System.arraycopy(langData, l, abyte0, 0, abyte0.length);
        switch (langData[0]) {
            default:
                break;

            case 0:
                String s1 = new String();
                for (int i1 = 0; i1 < abyte0.length; i1++) {
                    s1 = s1 + (char) (abyte0[i1] >= 0 ? abyte0[i1] : 256 + abyte0[i1]);
                }
                // Each byte becomes a char from 0 to 255. A carriage return is stored as a line
                // break throughout.
                return s1.replace('\r', '\n');

            case 1:
                StringBuffer stringbuffer = new StringBuffer(abyte0.length / 2);
                // Bytes are taken as little-endian pairs, and an odd trailing byte is dropped.
                for (int j1 = 0; j1 < abyte0.length - 1; j1 += 2) {
                    stringbuffer.append((char) ((abyte0[j1 + 1] + 256) % 256 << 8 | (abyte0[j1] + 256) % 256));
                }
                return stringbuffer.toString().replace('\r', '\n');

            case 2:
                // readUTF expects a two-byte big-endian length in front, so one is built here. A
                // body over 65535 bytes would get a wrapped length.
                byte abyte1[] = new byte[abyte0.length + 2];
                abyte1[0] = (byte) (abyte0.length >>> 8);
                abyte1[1] = (byte) abyte0.length;
                System.arraycopy(abyte0, 0, abyte1, 2, abyte0.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(abyte1)).readUTF().replace('\r', '\n');
                } catch (Exception exception) {
                }
                break;
        }
        // An unknown encoding byte or malformed UTF-8 gives null, not an empty string.
        return null;
    }


    protected void startApp() {
        if (screenId == -1) {
            changeScreen(1);
            // infoStrings[3] has one element, so screenArea must be 0 here.
            GameScreen.screenArea = infoStrings[3][GameScreen.screenArea];
        } else if (screenId == 11) {
            // Slots 17 and 18 of both result rows are cleared on resume as well as in pauseApp,
            // and the two must stay in step.
            levelResults[0][17] = 0;
            levelResults[0][18] = 0;
            levelResults[1][17] = 0;
            levelResults[1][18] = 0;
            canvas.drawing = true;
            // The loop is restarted only when its thread has ended, so a resume never starts a
            // second loop.
            if (!canvas.thread.isAlive()) {
                canvas.startLoop(true, true);
                Display.getDisplay(this).setCurrent(canvas);
            }
            if (gameState == 2) {
            }
        }
    }

    protected void pauseApp() {
        paused = true;
        canvas.drawing = false;
        levelResults[0][17] = 0;
        levelResults[0][18] = 0;
        levelResults[1][17] = 0;
        levelResults[1][18] = 0;
    }

    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    public void tickPause() {
        // paused is set only once pauseCounter has run down to zero.
        if (pauseCounter > 0) {
            pauseCounter--;
        } else {
            paused = true;
        }
    }

    public void onIdle() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // Events from any displayable other than the current one are dropped.
        if (displayable != currentDisplay) {
            return;
        }
        // Priority 500 acts as a select, like the list's own select command. Nothing is dispatched
        // when no entry is selected.
        if (command == List.SELECT_COMMAND || command.getPriority() == 500) {
            if (menuList.getSelectedIndex() > -1) {
                dispatchCommand(((Integer) menuItemIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
            }
        } else {
            dispatchCommand(command.getPriority() & 0x3fff, command.getCommandType() == 2);
        }
    }

    private Displayable buildScreen(int i) {
        Displayable displayable = null;
        int j = 0;
        Item item = null;
        // Entries are (layout word, screen word) pairs. Only pairs whose low ten bits match screen
        // i are used, and the whole table is scanned every time.
        for (int k = 0; k < screenData.length; k = k + 2) {
            int l = screenData[k];
            int i1 = screenData[k + 1];
            if (i != (i1 & 0x3ff)) {
                // j counts text fields within the current run of matching entries. It restarts at
                // any foreign entry, so it indexes textFields[i] in table order.
                j = 0;
                continue;
            }
            // The low four bits of the layout word give the kind of component. Commands, text
            // fields and items attach to the most recent canvas, form or list built in this pass.
            switch (l & 0xf) {
                case 0:
                    if (canvas == null) {
                        canvas = new GameScreen(this, l >>> 14, i1 & 0x3c00 | l >> 4 & 0x3ff);
                    } else {
                        canvas.frameDelay = l >>> 14;
                        canvas.mode = i1 & 0x3c00 | l >> 4 & 0x3ff;
                    }
                    displayable = canvas;
                    displayable.setCommandListener(this);
                    lastComponentId = l;
                    break;

                case 1:
                    form = new Form(getString2(l >> 4 & 0x3ff));
                    displayable = form;
                    displayable.setCommandListener(this);
                    formItemIndexes = new Vector();
                    lastComponentId = l;
                    break;

                case 2:
                    int j1;
                    // These map the stored kind to List types: 1 is IMPLICIT, 2 is EXCLUSIVE and 3
                    // is MULTIPLE. List rejects 0, so the constructor throws, the error is
                    // swallowed, and no list is set.
                    switch (l >> 4 & 0xf) {
                        case 1:
                            j1 = 3;
                            break;

                        case 2:
                            j1 = 1;
                            break;

                        case 3:
                            j1 = 2;
                            break;

                        default:
                            j1 = 0;
                            break;
                    }
                    try {
                        menuList = new List(getString2(l >> 8 & 0x3ff), j1);
                        menuItemIds = new Vector();
                        displayable = menuList;
                        displayable.setCommandListener(this);
                        lastComponentId = l;
                    } catch (Exception exception) {
                    }
                    break;

                case 3:
                    int k1;
                    // A value of 1 in the top bits of the screen word makes the command type BACK.
                    // Anything else gives SCREEN. commandAction passes the BACK case on as the
                    // boolean flag.
                    switch (i1 >>> 20) {
                        case 1:
                            k1 = 2;
                            break;

                        default:
                            k1 = 1;
                            break;
                    }
                    // The priority carries the action id. Both commandAction methods mask it to 14
                    // bits before dispatching.
                    displayable.addCommand(new Command(getString2(l >> 4 & 0x3ff), k1, l >>> 24 << 13 | i1 & 0x3c00 | l >> 14 & 0x3ff));
                    break;

                case 4:
                    int i2;
                    // These map onto TextField constraints: ANY, EMAILADDR, NUMERIC, PASSWORD
                    // (65536), PHONENUMBER and URL. The maximum size comes from bits 14-21.
                    switch (l >>> 22) {
                        case 0:
                            i2 = 0;
                            break;
                        case 1:
                            i2 = 1;
                            break;
                        case 2:
                            i2 = 2;
                            break;
                        case 3:
                            i2 = 65536;
                            break;
                        case 4:
                            i2 = 3;
                            break;
                        case 5:
                            i2 = 4;
                            break;

                        default:
                            i2 = 0;
                            break;
                    }
                    // The form position sits in the low 8 bits and the screen word's upper bits
                    // are above it. A form with more than 255 items would spill into those bits.
                    formItemIndexes.addElement(new Integer(form.size() | i1 >>> 10 << 8));
                    form.append(new TextField(getString2(l >> 4 & 0x3ff), textFields[i][j], l >> 14 & 0xff, i2));
                    j++;
                    break;

                case 5:
                    // When a form exists, text goes onto the form, not the list.
                    if (form != null) {
                        form.append(getString2(l >> 4 & 0x3ff));
                        break;
                    }
                    if (menuList != null) {
                        menuList.append(getString2(l >> 4 & 0x3ff), null);
                        // menuItemIds stays parallel to the list entries, so a selected index maps
                        // straight to its action id.
                        menuItemIds.addElement(new Integer(l >> 14 & 0x3ff | i1 & 0x3c00));
                    }
                    break;

                case 6:
                    Alert alert = new Alert(getString2(l >> 4 & 0x3ff));
                    if (i == 8) {
                        char ac[] = new String("04-08-2006").toCharArray();
                        alert.setString("(c) 20" + ac[6] + ac[7] + " " + getString2(l >> 14 & 0x3ff) + "\n" + getAppProperty("MIDlet-Version"));
                    } else {
                        alert.setString(getString2(l >> 14 & 0x3ff));
                    }
                    // The top byte counts 50 ms steps; for example, 40 gives 2000 ms. Zero gives
                    // -2, which is Alert.FOREVER.
                    int j2 = (l >>> 24) * 50;
                    alert.setTimeout(j2 != 0 ? j2 : -2);
                    displayable = alert;
                    break;

                case 7:
                    if (form != null) {
                        switch (l >> 14 & 0x3ff) {
                            default:
                                item = new ImageItem(getString2(l >> 4 & 0x3ff), null, 0, getString2(i1 >> 14 & 0x3ff));
                                form.append(item);
                                break;
                        }
                    }
                    break;

                case 8:
                    if (form != null) {
                        item = new StringItem(getString2(l >> 4 & 0x3ff), getString2(i1 >> 14 & 0x3ff), 0);
                        form.append(item);
                    }
                    break;
            }
            if (item != null) {
                item.setItemCommandListener(this);
            }
        }

        return displayable;
    }

    private void showScreen(int i) {
        Display.getDisplay(this).setCurrent(buildScreen(i));
    }

    public void commandAction(Command command, Item item) {
        // Item commands are handled only while a form is current. The check compares class names,
        // so a platform form class not listed here is ignored.
        if (!currentDisplay.getClass().getName().equals("javax.microedition.lcdui.Form") && !currentDisplay.getClass().getName().equals("com.siemens.mp.lcdui.Form")) {
            return;
        } else {
            dispatchCommand(command.getPriority() & 0x3fff, false);
            return;
        }
    }

    private int indexOfId(int i) {
        for (int j = 0; j < entities.size(); j++) {
            if (((Integer) entities.elementAt(j)).intValue() >>> 8 == i) {
                return j;
            }
        }

        return -1;
    }

    private void putValue(int i, int j) {
        // The id goes in the upper bits and the value in the low 8. A value over 255 would
        // overwrite id bits, and getValue2 returns it masked to 0..255.
        int k = j | i << 8;
        int l = indexOfId(i);
        if (l == -1) {
            entities.addElement(new Integer(k));
        } else {
            entities.setElementAt(new Integer(k), l);
        }
    }

    private int getValue2(int i) {
        int j = indexOfId(i);
        if (j == -1) {
            // An id that was never stored reads as 0.
            return 0;
        } else {
            return ((Integer) entities.elementAt(j)).intValue() & 0xff;
        }
    }

    public void pushScreen(int i) {
        items.addElement(new Integer(i));
    }

    private int popScreen() {
        // An empty stack throws here.
        int i = ((Integer) items.lastElement()).intValue();
        items.removeElement(items.lastElement());
        return i;
    }

    public void changeScreen(int i) {
        // The old screen is kept in nextCommand. commitForm runs while screenId still names the
        // screen being left.
        nextCommand = screenId;
        commitForm();
        screenId = i;
        enterScreen();
    }

    public void navigateTo(int i, boolean flag) {
        commitForm();
        loading = flag;
        // lives takes the target screen id here.
        lives = i;
        screenId = i;
        enterScreen();
    }

    public void setMenuMode(int i) {
        onIdle2();
        gameState = i;
        updateStage();
    }

    private String mapLocale(String s) {
        String s1[] = {
            "ar-AR", "ar", "pt-BR", "pt-br", "bg-BG", "bg", "ca-CA", "ca", "hr-HR", "hr", "cs-CS", "cs", "da-DA", "da", "nl-NL", "nl", "en-US", "en", "et-ET", "et",
            "fa-FA", "fa", "fi-FI", "fi", "fr-FR", "fr", "de-DE", "de", "el-EL", "el", "he-HE", "he", "hi-HI", "hi", "hu-HU", "hu", "id-ID", "id",
            "it-IT", "it", "lv-LV", "lv", "lt-LT", "lt", "ms-MS", "ms", "no-NO", "no", "pl-PL", "pl", "pt-PT", "pt", "ro-RO", "ro", "ru-RU", "ru",
            "sr-SR", "sr", "zh-CN", "zh", "sk-SK", "sk", "sl-SL", "sl", "es-ES", "es", "sv-SV", "sv", "tl-TL", "tl", "th-TH", "th", "zh-TW", "zh-tw",
            "tr-TR", "tr", "uk-UK", "uk", "ur-UR", "ur", "vi-VI", "vi"
        };
        // Entries are pairs of platform locale and language file name. An unmatched locale is
        // returned unchanged, and loadLanguage uppercases the result.
        for (int i = 0; i < s1.length; i += 2) {
            if (s.equals(s1[i])) {
                return s1[i + 1];
            }
        }

        return s;
    }

}
