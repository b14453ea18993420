import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener,
        ItemCommandListener {

    public GameScreen canvas;
    byte mode = 1;
    /**
     * Per-object row: [0] type (0 = free slot), [1] x, [2] y, [3] and [4] both 0 when at rest, [7]
     * previous type, [8] sprite handle, [9] redraw flag.
     */
    int[][] entities2 = null;
    /**
     * Indexed [x][y], holding an object id or -1. y = 0 is the bottom row.
     */
    int[][] grid;
    byte[][] mapTiles;
    int cellSize = 24;// w/h of map tile
    int gridWidth = 0;// number of cols
    int colCount = 0;// number of rows
    int boardWidth = 0;// width of map in px
    int boardHeight = 0;// Height of map in px
    int baseX = 12;// scroll offset
    /**
     * Per-player row: [0] object id, [2] counter, [3] score, [4] pending bonus, [5] timer, [6] and
     * [7] input, [9] previous state, [10] state, [15] facing.
     */
    int[][] levelResults = new int[2][20];
    /**
     * Per-enemy row: [0] x in px, [1] 0 idle / 1 moving left / 2 moving right, [2] type to drop,
     * [3] target column.
     */
    int[][] enemies = new int[12][4];
    int enemyCount = 0;
    int[][] achievements = new int[2][10];
    int[] enemyIds = new int[10];
    SpriteRenderer renderer = new SpriteRenderer(this);
    private Random random = new Random();

    int groupSize = 0;

    private void slideObject(int player, int idx) {
        int[][] ents = entities2;
        int[][] grid = this.grid;
		/* get row col */
        int x = ents[player][1];
        int y = ents[player][2] + 1;
        /* move to appropriate list */
        removeObject(player, idx == 1 ? true : false);
        /* now find the lowest void */
        int i = y;
        // Stops at the first row i with cells i and i+1 both empty, scanning up from one row above
        // the object. If no such pair exists, i reaches colCount - 1.
        while (i < colCount - 1
                && (grid[x][i] != -1 || grid[x][i + 1] != -1)) {
            i++;
        }
        // When no two-cell gap was found, the object lands on the top two rows and whatever
        // occupies them is removed. With colCount 10, i ends at 9 and steps back to 8, so rows 8
        // and 9 are cleared.
        if (i >= colCount - 1) {
            i--;
            if (grid[x][i] != -1) {
                removeObject(grid[x][i], false);
            }
            if (grid[x][i + 1] != -1) {
                removeObject(grid[x][i + 1], false);
            }
        }
        placeObject(1, x, i, idx);
        /* clear all movement state */
        levelResults[idx][10] = 0;
        levelResults[idx][4] = 0;
        levelResults[idx][5] = 0;
    }

    /**
     * Directions: 0 is y+1, 1 is x+1, 2 is y-1, 3 is x-1. Returns the occupying id, or -1 when off
     * the board, empty, or side is true.
     */
    private int neighbor(boolean side, int x, int y, int type) {
        int result = -1;
        int[][] grid = this.grid;
        if (side) {
            return -1;
        }
        switch (type) {
            case 0: {
                if (y + 1 < colCount) {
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
        // A player whose field [1] is 3 is never matched, so its object is treated as a
        // non-player.
        if (levelResults[0][1] != 3
                && levelResults[0][0] == id) {
            return 0;
        } else if (levelResults[1][1] != 3
                && levelResults[1][0] == id) {
            return 1;
        } else {
            return -1;
        }
    }

    /* move src onto dest */
    private boolean interact(int dest, int src) {
        boolean result = false;

        int[] srcObj = entities2[src];
        int[] destObj = entities2[dest];
        int srcType = srcObj[0];
        int destType = destObj[0];
        // Sources of types 3..7 or 19..34, and targets of types 19..34, never interact. Neither do
        // pairs without exactly one player (type 1).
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
        // The first clause is contained in the second, so this tests types 8..18.
        if ((destType >= 18 && destType <= 18 || destType >= 8
                && destType <= 18)
                && attackTarget(findPlayer(src), dest)) {
            return true;
        }
        if ((srcType >= 18 && srcType <= 18 || srcType >= 8
                && srcType <= 18)
                && attackTarget(findPlayer(dest), src)) {
            int player = findPlayer(dest);
            levelResults[player][9] = levelResults[player][10];
            levelResults[player][10] = 1;
            if (player == 0) {
                sendEventCode(1);
            }
            setAnimation(player, 1, levelResults[player][15], true);
            return true;
        }
        // A source with positive [4] shoves the target: movable types 4..18 are converted, and the
        // player moves by direction 2. Otherwise a player source turns into type 27 and enters
        // state 12.
        if (srcObj[4] > 0) {
            if (srcType == 1) {
                if (destType >= 4 && destType <= 18) {
                    // Conversion pattern used throughout: the old type is kept in [7], [8] gets a
                    // sprite handle, and the type becomes 19. [9] = 1 forces a redraw.
                    destObj[7] = destObj[0];
                    destObj[8] = makeSpriteImage(dest);
                    destObj[0] = 19;
                    destObj[9] = 1;
                }
                moveSprite(src, 2);
                srcObj[4] += 2;
                levelResults[findPlayer(src)][9] = levelResults[findPlayer(src)][10];
                levelResults[findPlayer(src)][10] = 1;
                levelResults[findPlayer(src)][11] = 0;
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
                levelResults[findPlayer(src)][9] = levelResults[findPlayer(src)][10];
                levelResults[findPlayer(src)][10] = 12;
                levelResults[findPlayer(src)][11] = 0;
                levelResults[findPlayer(src)][12] = 0;
                if (findPlayer(src) == 0) {
                    sendEventCode(12);
                }
            }
            result = true;
        }
        return result;
    }

    /*
     * called whenever an enemy tries to approach a player
     *
     * return true if player kills something
     *
     * @param player index of the player
     */
    private boolean attackTarget(int player, int src) {
        boolean result = false;
        // Type 18 raises counter [2] up to 3. After that each one adds 100 points instead.
        if (entities2[src][0] >= 18 && entities2[src][0] <= 18) {
            if (levelResults[player][2] == 3) {
                addScore(player, 100);
            } else {
                levelResults[player][2]++;
            }
            entities2[src][9] = 1;
            removeObject(src, false);
            result = true;
        } else if (entities2[src][0] >= 8
                && entities2[src][0] <= 18) {
            // Only one bonus can be held. A second bonus object is left in place and the call
            // returns false.
            if (levelResults[player][4] == 0) {
                levelResults[player][4] = entities2[src][0];
            } else {
                return false;
            }
            setAnimation(player, levelResults[player][10],
                    levelResults[player][15], true);
            entities2[src][9] = 1;
            removeObject(src, false);
            result = true;
        }
        if (result) {
            sendEventCode(17);
        }
        return result;
    }

    private boolean setPlayerCommand(int player, int code) {
		/* dead */
        if (levelResults[player][10] == 12) {
            return true;
        }
        if (code == 10) {
            levelResults[player][6] = 1;
        } else {
            levelResults[player][7] = code;
        }
        return true;
    }

    private void updatePlayer(int player) {
		/* key handler */
        levelResults[player][6] = 0;
        if (levelResults[player][5] > 0) {
            return;
        }
        canvas.lastKey = 0;
    	/* someone used a bonus */
        switch (levelResults[player][4]) {
            case 8:
                if (explodeArea(player)) {
                    levelResults[player][4] = 0;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                destroyByType(player);
                levelResults[player][4] = 0;
                break;
            case 13:
                if (pushAdjacent(player)) {
                    levelResults[player][4] = 0;
                }
                break;
            case 14:
                if (pushAndMove(player)) {
                    levelResults[player][4] = 0;
                }
                break;
            // These bonuses only start a 50-tick timer in [5]. While [5] is positive, updatePlayer
            // returns early, and bonus 15 on player 0 also pauses updateEnemies.
            case 15:
            case 16:
            case 17:
                if (levelResults[player][5] == 0) {
                    levelResults[player][5] = 50;
                }
                break;
        }
    }

    private boolean explodeArea(int player) {
        int id = levelResults[player][0];
        if (entities2[id][2] > 0) {
            int top = neighbor(false, entities2[id][1], entities2[id][2],
                    2);
            if (top >= 19 && top < 27 || top <= 0) {
                return false;
            }
        }
        // Acts only while the player is at rest. It covers x-1..x+1 and y-1..y+2, clamped to the
        // board: 3x4 cells in the middle, 2x3 at (0,0).
        if (entities2[id][3] == 0 && entities2[id][4] == 0) {
            int sMinX = entities2[id][1] - 1;
            int sMaxX = entities2[id][1] + 1;
            if (sMinX < 0) {
                sMinX = 0;
            }
            if (sMaxX >= gridWidth) {
                sMaxX = gridWidth - 1;
            }
            int sMinY = entities2[id][2] - 1;
            int sMaxY = entities2[id][2] + 2;
            if (sMinY < 0) {
                sMinY = 0;
            }
            if (sMaxY >= colCount) {
                sMaxY = colCount - 1;
            }
            int[][] ents = entities2;
            for (int x = sMinX; x <= sMaxX; x++) {
                for (int y = sMinY; y <= sMaxY; y++) {
                    int eid = grid[x][y];
                    if (eid != -1) {// an object occupies this slot, neutralize it
                        // Types 1 and 2 are spared by the blast.
                        if (ents[eid][0] == 1
                                || ents[eid][0] == 2) {
                            continue;
                        }
                        ents[eid][7] = ents[eid][0];
                        ents[eid][8] = makeSpriteImage(eid);
                        ents[eid][0] = 19;
                        ents[eid][9] = 1;
                    } else {// no object occupies this slot
							/* check that we aren't trying to drop on our head */
                        boolean doAdd = true;
                        // Skips the cell right above player 0's object unless mode is 2. This is
                        // the cell whose y-1 neighbour is levelResults[0][0].
                        if (y > 0 && mode != 2) {
                            if (grid[x][y - 1] == levelResults[0][0]) {
                                doAdd = false;
                            }
                        }
                        if (doAdd) {
                            int nid = createObjectAt(19, x, y);
                            ents[nid][8] = makeSpriteImage(nid);
                            ents[nid][9] = 1;
                        }
                    }
                }
            }
            sendEventCode(15);
            return true;
        } else {
            return false;
        }
    }

    private boolean destroyByType(int player) {
        // Bonuses 9..12 map to object types 4..7. For example, bonus 10 converts every type-5
        // object on the board.
        int type = levelResults[player][4] - 5;
        int[][] ents = entities2;
        int[][] grid = this.grid;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                int id = grid[i][j];
                if (id != -1) {
                    if (ents[id][0] == type) {
                        ents[id][7] = ents[id][0];
                        ents[id][8] = makeSpriteImage(id);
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
     * Facing 3 targets x-1, else x+1. Types 4..17 are converted; a player there counts as success
     * with no change. Empty cells and other types fail.
     */
    private boolean pushAdjacent(int player) {
        boolean result = false;
        int id = levelResults[player][0];
        int x = entities2[id][1];
        int y = entities2[id][2];
        if (levelResults[player][15] == 3) {
            x--;
        } else {
            x++;
        }
        if (x < 0 || x >= gridWidth) {
            return false;
        } else {
            int nid = grid[x][y];
            if (nid != -1) {
                int[] nObj = entities2[nid];
                if (nObj[0] >= 4 && nObj[0] <= 17) {
                    nObj[7] = nObj[0];
                    nObj[8] = makeSpriteImage(nid);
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

    private boolean pushAndMove(int player) {
        boolean result = false;
        int id = levelResults[player][0];
        int x = entities2[id][1];
        int y = entities2[id][2];
        int state, dir;
        if (levelResults[player][15] == 3) {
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
                int type = entities2[nid][0];
                if (!((type >= 4 && type <= 17) || (type >= 18 && type <= 18))) {
                    return result;
                }
                // Facing 3 examines x-1 but moves in direction 1, which is x+1. The other facing
                // examines x+1 and moves toward x-1. Either way, the player must not be at that
                // board edge.
                if (levelResults[player][15] == 3) {
                    if (entities2[id][1] >= gridWidth - 1) {
                        return false;
                    }
                    dir = 1;
                    state = 2;
                } else {
                    if (entities2[id][1] == 0) {
                        return false;
                    }
                    dir = 3;
                    state = 3;
                }
                /* check that nothing is there */
                int[] children = getNeighbors(entities2[id][1], entities2[id][2], dir, 2,
                        false);
                filterByDirection(children, 1);
                int count = countOccupied(children);
                if (children == null || count != 0) {
                    return false;
                }
                // The player moves first, then the object beside it moves the same way.
                moveSprite(id, dir);
                levelResults[player][11] = 0;
                levelResults[player][12] = 0;
                levelResults[player][13] = 0;
                levelResults[player][14] = 0;
                levelResults[player][9] = levelResults[player][10];
                levelResults[player][10] = state;
                if (player == 0) {
                    sendEventCode(state);
                }
                setAnimation(player, state, levelResults[player][15], true);
                moveSprite(nid, dir);
                result = true;
            }
        }
        return result;
    }

    /**
     * mapTiles states: 1 is a resting object of this type, 2 was reached by the flood, 3 belongs
     * to a group of three or more, and 99 is queued for removal. Visited tiles in smaller groups
     * stay 2 until the final pass.
     */
    private void clearGroups(int type) {
        int[][] ents = entities2;
        int[][] grid = this.grid;
        int marked = 0;
        for (int loop = 0; loop < gridWidth; loop++) {
            for (int loop1 = 0; loop1 < colCount; loop1++) {
                if (grid[loop][loop1] != -1
                        && ents[grid[loop][loop1]][0] == type
                        && ents[grid[loop][loop1]][3] == 0
                        && ents[grid[loop][loop1]][4] == 0) {
                    mapTiles[loop][loop1] = 1;
                    marked++;
                }
            }
        }
        if (marked == 0) {
            return;
        }
        for (int loop = 0; loop < grid.length; loop++) {
            for (int loop1 = 0; loop1 < grid[loop].length; loop1++) {
                if (mapTiles[loop][loop1] != 0) {
                    groupSize = 0;
                    floodMark(loop, loop1);
                    // For example, a group of 4 scores 40 and bumps achievements[0][4].
                    if (groupSize >= 3) {
                        unmarkGroup(loop, loop1);
                        addScore(0, groupSize * 10);
                        achievements[0][groupSize]++;
                        sendEventCode(13);
                    }
                }
            }
        }
        // Group members (3) become pending removals (99). Everything else that is not already 99
        // is reset to 0, so a bottom row marked by checkWinLine survives until removeMarked.
        for (int loop = 0; loop < grid.length; loop++) {
            for (int loop1 = 0; loop1 < grid[loop].length; loop1++) {
                if (mapTiles[loop][loop1] == 3) {
                    mapTiles[loop][loop1] = 99;
                } else if (mapTiles[loop][loop1] != 99) {
                    mapTiles[loop][loop1] = 0;
                }
            }
        }
    }

    /**
     * Recursion can go as deep as the board has cells, 100 on a 10x10 board.
     */
    private void floodMark(int x, int y) {
        if (mapTiles[x][y] == 1) {
            mapTiles[x][y] = 2;
            groupSize++;
            if (x - 1 >= 0) {
                floodMark(x - 1, y);
            }
            if (y + 1 < colCount) {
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

    void unmarkGroup(int x, int y) {
        if (mapTiles[x][y] == 2) {
            mapTiles[x][y] = 3;
            if (x - 1 >= 0) {
                unmarkGroup(x - 1, y);
            }
            if (y + 1 < colCount) {
                unmarkGroup(x, y + 1);
            }
            if (x + 1 < gridWidth) {
                unmarkGroup(x + 1, y);
            }
            if (y - 1 >= 0) {
                unmarkGroup(x, y - 1);
            }
        }
    }

    private void clearMarks() {
        byte[][] tiles = mapTiles;
        int[][] grid = this.grid;
        for (int loop = 0; loop < grid.length; loop++) {
            for (int loop1 = 0; loop1 < grid[loop].length; loop1++) {
                tiles[loop][loop1] = 0;
            }
        }
    }

    /*
     * mark the bottom row for removal when all of its slots are filled with
     * resting blocks
     */
    private void checkWinLine() {
        int[][] ents = entities2;
        int[][] grid = this.grid;
        int count = 0;
        for (int loop = 0; loop < grid.length; loop++) {
            int id = grid[loop][0];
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
            for (int loop = 0; loop < grid.length; loop++) {
                mapTiles[loop][0] = 99;
            }
            addScore(0, 20);
            achievements[0][1]++;
            // Each completed row adds one enemy slot, capped at 12 (the size of enemies). This
            // happens only if enemies are already enabled.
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
     * idx is ignored: points always go to player 0, and only in modes 0 and 1.
     */
    private void addScore(int idx, int value) {
        if (mode == 0 || mode == 1) {
            levelResults[0][3] += value;
        }
    }

    /**
     * Every tile marked 99 must hold an object, since its grid id is used directly.
     */
    private void removeMarked() {
        int[][] ents = entities2;
        int[][] grid = this.grid;
        for (int loop = 0; loop < grid.length; loop++) {
            for (int loop1 = 0; loop1 < grid[loop].length; loop1++) {
                if (mapTiles[loop][loop1] == 99) {
                    int id = grid[loop][loop1];
                    ents[id][7] = ents[id][0];
                    ents[id][8] = makeSpriteImage(id);
                    ents[id][0] = 19;
                    ents[id][9] = 1;
                }
            }
        }
    }

    private void updateEnemies() {
        if (levelResults[0][4] == 15
                && levelResults[0][5] > 0) {
            return;
        }
        int[][] enemies = this.enemies;
        int count = 0;
        for (int loop = 0; loop < enemyCount; loop++) {
            if (enemies[loop][1] != 0) {
                count++;
                if (enemies[loop][1] == 1) {
                    enemies[loop][0] -= 2;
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
                // Java division truncates toward zero, so x from -11 to -1 still gives column 0.
                // There x % 8 is negative, so drops only happen at x >= 0.
                if (enemies[loop][0] + baseX > 0) {
                    int place = enemies[loop][0] / 24;
                    if (place < gridWidth) {
                        if (enemies[loop][2] != 0
                                && enemies[loop][3] == place) {
                            // x moves in steps of 2 from an even start, so x % 8 == 4 recurs every
                            // 8 px. That can happen up to three times while over one 24 px column.
                            if (enemies[loop][0] % 8 == 4) {
                                int lastId = -1;
                                // A drop needs the column empty from row 6 up. The new object
                                // appears at row 7 with [4] set to -14.
                                for (int edge = 6; edge < colCount; edge++) {
                                    if (grid[place][edge] != -1) {
                                        lastId = grid[place][edge];
                                        break;
                                    }
                                }
                                if (lastId == -1) {
                                    int id = createObjectAt(enemies[loop][2],
                                            place, 7);
                                    enemies[loop][2] = 0;
                                    entities2[id][4] = -14;
                                    addScore(0, 1);
                                    achievements[0][0]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // While a slot is idle, each tick has a 1 in 25 chance of launching one enemy. It goes to
        // a random column, carrying a random type.
        if (count < enemyCount) {
            int test = random.nextInt();
            if (test < 0) {
                test *= -1;
            }
            if (test % 25 != 1) {
                return;
            }
            int column = random.nextInt() % gridWidth;
            if (column < 0) {
                column *= -1;
            }
            int value = randomEnemyType();
            if (value != -1) {
                test = random.nextInt();
                if (test < 0) {
                    test *= -1;
                }
                test %= 2;
                for (int loop = 0; loop < enemyCount; loop++) {
                    if (enemies[loop][1] == 0) {
                        enemies[loop][2] = value;
                        enemies[loop][3] = column;
                        enemies[loop][1] = 1 + test;
                        // Direction 1 starts at the right edge and moves left. Direction 2 starts
                        // off the left edge at -16 and moves right.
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
     * test spans 0..100, 101 values. 76 of them give types 4..7, 9 give 3, 6 give 8..12, 6 give
     * 13..15, 3 give 16 or 17, and 1 gives 18.
     */
    public int randomEnemyType() {
        int value = -1;
        int test = random.nextInt();
        if (test < 0) {
            test *= -1;
        }
        test %= 101;
        if (test <= 75) {
            test = random.nextInt();
            if (test < 0) {
                test *= -1;
            }
            value = 4 + test % 4;
        } else if (test <= 84) {
            value = 3;
        } else if (test <= 90) {
            test = random.nextInt();
            if (test < 0) {
                test *= -1;
            }
            value = 8 + test % 5;
        } else if (test <= 96) {
            test = random.nextInt();
            if (test < 0) {
                test *= -1;
            }
            value = 13 + test % 3;
        } else if (test <= 99) {
            // Depends on player 0's field [1]: 0 picks 16 or 17 at random, 1 picks 16, and any
            // other value picks 17.
            if (levelResults[0][1] == 0) {
                test = random.nextInt();
                if (test < 0) {
                    test *= -1;
                }
                value = 16 + test % 2;
            } else if (levelResults[0][1] == 1) {
                value = 16;
            } else {
                value = 17;
            }
        } else if (test <= 100) {
            value = 18;
        }
        return value;
    }

    /**
     * For 10x10 cells of 24 px, boardWidth = 24 + 240 = 264 and boardHeight = 80 + 240 = 320.
     * There is one object slot per cell plus 2.
     */
    public void initBoard() {
        gridWidth = 10;
        colCount = 10;
        grid = new int[gridWidth][colCount];
        mapTiles = new byte[gridWidth][colCount];
        boardWidth = 24 + gridWidth * cellSize;
        boardHeight = 80 + colCount * cellSize;
        entities2 = new int[gridWidth * colCount + 2][10];
    }

    /**
     * Must run after initBoard, which allocates grid and entities2. -1 marks an empty grid cell.
     */
    public void resetState() {
        for (int loop = 0; loop < achievements[0].length; loop++) {
            achievements[0][loop] = 0;
            achievements[1][loop] = 0;
        }
        for (int loop = 0; loop < levelResults[0].length; loop++) {
            levelResults[0][loop] = 0;
            levelResults[1][loop] = 0;
        }
        for (int loop = 0; loop < grid.length; loop++) {
            for (int loop1 = 0; loop1 < grid[loop].length; loop1++) {
                grid[loop][loop1] = -1;
            }
        }
        for (int loop = 0; loop < entities2.length; loop++) {
            for (int loop1 = 0; loop1 < entities2[loop].length; loop1++) {
                entities2[loop][loop1] = 0;
            }
        }
        for (int loop = 0; loop < enemies.length; loop++) {
            for (int loop1 = 0; loop1 < enemies[loop].length; loop1++) {
                enemies[loop][loop1] = 0;
            }
        }
    }

    public void populateBoard() {
        // A column may be picked more than once. Each pick stacks on its lowest empty row, and a
        // full column gets nothing.
        for (int loop = 0; loop < gridWidth; loop++) {
            int test = random.nextInt();
            if (test < 0) {
                test *= -1;
            }
            test %= gridWidth;
            for (int loop1 = 0; loop1 < colCount; loop1++) {
                if (grid[test][loop1] == -1) {
                    createObjectAt(randomEnemyType(), test, loop1);
                    break;
                }
            }
        }
		/* place a player */
        int test = random.nextInt();
        if (test < 0) {
            test *= -1;
        }
        test %= gridWidth;
        // If the chosen column is full, no player is placed.
        for (int loop1 = 0; loop1 < colCount; loop1++) {
            if (grid[test][loop1] == -1) {
                placeObject(1, test, loop1, 0);
                levelResults[0][2] = 1;
                break;
            }
        }
    }

    private int makeSpriteImage(int id) {
        SpriteInstance inst = renderer.obtainInstance();
        inst.imageId = enemyIds[2];
        inst.flags |= 1;
        inst.flags |= 4;
        return renderer.addInstance(inst);
    }

    /**
     * Records the player's object id in levelResults[id][0] and sets facing [15] to 3.
     */
    private int placeObject(int type, int x, int y, int id) {
        int result = allocObjectSlot(type);
        int playerId = 0;
        if (id == 0) {
            playerId = result;
            grid[x][y] = playerId;
        } else {
            playerId = result;
            // the second board is never allocated
            int[][] filter = null;
            filter[x][y] = playerId;
        }
        entities2[result][1] = x;
        entities2[result][2] = y;
        levelResults[id][0] = playerId;
        levelResults[id][15] = 3;
        return result;
    }

    // returns id of new object or -1 on failure
    private int createObjectAt(int type, int x, int y) {
        int id = allocObjectSlot(type);
        if (grid[x][y] != -1) {
            freeObjectSlot(id);
            id = -1;
        } else {
            grid[x][y] = id;
            entities2[id][1] = x;
            entities2[id][2] = y;
            entities2[id][9] = 1;
        }
        return id;
    }

    /**
     * The position is read before freeObjectSlot zeroes the slot, so this order must stay. The
     * redraw flag is then set on a slot whose type is already 0, meaning free.
     */
    private void removeObject(int id, boolean moving) {
        int px = entities2[id][1];
        int py = entities2[id][2];
        freeObjectSlot(id);
		/* force redraw to wipe out spark frames */
        entities2[id][9] = 1;
        if (moving) {
            // the second board is never allocated
            int[][] filter = null;
            filter[px][py] = -1;
        } else {
            grid[px][py] = -1;
        }
    }

    // returns id of new object or -1 on failure
    private int allocObjectSlot(int type) {
        int id = 0;
        int[][] ents = entities2;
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
        int[][] ents = entities2;
        for (int loop1 = 0; loop1 < ents[id].length; loop1++) {
            ents[id][loop1] = 0;
        }
    }

    /**
     * Returns the first exact match by compareTo, or -1 if none.
     */
    public int indexOfItem(List mmenu, String title) {
        int rc = -1;
        for (int x = 0; x < mmenu.size(); x++) {
            if (mmenu.getString(x).compareTo(title) == 0) {
                rc = x;
                break;
            }
        }
        return rc;
    }
}
