import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener,
        ItemCommandListener {

    public boolean paused;

    public GameScreen canvas;

    private int screenId;
    private int lastComponentId;
    private List menuList;
    private Vector menuItemIds;
    private Form form;
    private String[][] textFields;

    private int gameState;

    int nextCommand = 0;
    boolean busy = false;

    int[][] grid;

    byte mode = 1;

    int[][] entities2 = null;

    byte[][] mapTiles;

    Vector levelNames = new Vector();
    String currentLevelName = new String("");
    int boardWidth = 0;
    int boardHeight = 0;

    Renderer renderer = new Renderer(this);

    int playerX = 0;
    int playerY = 0;

    int cursorX = 0;
    int cursorY = 0;

    // timers
    long startTime = 0;
    long elapsedTime2 = 0;

    long frameTime = 0;

    int baseX = 12;
    int baseY = 313;

    public static byte[] defaultData;
    public static byte[] playerStats;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    int[] costLimits = new int[]{205, 206, 207, 208, 127, 127, 127, 127, 127,
        127, 127, 127, 127, 127};

    int[][] levelResults = new int[2][20];
    
    int[][] enemies = new int[12][4];
    int enemyCount = 0;
    
    int[][] achievements = new int[2][10];

    int[] enemyIds = new int[10];

    int[] castleIds = new int[9];

    int[] bonusIds = new int[2];

    int[] effectSetIds = new int[8];

    int[] explosionIds = new int[8];

    int lastKeyCode = 0;

    int lastAction = 0;

    int extraSprite = 0;

    public static SoundManager soundManager;

    private int gaugeIndex = -1;

    int difficulty;

    int level;

    int speedLevel;

    int bestScore;

    int listIndex = 0;

    int currentLevel;

    public boolean[] unlocked;

    boolean musicOn = true;

    private boolean flagX = false;

    InputStream resourceStream;
    String resourcePath = "";
    short[] offsets;

    int offsetIndex;

    int countdown = 0;

    int lastScore;

    int[] highScores = new int[10];

    boolean highScoreDirty = false;

    boolean alternate = false;

    int extraFlag = 0;

    private void commitForm() {
        switch (screenId) {
            case 6:
                writeRecord(defaultData, 1);
                break;
            default:
                break;
        }

        switch (lastComponentId & 15) {
            case 2:
                switch ((lastComponentId >> 4) & 15) {
                    case 1:
                        try {
                            putValue(screenId, menuList.getSelectedIndex());
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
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
                    form = null;
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    public void dispatchCommand(int cmd, boolean isMenuItem) {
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
            lastComponentId &= -241;
            changeScreen(popScreen());
            return;
        }
        switch (cmd & 1023) {
            case 1:
                destroyApp(true);
                break;
            case 2:
                setMenuMode(2);
                navigateTo(11, false);
                break;
            case 7:
                bestScore = 0;
                writeRecord(new byte[]{}, 2);
                changeScreen(5);
                break;
            case 8:
                if (mode == 1) {
                    saveData();
                }

                cursorY = 0;
                setMenuMode(10);
                break;
            case 12:
                if (screenId == 12) {
                    musicOn = true;
                    changeScreen(11);
                } else if (mode == 1) {
                    cursorY = 10;
                    navigateTo(11, true);
                } else if (mode == 0) {
                }

                break;

            case 13:
                if (difficulty == 0) {
                    levelResults[0][1] = difficulty;
                    navigateTo(17, false);
                } else if (unlocked[difficulty - 1]) {
                    levelResults[0][1] = difficulty;
                    navigateTo(17, false);
                } else {
                    changeScreen(87);
                }

                break;

            case 33:
            case 302:
            case 14:

                frameTime = 90;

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
                if (screenId != 48) {
                    if (difficulty == 0) {
                        difficulty = 1;
                    } else if (difficulty == 1) {
                        difficulty = 2;
                    } else if (difficulty == 2) {
                        difficulty = 0;
                    }
                } else if (difficulty == 0) {
                    difficulty = 1;
                } else if (difficulty == 1) {
                    difficulty = 2;
                } else if (difficulty == 2) {
                    difficulty = 0;
                }

                showCharacterForm(screenId);

                break;

            case 17:
            case 16:
                level = cmd & 1023;
                changeScreen(47);
                refreshDisplay();
                break;

            case 18:
                if (level == 17) {
                    playerStats[1] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                } else {
                    playerStats[0] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                }
                soundManager.release(playerStats[1]);
                changeScreen(6);
                refreshDisplay();
                break;

            case 19:
                Image img;

                if (playerStats[2] == 0) {
                    playerStats[2] = 1;
                    img = loadImage("/", "", 1);
                } else {
                    playerStats[2] = 0;
                    img = loadImage("/", "", 0);
                }

                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), img);

                break;
            case 22:
                if (speedLevel == 0 || speedLevel == 1) {
                } else {
                    changeScreen(54);
                }
                break;
            case 23:
                speedLevel = menuList.getSelectedIndex();
                if (unlocked[speedLevel]) {
                    if (speedLevel == 0 || speedLevel == 1) {
                        difficulty = speedLevel + 1;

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
                currentLevelName = (String) levelNames.elementAt(listIndex);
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
                listIndex++;

                if (listIndex > levelNames.size() - 1) {
                    listIndex = 0;
                }
                currentLevelName = (String) levelNames.elementAt(listIndex);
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
                if (flagX) {
                    changeScreen(5);
                } else {
                    changeScreen(39);
                }
                break;
            case 53:
                if (extraFlag == 0) {
                    changeScreen(4);
                } else {
                    extraFlag = 0;
                    if (currentLevel + 1 == costLimits.length) {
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
                changeScreen(nextCommand);
                break;
            case 57:
                changeScreen(85);
                break;
            case 58:
                Image img2;

                if (playerStats[1] == 0) {
                    playerStats[1] = 90;
                    img2 = loadImage("/", "", 1);
                } else {
                    playerStats[1] = 0;
                    img2 = loadImage("/", "", 0);
                }

                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), img2);

                break;
            case 59:
                changeScreen(10);
                break;
            case 60:
                System.arraycopy(playerStats, 0, defaultData, 0,
                        defaultData.length);
                writeRecord(defaultData, 1);
                changeScreen(4);
                break;
            case 61:
                System.arraycopy(defaultData, 0, playerStats, 0,
                        playerStats.length);
                changeScreen(4);
                break;
            case 300:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(73);
                break;
            case 313:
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
        byte[] b = new byte[2];
        in.read(b, 0, 2);

        short tableSize = (short) ((b[0] << 8) & 0xFF00 | (b[1]) & 0x00FF);
        short[] a = new short[tableSize];

        for (int i = 0; i < tableSize; i++) {
            in.read(b, 0, 2);
            a[i] = (short) ((b[0] << 8) & 0xFF00 | (b[1]) & 0x00FF);
        }

        return a;
    }

    public byte[] readBlock(InputStream in, int id) throws Exception {
        short[] a = readShortTable(in);

        int i;

        for (i = 0; i < id && i < a.length; i++) {
            in.skip(a[i]);
        }

        if (i == id) {
            if (a[i] > 0) {
                short size = a[i];
                byte t[] = new byte[size];
                in.read(t, 0, size);

                return t;
            } else {
                return null;
            }
        }

        return null;
    }

    // Keeps the resource stream open so that blocks read in ascending order need no reopen.
    byte[] loadResourceBytes(String resourcePath, String suffix, int index) {
        if (resourcePath.compareTo(this.resourcePath) != 0 || resourceStream == null
                || index < offsetIndex) {
            closeResource();
            try {
                resourceStream = getClass().getResourceAsStream(
                        resourcePath + suffix);
                offsets = readShortTable(resourceStream);
                this.resourcePath = resourcePath;
                offsetIndex = 0;
            } catch (Exception e) {
                closeResource();
            }
        }

        try {
            while (offsetIndex < index && offsetIndex < offsets.length) {
                resourceStream.skip(offsets[offsetIndex]);
                offsetIndex++;
            }

            if (offsetIndex == index && offsets[offsetIndex] > 0) {
                short size = offsets[offsetIndex];
                byte[] b = new byte[size];

                resourceStream.read(b, 0, size);
                offsetIndex++;
                return b;
            } else {
                return null;
            }
        } catch (Exception e) {
            closeResource();
        }

        return null;
    }

    Image loadImage(String k, String path, int x) {
        byte[] s = loadResourceBytes(k, path, x);
        if (s != null) {
            return Image.createImage(s, 0, s.length);
        } else {
            return null;
        }
    }

    void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }
        resourceStream = null;
        offsets = null;
        resourcePath = "";
        offsetIndex = 0;
    }

    private void updateStage() {
        switch (gameState) {
            case 1:
                startTime = System.currentTimeMillis();
                highScoreDirty = false;
                gameState += 1;
                break;
            case 2:
                highScoreDirty = false;
                paused = false;

                if (canvas != null)
                    canvas.lastKey = 0;

                break;

            case 3:

                highScoreDirty = true;
                paused = true;

                soundManager.play(2);


                if (mode == 1) {
                    if (levelResults[0][3] > bestScore) {
                        soundManager.play(1);
                        bestScore = levelResults[0][3];

                        writeRecord(new byte[]{}, 2);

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

                    deleteStore(10);
                }

                lastScore = levelResults[0][3];
                highScores = achievements[0];
                countdown = 75;
                break;

            case 10:
                renderer.clearScreen();

                this.canvas.drawing = false;
                this.canvas.running = false;

                int[][] entities = null;

                grid = null;

                mapTiles = null;

                cursorX = 0;

                elapsedTime2 = 0;

                renderer.removeSpriteSet(enemyIds[0]);
                enemyIds[0] = -1;
                renderer.recycleInstance(bonusIds[0]);
                bonusIds[0] = -1;
                renderer.removeSpriteSet(enemyIds[5]);
                enemyIds[5] = -1;
                renderer.recycleInstance(lastKeyCode);
                lastKeyCode = -1;
                renderer.removeSpriteSet(enemyIds[1]);
                enemyIds[1] = -1;
                renderer.recycleInstance(lastAction);
                lastAction = -1;
                renderer.recycleInstance(extraSprite);
                extraSprite = -1;
                renderer.removeSpriteSet(enemyIds[2]);
                enemyIds[2] = -1;
                renderer.removeSpriteSet(enemyIds[3]);
                enemyIds[3] = -1;
                renderer.recycleInstance(castleIds[0]);
                castleIds[0] = -1;
                renderer.recycleInstance(castleIds[1]);
                castleIds[1] = -1;
                renderer.recycleInstance(castleIds[2]);
                castleIds[2] = -1;
                renderer.recycleInstance(castleIds[3]);
                castleIds[3] = -1;
                renderer.removeSpriteSet(enemyIds[7]);
                enemyIds[7] = -1;
                renderer.recycleInstance(castleIds[4]);
                castleIds[4] = -1;
                renderer.recycleInstance(castleIds[5]);
                castleIds[5] = -1;
                renderer.removeSpriteSet(enemyIds[4]);
                enemyIds[4] = -1;
                renderer.recycleInstance(castleIds[6]);
                castleIds[6] = -1;
                renderer.removeSpriteSet(effectSetIds[0]);
                effectSetIds[0] = -1;
                renderer.recycleInstance(explosionIds[0]);
                explosionIds[0] = -1;
                renderer.removeSpriteSet(effectSetIds[1]);
                effectSetIds[1] = -1;
                renderer.recycleInstance(explosionIds[1]);
                explosionIds[1] = -1;
                renderer.removeSpriteSet(effectSetIds[2]);
                effectSetIds[2] = -1;
                renderer.recycleInstance(explosionIds[2]);
                explosionIds[2] = -1;
                renderer.removeSpriteSet(effectSetIds[3]);
                effectSetIds[3] = -1;
                renderer.recycleInstance(explosionIds[3]);
                explosionIds[3] = -1;
                renderer.removeSpriteSet(effectSetIds[5]);
                effectSetIds[5] = -1;
                renderer.recycleInstance(explosionIds[4]);
                explosionIds[4] = -1;
                renderer.recycleInstance(explosionIds[5]);
                explosionIds[5] = -1;
                renderer.removeSpriteSet(effectSetIds[6]);
                renderer.recycleInstance(explosionIds[6]);
                explosionIds[6] = -1;
                renderer.removeSpriteSet(effectSetIds[7]);
                effectSetIds[7] = -1;
                renderer.recycleInstance(explosionIds[7]);
                explosionIds[7] = -1;
                System.gc();

                if (highScoreDirty) {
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

    private void onIdle2() {

    }

    public synchronized void refresh() {
        switch (screenId) {
            case 11:
                updateFrame();
                drawFrame();
                break;
            default:
                break;
        }
    }

    public synchronized void handleKey(int key) {
        switch (screenId) {
            case 11:
                switch (gameState) {
                    case 2:
                        switch (key) {
                            case -12:
                                musicOn = false;
                                paused = true;
                                changeScreen(12);
                                break;
                            case -7:
                                paused = true;
                                musicOn = false;
                                changeScreen(12);
                                break;
                            case 35:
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
                changeScreen(4);
            default:
                break;
        }
    }

    public synchronized void handleEvent(int k) {
        switch (screenId) {
            default:
                break;
        }
    }

    public void updateVisibility(int id) {
        int[][] items =  null;
        int[][] keyMap = this.keyMap;

        if (paused) {
            return;
        }

        for (int z = 0; z < 32; z++) {
            if (((levelResults[0][17]) & (1 << z)) != 0) {
                if (keyMap[z][0] != id) {
                    levelResults[0][18] |= 1 << z;
                }
            }
        }

        for (int z = 0; z < keyMap.length; z++) {

            if (keyMap[z][0] == id) {
                levelResults[0][17] |= 1 << z;
                break;
            }
        }
    }

    private void refreshVisibility() {
        int key = canvas.getLastKey();
        updateVisibility(key);
    }

    public void tickTimers(int playerIndex) {
        int[][] items = null;
        int[][] keyMap = this.keyMap;

        if (levelResults[playerIndex][17] == 0) {
            return;
        }

        for (int z = 0; z < 32; z++) {
            if (((levelResults[playerIndex][17]) & (1 << z)) == 0) {
                continue;
            }

            if (keyMap[z][3] == 0) {
                setPlayerCommand(playerIndex, keyMap[z][1]);
            } else if (keyMap[z][3] > 0) {
                keyMap[z][3]--;
            }
        }
    }

    private void drawFrame() {
        if (!musicOn || busy) {
            return;
        }

        busy = true;
        switch (screenId) {
            case 11:
                switch (gameState) {
                    case 5:
                    case 2:
                        renderer.fillScreen(0x9eff);
                        fillPixels();

                        int k = levelResults[0][0];

                        if (levelResults[0][1] != 3) {
                            playerX = (baseX + (entities2[k][1] * 8 - entities2[k][3]) * 3);
                        } else {
                            playerX = levelResults[0][15];
                        }

                        playerY = -(160 - (boardHeight >> 1));

                        playerX += 8;
                        playerX -= (240 >> 1);

                        // keep the camera inside the board
                        if (playerX < 0) {
                            playerX = 0;
                        } else if (playerX + 240 > boardWidth) {
                            playerX = boardWidth - 240;
                        }

                        renderer.setCamera(playerX, playerY, 0);
                        advanceSprite(playerX, playerY);
                        renderer.renderInstance(castleIds[4]);
                        renderer.renderInstance(castleIds[5]);
                        renderer.renderInstance(castleIds[6]);

                        if (levelResults[0][1] == 3) {
                            placePlayerSprites();
                        }

                        int u;

                        for (u = 0; u < entities2.length; u++) {
                            int ri = entities2[u][0];

                            if (ri == 0) {

                            } else if (ri == 1) {
                                drawEnemyA(u);
                                drawEntity(u, entities2[u][1], entities2[u][2]);
                            } else if (ri >= 27 && ri < 35) {
                                drawEnemyB(u);
                                drawEntity(u, entities2[u][1], entities2[u][2]);

                            } else if (ri >= 19 && ri < 27) {
                                drawSecondaryEntity(u);
                                drawEntity(u, entities2[u][1], entities2[u][2]);
                            } else {
                                drawDefaultEntity(u);
                                drawEntity(u, entities2[u][1], entities2[u][2]);
                            }
                        }


                        if (levelResults[0][1] != 3) {
                            placePathSprites();
                        }

                        drawHud();

                        if (paused || gameState == 5) {
                            drawPauseOverlay();
                        }

                        renderer.graphics.setColor(0);
                        renderer.graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                        busy = false;
                        return;
                    case 3:
                        String desc;

                        if (mode == 0) {
                            if (alternate) {
                                desc = getString2(126);
                            } else {
                                desc = getString2(125);
                            }
                        } else {
                            desc = getString2(67);
                        }

                        String[] arr = wrapText(desc, font, 240);
                        int totalTextHeight = arr.length * font.getHeight();

                        if (arr.length > 1) {
                            totalTextHeight += ((arr.length - 1) * (font
                                    .getHeight() / 2));
                        }

                        int y = 160 - (totalTextHeight / 2);

                        renderer.graphics.setFont(font);

                        // text with a one-pixel white shadow
                        for (int i = 0; i < arr.length; ++i) {
                            String s = arr[i];
                            renderer.graphics.setColor(0x00ffffff);
                            renderer.graphics.drawString(s, 120 + 1, y + 1,
                                    Graphics.TOP | Graphics.HCENTER);

                            renderer.graphics.setColor(0);
                            renderer.graphics.drawString(s, 120, y,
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

    private void advanceSprite(int cameraX, int cameraY) {
        SpriteInstance instance = renderer.instances[castleIds[0]];
        SpriteSet spriteSet = renderer.spriteSets[instance.setIndex];
        renderer.renderInstance(castleIds[0]);

        if ((instance.x + renderer.getSpriteWidth(spriteSet)) < boardWidth) {
            instance.x += renderer.getSpriteWidth(spriteSet);
            renderer.renderInstance(castleIds[0]);
        }
    }

    private void placePlayerSprites() {
        SpriteInstance tmp = renderer.instances[lastKeyCode];

        tmp.y = 49;
        int base = 0;

        tmp.x = (base + levelResults[0][15]);

        SpriteInstance overlay = renderer.instances[lastAction];
        overlay.y = 80;

        // Set base frame
        tmp.frame = 1;

        int unit = levelResults[0][4];

        if (unit != 0) {
            tmp.frame = 0;
            overlay.x = (tmp.x + 3 - 1);
            overlay.animation = (unitTable[unit][0]);
            overlay.variant = (unitTable[unit][1]);
            overlay.frame = (unitTable[unit][2]);
            renderer.renderInstance(lastAction);
        }

        renderer.renderInstance(lastKeyCode);
    }

    private void placePathSprites() {
        SpriteInstance tmp = renderer.instances[lastKeyCode];

        tmp.y = 49;

        SpriteInstance overlay = renderer.instances[lastAction];
        overlay.y = 80;

        for (int i = 0; i < enemyCount; i++) {

            if (enemies[i][1] == 0) {
                continue;
            }

            int base = 0;

            tmp.x = (base + enemies[i][0]);

            tmp.frame = 1;

            int unit = enemies[i][2];

            if (unit != 0) {
                tmp.frame = 0;
                overlay.x = (tmp.x + 3 - 1);
                int[] item = unitTable[unit];
                overlay.animation = (item[0]);
                overlay.variant = (item[1]);
                overlay.frame = (item[2]);
                renderer.renderInstance(lastAction);
            }

            renderer.renderInstance(lastKeyCode);
        }
    }

    private void drawEnemyA(int index) {
        int[] entity = entities2[index];
        int pX = baseX + (entity[1] * 8 - entity[3]) * 3;
        int pY = baseY - ((entity[2] + 1) * 8 - entity[4]) * 3;

        int i = findPlayer(index);

        SpriteInstance si = renderer.instances[bonusIds[i]];
        si.x = (pX);
        si.y = (pY - 24);

        renderer.renderInstance(bonusIds[i]);

        if (paused) {
            return;
        }

        si.frame = (si.frame + 1);

        if (si.frame >= si.frameCount) {
            setAnimation(i, levelResults[i][10], levelResults[i][15], false);
        }
    }

    private void drawEnemyB(int index) {
        int[] entity = entities2[index];

        int pX = baseX + (entity[1] * 8 - entity[3]) * 3;
        int pY = baseY - ((entity[2] + 1) * 8 - entity[4]) * 3;

        int i = findPlayer(index);

        int idx = bonusIds[i];

        SpriteInstance instance = renderer.instances[idx];
        instance.x = (pX);
        instance.y = (pY - 24);

        renderer.renderInstance(idx);
        instance.frame = (instance.frame + 1);
    }

}
