import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * Takes 1 or 0: screens 49 and 63 set 1, and screen 78 sets 0. Screen 17 adds a fourth entry
     * only for 1, and screen 65 picks its title from it.
     */
    byte mode = 1;
    // resource subfolder prefix used when loading images
    String currentLevelName = new String("");
    int cursorX = 0;
    long elapsedTime = 0;
    long frameTime = 0;
    /**
     * Holds one entry per level, 14 in all, and its length also caps how far record 11 can
     * advance. Entries equal to 127 take their goal text from the level header.
     */
    int[] costLimits = { 205, 206, 207, 208,127,127,127 ,127,127,127,127,
	127,127,127
    };
    /**
     * Indexed by the goal kind read from a level header, 0 to 6.
     */
    int[] keyActions = { 0, 0, 120, 121, 122, 123, 124 };
    int[][] levelResults = new int[2][20];
    int[][] achievements = new int[2][10];
    SpriteRenderer renderer = new SpriteRenderer(this);
    private int gaugeIndex = -1;

    int difficulty;
    int gameMode;
    int speedLevel;
    /* General high score */
    int bestScore;
    /* Last unlocked stage */
    int scrollX = 0;
    /* Current level */
    int currentLevel;
    /**
     * Also passed as the selection flags of the level list, with one flag per entry.
     */
    public boolean[] unlocked;
    Image[] images = new Image[3];
    private boolean flagX = false;
    int pauseCounter = 0;
    int lastScore;
    int[] highScores = new int[10];
    /* User interface */
    private int screenId;
    private Vector items;
	private int lastComponentId;
	public GameScreen canvas;
	private boolean loading;
	private int gameState;
	public static byte[] playerStats;
	public static SoundManager gameData;
	private Displayable currentDisplay;
	private List menuList;
	private Vector menuItemIds;
	private Form form;
	boolean alternate = false;



    /**
     * Builds the display for screenId, fills it according to the screen and then shows it. When
     * loading is set, it shows the loading screen 13 and starts a LevelLoader thread instead.
     */
    private void showCurrentScreen() {
        Displayable disFwd = null;
        Thread t = null;
        if (loading == true) {
            // Paints the whole 240x320 area in the renderer's current colour before the loading
            // screen takes over.
            renderer.graphics.fillRect(0, 0, 240, 320);
            t = new LevelLoader(this);
            // Forcing screen 13 means no case below matches; only the display switch and the
            // loader thread run.
            screenId = 13;
            disFwd = buildScreen(screenId);
            ((GameScreen) disFwd).startLoop(false, true);
        } else if (screenId != 11) {
            // Screen 11 is skipped here because its own case builds it and keeps the result in
            // canvas.
            disFwd = buildScreen(screenId);
        }
        switch (screenId) {
        case 1:
            ((GameScreen) disFwd).startLoop(true, true);
            break;
        case 2:
            ((GameScreen) disFwd).startLoop(true, true);
            break;
        case 3:

                    // Sound 0 plays before the game loop starts.
                    gameData.play(0);
            ((GameScreen) disFwd).startLoop(true, true);
            break;
        case 4:
            frameTime = 90;
            pauseCounter = 0;
                if (items != null)
                items.removeAllElements();

            // A zero in record 11 means no stage has been stored yet, so at least stage 1 stays
            // open.
            scrollX = readRecord(11)[0];
            if (scrollX == 0)
                scrollX = 1;
            break;
        case 5: {
            flagX = true;
            byte[] tempBest = readRecord(2);
            if (tempBest[0] != 0)
                bestScore = ((tempBest[3] + 256) % 256) << 24 | ((tempBest[2] + 256) % 256) << 16 | ((tempBest[1] + 256) % 256) << 8 | ((tempBest[0] + 256) % 256);
           form.append(" " + getString2(162) + '\n' + "  " + bestScore);
            if (bestScore > 0) {
                ((Displayable) form).addCommand(new Command(getString2(40), Command.SCREEN, 59));
            } else {
                ((Displayable) form).addCommand(new Command(getString2(140), Command.SCREEN, 1028));
            }
            break;
        }
        case 6: {
            Image iff = loadImage("/", "i.p", 1);
            Image ifn = loadImage("/", "i.p", 0);
            if (iff == null || ifn == null) {

                // Without both icons the menu is left unchanged, and the method returns before the
                // display is switched.
                return;
            } else {
                Image iffs;
                if (playerStats[1] > 0) {
                    iffs = iff;
                } else {
                    iffs = ifn;
                }
                // Entries not found in the list (index -1) are skipped. The first icon is chosen
                // here when playerStats[1] is above zero; entry 113 uses it only when
                // playerStats[2] is exactly 1.
                int pos = indexOfItem(menuList, getString2(185));
                if (pos != -1)
                    menuList.set(pos, getString2(185), iffs);

                Image idfs;
                if (playerStats[2] == 1) {
                    idfs = iff;
                } else {
                    idfs = ifn;
                }
                pos = indexOfItem(menuList, getString2(113));
                if (pos != -1)
                    menuList.set(pos, getString2(113), idfs);
            }
            break;
        }
        case 7:
            difficulty = 0;
            break;
        case 8: {
            StringBuffer credits = new StringBuffer(getString2(209));
            String www[] = { "www.", "toy-", "box.", "example" };
            String tmp = "";
            Font f = Font.getDefaultFont();
            // The address is broken up only when its full width reaches 230 pixels, which leaves a
            // margin on the 240-pixel screen.
            if (f.stringWidth("www.toy-box.example") >= 230) {
                int neu = 0;
                int sep[] = new int[4];
                sep[0] = f.stringWidth(www[0]);
                sep[1] = f.stringWidth(www[1]);
                sep[2] = f.stringWidth(www[2]);
                sep[3] = f.stringWidth(www[3]);
                // wrap the address onto several lines where it is too wide
                for (int i = 0; i < www.length; i++) {
                    // Starts a new line before any fragment that would overrun 230 pixels, so a
                    // fragment wider than that still gets a line of its own.
                    if (neu + sep[i] > 230) {
                        tmp += '\n';
                        neu = 0;
                    }
                    tmp += www[i];
                    neu += sep[i];
                }
                int pos;
                // 19 is the length of the address, and every occurrence of it is replaced with the
                // wrapped text.
                while ((pos = credits.toString().indexOf("www.toy-box.example")) != -1) {
                    credits.delete(pos, pos + 19);
                    credits.insert(pos, tmp);
                }
            }
            int pos = credits.toString().indexOf("%1%");
            if (pos != -1) {
                // Three deletions at the same position remove the three characters of "%1%".
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.insert(pos, getAppProperty("MIDlet-Version") + " " + "LG2");
            }
            // second placeholder
            pos = credits.toString().indexOf("%2%");
            // Three deletions at the same position remove the three characters of "%2%".
            if (pos != -1) {
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
                credits.deleteCharAt(pos);
            }
            credits.insert(pos, "2006" + " - " + "08" + " - " + "04");
            form.append(credits.toString());
            break;
        }

        case 9:
            navigateTo(11, true);
            break;

        case 11:
            canvas = (GameScreen) buildScreen(screenId);
            canvas.startLoop(true, true);
            disFwd = canvas;

            setMenuMode(1);
            break;

        case 16:
        case 38:
        case 48:
        case 51:
        case 74:
        case 81:
        case 82:
            showCharacterForm(screenId);
            break;
        case 17:
            // Releases the three cached images before this screen is filled.
            images[0] = images[1] = images[2] = null;
            menuList.append(getString2(56), null);
            menuItemIds.addElement(new Integer(14));
            menuList.append(getString2(128), null);
            menuItemIds.addElement(new Integer(14));
            menuList.append(getString2(54), null);
            menuItemIds.addElement(new Integer(14));
            // The fourth entry appears only when mode is 1; all entries are routed to id 14.
            if (mode == 1) {
                menuList.append(getString2(63), null);
                menuItemIds.addElement(new Integer(14));
            }
            break;

        case 39: {
            flagX = false;
            loadImage("/", "i.p", 0);
            Image[] linksAct = new Image[5];
            Image[] linksPas = new Image[5];
            // The first two icons come from the current level's subfolder, the rest from the root.
            linksAct[0] = loadImage("/" + currentLevelName, "i.p", 8);
            linksAct[1] = loadImage("/" + currentLevelName, "i.p", 10);
            linksAct[2] = loadImage("/", "i.p", 2);
            linksAct[3] = loadImage("/", "i.p", 4);
            linksAct[4] = loadImage("/", "i.p", 6);
            linksPas[0] = loadImage("/" + currentLevelName, "i.p", 9);
            linksPas[1] = loadImage("/" + currentLevelName, "i.p", 11);
            linksPas[2] = loadImage("/", "i.p", 3);
            linksPas[3] = loadImage("/", "i.p", 5);
            linksPas[4] = loadImage("/", "i.p", 7);

	    /* set the icons */
            for (int i = 0; i < menuList.size(); i++) {
                // unlocked needs at least as many entries as the list, and the list may hold at
                // most five entries, since both icon arrays hold five images. The same array then
                // marks which entries are selected.
                if (unlocked[i] == true) {
                    menuList.set(i, menuList.getString(i), linksAct[i]);
                } else {
                    menuList.set(i, menuList.getString(i), linksPas[i]);
                }
            } menuList.setSelectedFlags(unlocked);
            break;
        }

        case 44:
            ImageItem actionImg;
            try {
                // A failed image load or append ends the page early, and items appended before the
                // failure stay on the form.
                actionImg = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 2), Item.LAYOUT_TOP, "");
            form.append(actionImg);
            Spacer spacer2 = new Spacer(240, 5);

                form.append(spacer2);

                    form.append(getString2(188));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg2 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 7), Item.LAYOUT_TOP, "");
            form.append(actionImg2);
            spacer2 = new Spacer(240, 5);

                form.append(spacer2);
                form.append(getString2(189));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg3 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 36), Item.LAYOUT_TOP, "");
            form.append(actionImg3);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(192));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg4 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 37), Item.LAYOUT_TOP, "");
            form.append(actionImg4);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(194));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg5 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 38), Item.LAYOUT_TOP, "");
            form.append(actionImg5);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(191));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg6 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 39), Item.LAYOUT_TOP, "");
            form.append(actionImg6);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(190));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg7 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 40), Item.LAYOUT_TOP, "");
            form.append(actionImg7);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(195));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg8 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 41), Item.LAYOUT_TOP, "");
            form.append(actionImg8);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(193));

            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg9 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 34), Item.LAYOUT_TOP, "");
            form.append(actionImg9);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(143));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg10 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 16), Item.LAYOUT_TOP, "");
            form.append(actionImg10);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(11));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            ImageItem actionImg11 = new ImageItem("", loadImage("/" + currentLevelName, "i.p", 21), Item.LAYOUT_TOP, "");
            form.append(actionImg11);
            spacer2 = new Spacer(240, 5);
                form.append(spacer2);
                form.append(getString2(42));
            spacer2 = new Spacer(240, 20);
                form.append(spacer2);

            } catch (Exception e) {
            }
            break;

        case 46:
            try {

                // Each keyMap row holds a key code and an action. Rows with an action list the
                // action's text and the key's label. Codes 48 to 57 and 35 are the character codes
                // of '0'..'9' and '#'. Codes with no case here fall back to string 0.
                for (int i = 0; i < keyMap.length; i++) {
                    if (keyMap[i][1] != 0) {
                        int actionString = 0;
                        int keyString = 0;
                                switch (keyMap[i][0]) {
                                case -1:
                                    actionString = 97;
                                    break;
                                case -2:
                                    actionString = 94;
                                    break;
                                case -3:
                                    actionString = 95;
                                    break;
                                case -4:
                                    actionString = 96;
                                    break;
                                case -5:
                                    actionString = 93;
                                    break;
                                case -6:
                                    actionString = 183;
                                    break;
                                case -7:
                                    actionString = 184;
                                    break;
                                case -12:
                                    actionString = 110;
                                    break;
                                case 48:
                                    actionString = 98;
                                    break;
                                case 49:
                                    actionString = 99;
                                    break;
                                case 50:
                                    actionString = 100;
                                    break;
                                case 51:
                                    actionString = 101;
                                    break;
                                case 52:
                                    actionString = 102;
                                    break;
                                case 53:
                                    actionString = 103;
                                    break;
                                case 54:
                                    actionString = 104;
                                    break;
                                case 55:
                                    actionString = 105;
                                    break;
                                case 56:
                                    actionString = 106;
                                    break;
                                case 57:
                                    actionString = 107;
                                    break;
                                case 35:
                                    actionString = 108;
                                    break;
                                default:
                                    break;
                                }

                        switch (keyMap[i][1]) {
                        case 10:
                            keyString = 1;
                            break;
                        case 2:
                            keyString = 129;
                            break;
                        case 5:
                            keyString = 90;
                            break;
                        case 4:
                            keyString = 89;
                            break;
                        case 6:
                            keyString = 91;
                            break;
                        case 3:
                            keyString = 130;
                            break;
                        default:
                            break;
                        }
                        String string1 = getString2(actionString);

                        form.append(string1 + ":\n" + getString2(keyString));
                        Spacer spacer1 = new Spacer(240, 10);
                        form.append(spacer1);
                    } else {
                        // Rows without an action are listed only for codes -12 and 35, each with a
                        // fixed text; all other such rows are left out.
                        int actionString = 0;
                        int keyString = 0;

                        switch (keyMap[i][0]) {
                        case -12:
                            actionString = 110;
                            keyString = 62;
                            break;
                        case 35:
                            actionString = 108;
                            keyString = 142;
                            break;
                        default:
                            break;
                        }
                                if (keyString != 0) {
                                    String string1 = getString2(actionString);
                                    form.append(string1 + ":\n" + getString2(keyString));
                        Spacer spacer1 = new Spacer(240, 10);
                        form.append(spacer1);

                    }
                }

            }

            } catch (Exception e) {
            }
            break;

        case 47: {
            String title;

                    if (gameMode == 17)
                        title = getString2(186);
                    else
                        title = getString2(10);

            ((Displayable) form).setTitle(title);

            Spacer fill2 = new Spacer(240, 106);
            form.append(fill2);

            Gauge productGauge;
                    if (gameMode == 17) {

                        // Scales the stat onto a 0..10 gauge: a value of 75 shows as 7.
                        productGauge = new Gauge("", true, 10, playerStats[1] / 10);
                    } else {
                        productGauge = new Gauge("", true, 10, playerStats[0] / 10);
                    }

            productGauge.setLayout(Item.LAYOUT_VCENTER);
            // gaugeIndex keeps the gauge's position within the form.
            gaugeIndex = form.append(productGauge);
                break;

            }

        case 49:
        case 63:
            mode = 1;
            break;

        case 50:
            cursorX = 0;
            elapsedTime = 0L;

            // Adds one entry per unlocked stage, numbered from 1, and preselects the last and
            // newest one.
            for (int i = 1; i <= scrollX; i++) {
                menuList.append(getString2(119) + " " + i, null);
                menuItemIds.addElement(new Integer(29));
            }
            menuList.setSelectedIndex(menuList.size() - 1, true);
            break;

        case 52: {
                    String title = "";
                    // speedLevel must be 0 to 4; any other value leaves both the title and the
                    // delay text empty.
                    switch (speedLevel) {
                    case 0:
                        title = getString2(14);
                        break;
                    case 1:
                        title = getString2(15);
                        break;
                    case 2:
                        title = getString2(16);
                        break;
                    case 3:
                        title = getString2(17);
                        break;
                    case 4:
                        title = getString2(18);
                        break;
                    }
                    ((Form) form).setTitle(title);
                    String delay = "";
                    switch (speedLevel) {
                    case 0:
                        delay = "500";
                        break;
                    case 1:
                        delay = "1500";
                        break;
                    case 2:
                        delay = "1000";
                        break;
                    case 3:
                        delay = "2000";
                        break;
                    case 4:
                        delay = "4000";
                        break;
                    }
                    Spacer fill = new Spacer(240, 10);
                    form.append(fill);
                    StringItem itemDiff = new StringItem("", getString2(19));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(itemDiff);
                    fill = new Spacer(240, 10);
                    form.append(fill);
                    itemDiff = new StringItem("", getString2(8));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(itemDiff);
                    itemDiff = new StringItem("", "" + delay + " " + getString2(149));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(itemDiff);
                    break;
        }

        case 53: {
                    String title = "";
                    // Speeds 2 to 4 also add a picture, and an image that is missing or unreadable
                    // is simply left out.
                    switch (speedLevel) {
                    case 0:
                        title = getString2(14);
                        break;
                    case 1:
                        title = getString2(15);
                        break;
                    case 2:
                        title = getString2(16);
                        try {
                            form.append(new ImageItem("", Image.createImage("/s.jpg"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        title = getString2(17);
                        try {
                            form.append(new ImageItem("", Image.createImage("/r.png"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        break;
                    case 4:
                        title = getString2(18);
                        Image speedImage = null;
                        try {
                            speedImage = Image.createImage("/m.gif");
                        } catch (Exception e) {
                        }
                        if (speedImage != null) {
                            form.append(new ImageItem("", speedImage, Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        }
                        break;
                    }
                    ((Form) form).setTitle(title);
                    break;
        }

        case 62: {
            ((Displayable) form).setTitle(getString2(119) + " " + (currentLevel + 1));

                    form.append(getString2(costLimits[currentLevel]));
            // Only levels whose costLimits entry is 127 read their goal from the /m.p header.
            // specs[0] indexes keyActions and must lie in 0..6: kind 5 shows the label alone, kind
            // 6 a time in milliseconds, and other kinds a plain number.
            if (costLimits[currentLevel] == 127) {
                int[] specs = readLevelHeader("/m.p", currentLevel);
                if (specs[0] == 5) {
                    form.append(getString2(keyActions[specs[0]]));
                } else if (specs[0] == 6) {
		    /* get time */
                    long seconds = specs[1] / 1000;
                    // Splits a millisecond count into mm:ss digits. For example, specs[1] = 125000
                    // gives seconds 125, tensSec 0 and onesSec 5. The whole minutes, 120, taken
                    // modulo 59 give 2, so the text reads 02:05. The modulo-59 step yields the
                    // right minute count only up to 58 minutes.
                    int tensSec = (int) seconds % 60;
                    tensSec /= 10;
                    int onesSec = (int) seconds % 10;
                    long secondsLeft = seconds - (seconds % 60);
                    secondsLeft = secondsLeft % 59;
                    int minTensLeft = (int) secondsLeft / 10;
                    int minOnesLeft = (int) secondsLeft % 10;

                    form.append(getString2(keyActions[specs[0]]) + ": " + minTensLeft + "" + minOnesLeft + ":" + tensSec + "" + onesSec);

                } else {
                    form.append(getString2(keyActions[specs[0]]) + ": " + specs[1]);
                }
            }
            break;
        }

        case 64:
        case 76: {
            images[0] = images[1] = images[2] = null;
            Image msg = loadImage("/" + currentLevelName, "i.p", 42);
            // Centres the image vertically: a form 300 pixels high with a 100-pixel image gets a
            // 100-pixel spacer.
            int fillspace = (form.getHeight() - msg.getHeight()) / 2;
            Spacer iispacer = new Spacer(form.getWidth(), fillspace);
            form.append(iispacer);
            form.append(new ImageItem("", msg, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
            // Only screen 64 gets a back command.
            if (screenId == 64) {
                ((Displayable) form).addCommand(new Command(getString2(57), Command.BACK, 43));
            } else {
                if (screenId == 76) {
                }
                else {
                    ((Displayable) menuList).addCommand(new Command(getString2(57), Command.BACK, 310));
                }
            }
            break;
        }

        case 65:
            if (mode == 1) {
                menuList.setTitle(getString2(76));
            }
            if (mode == 0) {
                menuList.setTitle(getString2(75));
            }
            break;

        case 70:
            // Adds six entries, numbered 1 to 6, all routed to id 300.
            for (int i = 0; i <= 5; i++) {
                menuList.append(getString2(119) + " " + ((i - 0) + 1), null);
                menuItemIds.addElement(new Integer(300));
            }
            break;

        case 73:
            ((Displayable) form).setTitle(getString2(119) + " " + (currentLevel + 1));
            // falls through
        case 88: {
            this.form.append(getString2(127));
            // specs[0] must lie in 0..6, as it indexes keyActions; kind 5 shows the label alone,
            // kind 6 a time in milliseconds, and others a plain number.
            int[] specs = readLevelHeader("/s.p", currentLevel);
            if (specs[0] == 5) {
                this.form.append(getString2(keyActions[specs[0]]));
            } else if (specs[0] == 6) {
		    /* get time */
                long seconds = specs[1] / 1000;
                // This is the same mm:ss split as for the /m.p header: 125000 ms shows as 02:05,
                // and minutes are correct up to 58.
                int tensSec = (int) seconds % 60;
                tensSec /= 10;
                int onesSec = (int) seconds % 10;
                long secondsLeft = seconds - (seconds % 60);
                secondsLeft = secondsLeft % 59;
                int minTensLeft = (int) secondsLeft / 10;
                int minOnesLeft = (int) secondsLeft % 10;

                this.form.append(getString2(keyActions[specs[0]]) + ": " + minTensLeft + "" + minOnesLeft + ":" + tensSec + "" + onesSec);

            } else {
                this.form.append(getString2(keyActions[specs[0]]) + ": " + specs[1]);
            }
            // Row 0 always takes specs[2], while row 1 keeps its old value when specs[3] is -1.
            levelResults[0][1] = specs[2];
            if (specs[3] != -1) {
                levelResults[1][1] = specs[3];
            }
            break;
        }

        case 78:
            mode = 0;
            break;

        case 79:
            this.form.append(getString2(162) + ":" + '\n' + lastScore);
            form.append(new Spacer(240, 10));
            this.form.append(getString2(20) + ":" + '\n' + highScores[0]);
            form.append(new Spacer(240, 10));
            this.form.append(getString2(114) + ":" + '\n' + highScores[1]);
            form.append(new Spacer(240, 10));
            this.form.append(getString2(43) + ":");
            form.append(new Spacer(240, 0));
            // Only slots 3 to 9 with a nonzero achievements[0] flag are listed; slots 0 and 1
            // appear above.
            for (int i = 3; i <= 9; i++) {
                if (achievements[0][i] != 0) {
                    this.form.append(i + ":" + " " + highScores[i]);
                    form.append(new Spacer(240, 10));
                }
            }

            break;

                case 83:
                    if (alternate) {
                        form.append(new String(getString2(159)));
                        // Record 11 holds the highest unlocked stage in a single byte. It grows by
                        // one only when the stored value is at most currentLevel + 1 and the next
                        // level still has an entry in costLimits.
                        if (readRecord(11)[0] <= currentLevel + 1 && currentLevel + 1 < costLimits.length) {
                            scrollX++;
                            byte[] animationValue = new byte[1];
                            animationValue[0] = (byte) scrollX;
                            writeRecord(animationValue, 11);
                        }
                        // Clearing alternate makes a rebuild of this screen show the other
                        // message, so it cannot advance the stage a second time.
                        alternate = false;
                    } else {
                        form.append(new String(getString2(158)));
                    }
                    break;

        case 87: {
            String title = "";
            String delay = "";

                    // Only difficulty 1 or 2 produces a title and a delay; anything else shows
                    // empty text.
                    switch (difficulty - 1) {

                    case 0:
                        title = getString2(14);
                        delay = "500";
                        break;
                    case 1:
                        title = getString2(15);
                        delay = "1500";
                        break;

                    default:
                        title = "";
                        break;
                    }
                    ((Form) form).setTitle(title);
                        Spacer fill = new Spacer(240, 10);
                    form.append(fill);
                    StringItem itemDiff = new StringItem("", getString2(19));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(itemDiff);
            fill = new Spacer(240, 10);
                    form.append(fill);
                    itemDiff = new StringItem("", getString2(8));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    form.append(itemDiff);
                    itemDiff = new StringItem("", "" + delay + " " + getString2(149));
                    itemDiff.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                            form.append(itemDiff);
            break;
        }

        default:
            break;
                }

                if (disFwd != null) {

                    // Restores the remembered selection on lists when bits 4 to 7 of
                    // lastComponentId equal 1. Screen 50 is left out because it has already
                    // selected its newest stage.
                    if (disFwd instanceof List && (lastComponentId >> 4 & 15) == 1 && ((List) disFwd).size() > 0 && screenId != 50) {

                        int tempHighScore = getValue2(screenId);

                        // Clamps a stale stored index to the last entry: with 4 entries and a
                        // stored 6, entry 3 is selected.
                        if (tempHighScore >= ((List) disFwd).size()) {

                            tempHighScore = ((List) disFwd).size() - 1;
                        }
                        // If setting the index fails, for example on a negative stored value, the
                        // list keeps its default selection.
                        try {
                            ((List) disFwd).setSelectedIndex(tempHighScore, true);
                        } catch (Exception e) {

                        }

                    }
                    Display.getDisplay(this).setCurrent(disFwd);
                    currentDisplay = disFwd;
                }
                // The loader thread starts only after the loading screen is current, so that
                // screen is on display before loading work begins.
                if (t != null) t.start();
    }
}
