/*
 * Rebuilds the level on a worker thread. When the pending screen is 11, it resets the board and
 * refills it from the save, from a random fill or from the /m.p level file. It then frees every
 * sprite set and instance the previous level held, and loads and registers new ones through the
 * game's renderer. Each sprite set goes through the same steps: allocate, set frame images, set
 * frame definitions, prepare, add. The id that addSpriteSet returns is stored in the game and then
 * written into each instance's setIndex. Whatever the screen, run ends by clearing the loading
 * flag, switching the game to the pending screen and clearing that pending value.
 */
import javax.microedition.lcdui.Image;

/**
 * Releases the previous level's sprites and loads the new level's sprites
 * on a background thread, then hands control back to the game.
 */
class LevelLoader extends Thread {
    /**
     * The game whose board, renderer ids and screen fields this thread rewrites. run reads and
     * writes those fields directly and returns nothing.
     */
    private final StackAttack4 game;

    /**
     * Only keeps the game reference. Nothing is loaded until the thread is started and run
     * executes.
     */
    LevelLoader(StackAttack4 game) {
        this.game = game;
    }

    /**
     * Runs once per start, on this thread. Only pending screen 11 does any loading. Any other
     * value skips straight to the shared tail, which still switches the game to that screen.
     */
    public void run() {
        // The pending screen is read here and again at the end, so it must not be cleared or
        // replaced before the tail calls changeScreen.
        switch (StackAttack4.getNextScreen(this.game)) {
            case 11:
                // The two slot values survive the level reset: they are saved here and written
                // back after initBoard and resetState, which would otherwise lose them.
                int player1Character = game.players[0][1];
                int player2Character = game.players[1][1];
                // Set so that the first update after the load checks the new board for groups.
                game.groupCheckPending = true;
                game.initBoard();
                game.resetState();
                game.players[0][1] = player1Character;
                game.players[1][1] = player2Character;
                // playTime restarts at zero on every load in every mode. goalValue is cleared in
                // every mode except 2, so mode 2 keeps the goal it had before the load.
                game.playTime = 0;
                if (game.mode != 2) {
                    game.goalValue = 0;
                }
                // In mode 1, stage 10 (Continue) restores the saved board and any other stage
                // fills a random one. Other modes load the level from /m.p instead.
                if (game.mode == 1) {
                    if (game.stage == 10) {
                        game.loadSaveData();
                    } else {
                        game.populateBoard();
                    }
                } else {
                    game.loadLevel("/m.p", game.currentLevel, true);
                }
                // A collection is requested after the new board is built and before the old
                // sprites are released.
                System.gc();
                // Old sets go back to the renderer through removeSpriteSet and old instances
                // through recycleInstance, with -1 written into the field that held the id.
                // Fourteen sets and twenty instances are released in all. hudSpriteIds[4] is not
                // among them, and the loading below never fills that slot either.
                game.renderer.removeSpriteSet(game.spriteSetIds[0]);
                game.spriteSetIds[0] = -1;
                game.renderer.recycleInstance(game.instanceIds[0]);
                game.instanceIds[0] = -1;
                game.renderer.recycleInstance(game.instanceIds[1]);
                game.instanceIds[1] = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[5]);
                game.spriteSetIds[5] = -1;
                game.renderer.recycleInstance(game.enemyInstance);
                game.enemyInstance = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[1]);
                game.spriteSetIds[1] = -1;
                game.renderer.recycleInstance(game.blockInstance);
                game.blockInstance = -1;
                game.renderer.recycleInstance(game.extraBlockInstance);
                game.extraBlockInstance = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[2]);
                game.spriteSetIds[2] = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[3]);
                game.spriteSetIds[3] = -1;
                // itemInstances 1 to 3 are released here, but nothing later in run creates new
                // instances for them, so they stay -1 after the load.
                game.renderer.recycleInstance(game.itemInstances[0]);
                game.itemInstances[0] = -1;
                game.renderer.recycleInstance(game.itemInstances[1]);
                game.itemInstances[1] = -1;
                game.renderer.recycleInstance(game.itemInstances[2]);
                game.itemInstances[2] = -1;
                game.renderer.recycleInstance(game.itemInstances[3]);
                game.itemInstances[3] = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[7]);
                game.spriteSetIds[7] = -1;
                game.renderer.recycleInstance(game.itemInstances[4]);
                game.itemInstances[4] = -1;
                game.renderer.recycleInstance(game.itemInstances[5]);
                game.itemInstances[5] = -1;
                game.renderer.removeSpriteSet(game.spriteSetIds[4]);
                game.spriteSetIds[4] = -1;
                game.renderer.recycleInstance(game.itemInstances[6]);
                game.itemInstances[6] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[0]);
                game.hudSpriteIds[0] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[0]);
                game.hudInstanceIds[0] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[1]);
                game.hudSpriteIds[1] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[1]);
                game.hudInstanceIds[1] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[2]);
                game.hudSpriteIds[2] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[2]);
                game.hudInstanceIds[2] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[3]);
                game.hudSpriteIds[3] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[3]);
                game.hudInstanceIds[3] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[5]);
                game.hudSpriteIds[5] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[4]);
                game.hudInstanceIds[4] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[5]);
                game.hudInstanceIds[5] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[6]);
                game.renderer.recycleInstance(game.hudInstanceIds[6]);
                game.hudInstanceIds[6] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[7]);
                game.hudSpriteIds[7] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[7]);
                game.hudInstanceIds[7] = -1;
                // A second collection is requested once the releases are done and before any new
                // image is loaded, so memory freed from the old level can be reclaimed first.
                System.gc();
                // One player set serves both players. An image is loaded for a character value
                // only when at least one player holds that value. For example, if the players hold
                // 0 and 2, images 14 and 13 are loaded and slot 1 gets none, so images for
                // characters nobody plays are never read.
                SpriteSet ssPlayers = new SpriteSet();
                game.renderer.allocateSpriteSet(ssPlayers, 0, 3);
                if (game.players[0][1] == 0 || game.players[1][1] == 0) {
                    // Level images are read by passing loadImage a directory built as "/" followed
                    // by levelName, together with the name "i.p" and an image number, so they
                    // change when levelName changes.
                    game.renderer.setFrameImage(ssPlayers, 0, 0, 1,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 14));
                }
                if (game.players[0][1] == 1 || game.players[1][1] == 1) {
                    game.renderer.setFrameImage(ssPlayers, 1, 1, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 12));
                }
                if (game.players[0][1] == 2 || game.players[1][1] == 2) {
                    game.renderer.setFrameImage(ssPlayers, 2, 2, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 13));
                }
                // The player set gets five definition rows of four values. Every other set in this
                // method passes setFrames a single row.
                int[][] defPlayers = {{0, 7, 1, 3}, {0, 3, 2, 1}, {0, 3, 2, 1}, {0, 3, 2, 2},
                        {0, 7, 1, 1}};
                game.renderer.setFrames(ssPlayers, defPlayers);
                game.renderer.prepareSprites(ssPlayers);
                // addSpriteSet returns the id under which the renderer keeps the set. It must be
                // stored before the instances are built, because each instance names its set only
                // through setIndex.
                game.spriteSetIds[0] = game.renderer.addSpriteSet(ssPlayers);
                // Each player's instance shows the sprite whose index equals that player's
                // character value. This is why the two values had to be written back after
                // resetState above; otherwise the instance would use whatever value resetState
                // left.
                SpriteInstance instPlayer1 = game.renderer.obtainInstance();
                instPlayer1.setIndex = game.spriteSetIds[0];
                instPlayer1.spriteIndex = game.players[0][1];
                instPlayer1.flags |= 1;
                instPlayer1.flags |= 4;
                game.instanceIds[0] = game.renderer.addInstance(instPlayer1);
                SpriteInstance instPlayer2 = game.renderer.obtainInstance();
                instPlayer2.setIndex = game.spriteSetIds[0];
                instPlayer2.spriteIndex = game.players[1][1];
                instPlayer2.flags |= 1;
                instPlayer2.flags |= 4;
                game.instanceIds[1] = game.renderer.addInstance(instPlayer2);
                // The crane set holds a single image. Its instance sits at the fixed y of 49, and
                // its id is kept in enemyInstance rather than in instanceIds.
                SpriteSet ssCrane = new SpriteSet();
                game.renderer.allocateSpriteSet(ssCrane, 0, 1);
                game.renderer.setFrameImage(ssCrane, 0, 5, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 15));
                int[][] defCrane = {{0, 2, 1, 1}};
                game.renderer.setFrames(ssCrane, defCrane);
                game.renderer.prepareSprites(ssCrane);
                game.spriteSetIds[5] = game.renderer.addSpriteSet(ssCrane);
                SpriteInstance instCrane = game.renderer.obtainInstance();
                instCrane.setIndex = game.spriteSetIds[5];
                instCrane.y = 49;
                instCrane.flags |= 1;
                instCrane.flags |= 4;
                game.enemyInstance = game.renderer.addInstance(instCrane);
                // The block set gets seventeen images in slots 0 to 16, each read from a different
                // image number in the level folder. This set is stored in spriteSetIds[1], and two
                // HUD-independent instances plus one HUD instance point at it.
                SpriteSet ssBlocks = new SpriteSet();
                game.renderer.allocateSpriteSet(ssBlocks, 0, 17);
                game.renderer.setFrameImage(ssBlocks, 0, 0, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 34));
                game.renderer.setFrameImage(ssBlocks, 1, 1, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 16));
                game.renderer.setFrameImage(ssBlocks, 2, 2, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 17));
                game.renderer.setFrameImage(ssBlocks, 3, 3, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 18));
                game.renderer.setFrameImage(ssBlocks, 4, 4, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 19));
                game.renderer.setFrameImage(ssBlocks, 5, 5, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 20));
                game.renderer.setFrameImage(ssBlocks, 6, 6, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 2));
                game.renderer.setFrameImage(ssBlocks, 7, 7, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 3));
                game.renderer.setFrameImage(ssBlocks, 8, 8, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 4));
                game.renderer.setFrameImage(ssBlocks, 9, 9, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 5));
                game.renderer.setFrameImage(ssBlocks, 10, 10, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 6));
                game.renderer.setFrameImage(ssBlocks, 11, 11, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 36));
                game.renderer.setFrameImage(ssBlocks, 12, 12, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 37));
                game.renderer.setFrameImage(ssBlocks, 13, 13, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 38));
                game.renderer.setFrameImage(ssBlocks, 14, 14, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 39));
                game.renderer.setFrameImage(ssBlocks, 15, 15, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 40));
                game.renderer.setFrameImage(ssBlocks, 16, 16, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 41));
                int[][] defBlocks = {{0, 1, 1, 1}};
                game.renderer.setFrames(ssBlocks, defBlocks);
                game.renderer.prepareSprites(ssBlocks);
                game.spriteSetIds[1] = game.renderer.addSpriteSet(ssBlocks);
                // The main block instance is placed at y 80 and gets flags 1 and 4, the same pair
                // given to the player, crane, corner and top-bar instances.
                SpriteInstance instBlock = game.renderer.obtainInstance();
                instBlock.setIndex = game.spriteSetIds[1];
                instBlock.y = 80;
                instBlock.flags |= 1;
                instBlock.flags |= 4;
                game.blockInstance = game.renderer.addInstance(instBlock);
                // Uses the same set as blockInstance but none of its flags or position; it is
                // released as extraBlockInstance.
                SpriteInstance instExtraBlock = game.renderer.obtainInstance();
                instExtraBlock.setIndex = game.spriteSetIds[1];
                game.extraBlockInstance = game.renderer.addInstance(instExtraBlock);
                // The vanish set receives five images, but no instance is created for it in this
                // method. Only its id is kept, in spriteSetIds[2].
                SpriteSet ssVanish = new SpriteSet();
                game.renderer.allocateSpriteSet(ssVanish, 0, 5);
                game.renderer.setFrameImage(ssVanish, 0, 51, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 22));
                game.renderer.setFrameImage(ssVanish, 1, 52, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 23));
                game.renderer.setFrameImage(ssVanish, 2, 53, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 24));
                game.renderer.setFrameImage(ssVanish, 3, 54, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 25));
                game.renderer.setFrameImage(ssVanish, 4, 55, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 26));
                int[][] defVanish = {{0, 4, 1, 2}};
                game.renderer.setFrames(ssVanish, defVanish);
                game.renderer.prepareSprites(ssVanish);
                game.spriteSetIds[2] = game.renderer.addSpriteSet(ssVanish);
                // The background set gets one image, and its single instance is kept in
                // itemInstances[0].
                SpriteSet ssBackground = new SpriteSet();
                game.renderer.allocateSpriteSet(ssBackground, 0, 4);
                Image imgBackground = game.loadImage(
                        new StringBuffer().append("/").append(game.levelName).toString(),
                        "i.p", 1);
                game.renderer.setFrameImage(ssBackground, 0, 1, 0, imgBackground);
                int[][] defBackground = {{0, 1, 1, 1}};
                game.renderer.setFrames(ssBackground, defBackground);
                game.renderer.prepareSprites(ssBackground);
                game.spriteSetIds[3] = game.renderer.addSpriteSet(ssBackground);
                // Unlike the other playfield instances, the background gets only flag 1, not flag
                // 4. Its y comes from backgroundY rather than a fixed number, so its vertical
                // position follows that game field at the moment of loading.
                SpriteInstance instBackground = game.renderer.obtainInstance();
                instBackground.setIndex = game.spriteSetIds[3];
                instBackground.x = 0;
                instBackground.y = game.backgroundY;
                instBackground.flags |= 1;
                game.itemInstances[0] = game.renderer.addInstance(instBackground);
                SpriteSet ssCorners = new SpriteSet();
                game.renderer.allocateSpriteSet(ssCorners, 0, 2);
                game.renderer.setFrameImage(ssCorners, 0, 14, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 43));
                game.renderer.setFrameImage(ssCorners, 1, 15, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 44));
                // The corner set holds two images. Sprite index 0 is used for the left instance
                // and sprite index 1 for the right one.
                int[][] defCorners = {{0, 1, 1, 1}};
                game.renderer.setFrames(ssCorners, defCorners);
                game.renderer.prepareSprites(ssCorners);
                game.spriteSetIds[7] = game.renderer.addSpriteSet(ssCorners);
                SpriteInstance instLeftCorner = game.renderer.obtainInstance();
                instLeftCorner.setIndex = game.spriteSetIds[7];
                instLeftCorner.spriteIndex = 0;
                // Anchors the left corner to the bottom edge. Its y is screenHeight minus the
                // set's sprite height, so a screen 320 high with a sprite 24 high gives y 296. The
                // sprite height is taken from ssCorners, which is only valid because
                // prepareSprites has already run on it.
                instLeftCorner.y = game.screenHeight - game.renderer.getSpriteHeight(ssCorners);
                instLeftCorner.flags |= 1;
                instLeftCorner.flags |= 4;
                game.itemInstances[4] = game.renderer.addInstance(instLeftCorner);
                SpriteInstance instRightCorner = game.renderer.obtainInstance();
                instRightCorner.setIndex = game.spriteSetIds[7];
                // Puts the right corner's right edge on the screen's right edge. A screen 240 wide
                // and a sprite 24 wide give x 216, and y is computed the same way as for the left
                // corner.
                instRightCorner.x = game.screenWidth - game.renderer.getSpriteWidth(ssCorners);
                instRightCorner.y = game.screenHeight - game.renderer.getSpriteHeight(ssCorners);
                instRightCorner.spriteIndex = 1;
                instRightCorner.flags |= 1;
                instRightCorner.flags |= 4;
                game.itemInstances[5] = game.renderer.addInstance(instRightCorner);
                // The top bar has one image, fixed at x 0 and y 41, and is kept in
                // itemInstances[6].
                SpriteSet ssTopBar = new SpriteSet();
                game.renderer.allocateSpriteSet(ssTopBar, 0, 1);
                game.renderer.setFrameImage(ssTopBar, 0, 12, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 35));
                int[][] defTopBar = {{0, 1, 1, 1}};
                game.renderer.setFrames(ssTopBar, defTopBar);
                game.renderer.prepareSprites(ssTopBar);
                game.spriteSetIds[4] = game.renderer.addSpriteSet(ssTopBar);
                SpriteInstance instTopBar = game.renderer.obtainInstance();
                instTopBar.setIndex = game.spriteSetIds[4];
                instTopBar.x = 0;
                instTopBar.y = 41;
                instTopBar.flags |= 1;
                instTopBar.flags |= 4;
                game.itemInstances[6] = game.renderer.addInstance(instTopBar);
                // The HUD sets start here. They pass "/" alone as the directory, so their images
                // do not depend on levelName. None of the HUD instances below get flags 1 or 4.
                SpriteSet ssTimerDigits = new SpriteSet();
                game.renderer.allocateSpriteSet(ssTimerDigits, 0, 1);
                game.renderer.setFrameImage(ssTimerDigits, 0, 8, 0,
                        game.loadImage("/", "i.p", 9));
                int[][] defTimerDigits = {{0, 11, 1, 1}};
                game.renderer.setFrames(ssTimerDigits, defTimerDigits);
                game.renderer.prepareSprites(ssTimerDigits);
                game.hudSpriteIds[0] = game.renderer.addSpriteSet(ssTimerDigits);
                // The timer-digit instance sets only y 11. The score-digit instance later gets the
                // same y.
                SpriteInstance instTimerDigits = game.renderer.obtainInstance();
                instTimerDigits.setIndex = game.hudSpriteIds[0];
                instTimerDigits.y = 11;
                game.hudInstanceIds[0] = game.renderer.addInstance(instTimerDigits);
                SpriteSet ssHudBar = new SpriteSet();
                game.renderer.allocateSpriteSet(ssHudBar, 0, 1);
                game.renderer.setFrameImage(ssHudBar, 0, 10, 0,
                        game.loadImage("/", "i.p", 12));
                int[][] defHudBar = {{0, 2, 1, 1}};
                game.renderer.setFrames(ssHudBar, defHudBar);
                game.renderer.prepareSprites(ssHudBar);
                game.hudSpriteIds[1] = game.renderer.addSpriteSet(ssHudBar);
                SpriteInstance instHudBar = game.renderer.obtainInstance();
                instHudBar.setIndex = game.hudSpriteIds[1];
                instHudBar.y = 0;
                game.hudInstanceIds[1] = game.renderer.addInstance(instHudBar);
                SpriteSet ssHudPiece = new SpriteSet();
                game.renderer.allocateSpriteSet(ssHudPiece, 0, 1);
                game.renderer.setFrameImage(ssHudPiece, 0, 11, 0,
                        game.loadImage("/", "i.p", 14));
                int[][] defHudPiece = {{0, 3, 1, 1}};
                game.renderer.setFrames(ssHudPiece, defHudPiece);
                game.renderer.prepareSprites(ssHudPiece);
                game.hudSpriteIds[2] = game.renderer.addSpriteSet(ssHudPiece);
                SpriteInstance instHudPiece = game.renderer.obtainInstance();
                instHudPiece.setIndex = game.hudSpriteIds[2];
                instHudPiece.y = 0;
                game.hudInstanceIds[2] = game.renderer.addInstance(instHudPiece);
                // The life icon instance is added without any position or flags being set on it.
                SpriteSet ssLifeIcon = new SpriteSet();
                game.renderer.allocateSpriteSet(ssLifeIcon, 0, 1);
                game.renderer.setFrameImage(ssLifeIcon, 0, 9, 0,
                        game.loadImage("/", "i.p", 13));
                int[][] defLifeIcon = {{0, 1, 1, 1}};
                game.renderer.setFrames(ssLifeIcon, defLifeIcon);
                game.renderer.prepareSprites(ssLifeIcon);
                game.hudSpriteIds[3] = game.renderer.addSpriteSet(ssLifeIcon);
                SpriteInstance instLifeIcon = game.renderer.obtainInstance();
                instLifeIcon.setIndex = game.hudSpriteIds[3];
                game.hudInstanceIds[3] = game.renderer.addInstance(instLifeIcon);
                SpriteSet ssPause = new SpriteSet();
                game.renderer.allocateSpriteSet(ssPause, 0, 1);
                game.renderer.setFrameImage(ssPause, 0, 15, 0,
                        game.loadImage("/", "i.p", 11));
                int[][] defPause = {{0, 5, 1, 3}};
                game.renderer.setFrames(ssPause, defPause);
                game.renderer.prepareSprites(ssPause);
                game.hudSpriteIds[5] = game.renderer.addSpriteSet(ssPause);
                SpriteInstance instPause = game.renderer.obtainInstance();
                instPause.setIndex = game.hudSpriteIds[5];
                // Centres the pause sprite on the fixed point (120, 160), not on screenWidth and
                // screenHeight. A sprite 60 wide and 20 high lands at x 90, y 150. Integer
                // division drops the odd pixel, so a width of 61 also gives x 90. The size is read
                // back through renderer.spriteSets using the id that addSpriteSet just returned.
                instPause.x = 120
                        - game.renderer.getSpriteWidth(game.renderer.spriteSets[game.hudSpriteIds[5]])
                        / 2;
                instPause.y = 160
                        - game.renderer
                                .getSpriteHeight(game.renderer.spriteSets[game.hudSpriteIds[5]])
                        / 2;
                // tickLimit is set only on the pause instance (15) and the back-button instance
                // (8). The other instances in this method never set it.
                instPause.tickLimit = 15;
                game.hudInstanceIds[4] = game.renderer.addInstance(instPause);
                // This instance reuses the block sprite set rather than a HUD set, so it
                // depends on spriteSetIds[1] having been added above.
                SpriteInstance instHudBlock = game.renderer.obtainInstance();
                instHudBlock.setIndex = game.spriteSetIds[1];
                instHudBlock.x = 8;
                instHudBlock.y = 17;
                game.hudInstanceIds[5] = game.renderer.addInstance(instHudBlock);
                SpriteSet ssBackBtn = new SpriteSet();
                game.renderer.allocateSpriteSet(ssBackBtn, 0, 1);
                game.renderer.setFrameImage(ssBackBtn, 0, 17, 0,
                        game.loadImage("/", "i.p", 8));
                int[][] defBackBtn = {{0, 4, 1, 2}};
                game.renderer.setFrames(ssBackBtn, defBackBtn);
                game.renderer.prepareSprites(ssBackBtn);
                game.hudSpriteIds[6] = game.renderer.addSpriteSet(ssBackBtn);
                SpriteInstance instBackBtn = game.renderer.obtainInstance();
                instBackBtn.setIndex = game.hudSpriteIds[6];
                // Centres the back button horizontally on x 120 by the same integer halving used
                // for the pause sprite, so a width of 50 gives x 95, at a fixed y of 30.
                instBackBtn.x = 120
                        - game.renderer
                                .getSpriteWidth(game.renderer.spriteSets[game.hudSpriteIds[6]])
                        / 2;
                instBackBtn.y = 30;
                instBackBtn.tickLimit = 8;
                game.hudInstanceIds[6] = game.renderer.addInstance(instBackBtn);
                SpriteSet ssScoreDigits = new SpriteSet();
                game.renderer.allocateSpriteSet(ssScoreDigits, 0, 1);
                game.renderer.setFrameImage(ssScoreDigits, 0, 16, 0,
                        game.loadImage("/", "i.p", 15));
                // The score-digit definition row differs from the timer-digit row only in its
                // second value, 10 against 11.
                int[][] defScoreDigits = {{0, 10, 1, 1}};
                game.renderer.setFrames(ssScoreDigits, defScoreDigits);
                game.renderer.prepareSprites(ssScoreDigits);
                game.hudSpriteIds[7] = game.renderer.addSpriteSet(ssScoreDigits);
                SpriteInstance instScoreDigits = game.renderer.obtainInstance();
                instScoreDigits.setIndex = game.hudSpriteIds[7];
                instScoreDigits.y = 11;
                game.hudInstanceIds[7] = game.renderer.addInstance(instScoreDigits);
                // initHud is called only after every HUD id written above has been filled.
                game.initHud();
                // ensurePoolSize(25) is requested after all seventeen instances created in this
                // method have been added.
                game.renderer.ensurePoolSize(25);
                // A final collection is requested to drop the temporary sprite-set objects and
                // definition arrays built during loading.
                System.gc();
                // finishLoad runs before boardVisible is set. The board is therefore marked
                // visible only as the last step of the screen-11 path, after delayMillis has been
                // set to 4000 in mode 2.
                StackAttack4.finishLoad(game);
                if (game.mode == 2) {
                    game.delayMillis = 4000;
                }
                game.boardVisible = true;
                break;
            default:
                break;
        }
        // The tail runs for every screen value. It sets pauseCounter to 2 and clears the loading
        // flag, and only then switches the game to the pending screen.
        game.pauseCounter = 2;
        StackAttack4.setLoading(game, false);
        game.changeScreen(StackAttack4.getNextScreen(game));
        // The pending screen is reset to -1 only after changeScreen has read it. Reversing these
        // two calls would pass -1 to changeScreen.
        StackAttack4.setNextScreen(game, -1);
    }

}
