import javax.microedition.lcdui.Image;

/**
 * Releases the previous level's sprites and loads the new level's sprites
 * on a background thread, then hands control back to the game.
 */
class LevelLoader extends Thread {
    /**
     * Owning game whose slots, sprite-id arrays and renderer this loader rewrites; every handle it
     * frees or creates lives in those shared arrays.
     */
    private final StackAttack4 game;

    LevelLoader(StackAttack4 game) {
        this.game = game;
    }

    /**
     * Runs once per thread start. Only state 11 does any work; any other state falls straight
     * through to the common hand-back at the end, so the game still leaves the busy state.
     */
    public void run() {
        switch (StackAttack4.getNextScreen(this.game)) {
            case 11:
                // The two slot values survive the level reset: they are saved here and written
                // back after initBoard and resetState, which would otherwise lose them.
                int item1 = game.players[0][1];
                int item2 = game.players[1][1];
                // Set before the reset calls so that code run during the reset already sees the
                // level as ready.
                game.collided = true;
                game.initBoard();
                game.resetState();
                game.players[0][1] = item1;
                game.players[1][1] = item2;
                game.playTime = 0;
                // Mode 2 keeps its running elapsed time across level loads; every other mode
                // starts the clock again from zero.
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
                // Collect before freeing so the old level's garbage is gone before the large
                // release and reload below.
                System.gc();
                // Release phase: each sprite set and instance of the previous level is freed and
                // its handle set to -1. The reload below fills exactly these slots again, so a
                // handle added there must also be released here or it is lost on the next load.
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
                // Unlike its neighbours, hudSpriteIds[6] is not reset to -1 here; it is
                // overwritten when the back-button set is added again below.
                game.renderer.removeSpriteSet(game.hudSpriteIds[6]);
                game.renderer.recycleInstance(game.hudInstanceIds[6]);
                game.hudInstanceIds[6] = -1;
                game.renderer.removeSpriteSet(game.hudSpriteIds[7]);
                game.hudSpriteIds[7] = -1;
                game.renderer.recycleInstance(game.hudInstanceIds[7]);
                game.hudInstanceIds[7] = -1;
                // Second collection, so memory from the released sprites can be reused before new
                // images are loaded.
                System.gc();
                // Never read in this method.
                int[][] frameDef = (int[][]) null;
                SpriteSet spriteSet = new SpriteSet();
                // Three frame-image slots, one for each possible slot value 0, 1 and 2.
                game.renderer.allocateSpriteSet(spriteSet, 0, 3);
                // Only the images for values held in one of the two slots are loaded. If both
                // slots hold 0, for example, images 12 and 13 are skipped, which saves memory.
                if (game.players[0][1] == 0 || game.players[1][1] == 0) {
                    game.renderer.setFrameImage(spriteSet, 0, 0, 1,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 14));
                }
                if (game.players[0][1] == 1 || game.players[1][1] == 1) {
                    game.renderer.setFrameImage(spriteSet, 1, 1, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 12));
                }
                if (game.players[0][1] == 2 || game.players[1][1] == 2) {
                    game.renderer.setFrameImage(spriteSet, 2, 2, 0,
                            game.loadImage(new StringBuffer().append("/").append(game.levelName).toString(),
                                    "i.p", 13));
                }
                // Five frame rows drawn from the three images; frames 0 to 4 index into this
                // table.
                int[][] def = {{0, 7, 1, 3}, {0, 3, 2, 1}, {0, 3, 2, 1}, {0, 3, 2, 2},
                        {0, 7, 1, 1}};
                game.renderer.setFrames(spriteSet, def);
                game.renderer.prepareSprites(spriteSet);
                game.spriteSetIds[0] = game.renderer.addSpriteSet(spriteSet);
                SpriteInstance inst = game.renderer.obtainInstance();
                inst.setIndex = game.spriteSetIds[0];
                // Each of the two slot instances shows the frame that matches its slot value,
                // which is why the values restored above must be in place before this point.
                inst.spriteIndex = game.players[0][1];
                inst.flags |= 1;
                inst.flags |= 4;
                game.instanceIds[0] = game.renderer.addInstance(inst);
                SpriteInstance inst2 = game.renderer.obtainInstance();
                inst2.setIndex = game.spriteSetIds[0];
                inst2.spriteIndex = game.players[1][1];
                inst2.flags |= 1;
                inst2.flags |= 4;
                game.instanceIds[1] = game.renderer.addInstance(inst2);
                SpriteSet ss3 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss3, 0, 1);
                game.renderer.setFrameImage(ss3, 0, 5, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 15));
                int[][] def3 = {{0, 2, 1, 1}};
                game.renderer.setFrames(ss3, def3);
                game.renderer.prepareSprites(ss3);
                game.spriteSetIds[5] = game.renderer.addSpriteSet(ss3);
                SpriteInstance inst3 = game.renderer.obtainInstance();
                inst3.setIndex = game.spriteSetIds[5];
                inst3.y = 49;
                inst3.flags |= 1;
                inst3.flags |= 4;
                game.enemyInstance = game.renderer.addInstance(inst3);
                SpriteSet ss4 = new SpriteSet();
                // Seventeen images share this one set; instances choose between them by frame.
                game.renderer.allocateSpriteSet(ss4, 0, 17);
                game.renderer.setFrameImage(ss4, 0, 0, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 34));
                game.renderer.setFrameImage(ss4, 1, 1, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 16));
                game.renderer.setFrameImage(ss4, 2, 2, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 17));
                game.renderer.setFrameImage(ss4, 3, 3, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 18));
                game.renderer.setFrameImage(ss4, 4, 4, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 19));
                game.renderer.setFrameImage(ss4, 5, 5, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 20));
                game.renderer.setFrameImage(ss4, 6, 6, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 2));
                game.renderer.setFrameImage(ss4, 7, 7, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 3));
                game.renderer.setFrameImage(ss4, 8, 8, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 4));
                game.renderer.setFrameImage(ss4, 9, 9, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 5));
                game.renderer.setFrameImage(ss4, 10, 10, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 6));
                game.renderer.setFrameImage(ss4, 11, 11, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 36));
                game.renderer.setFrameImage(ss4, 12, 12, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 37));
                game.renderer.setFrameImage(ss4, 13, 13, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 38));
                game.renderer.setFrameImage(ss4, 14, 14, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 39));
                game.renderer.setFrameImage(ss4, 15, 15, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 40));
                game.renderer.setFrameImage(ss4, 16, 16, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 41));
                int[][] def4 = {{0, 1, 1, 1}};
                game.renderer.setFrames(ss4, def4);
                game.renderer.prepareSprites(ss4);
                game.spriteSetIds[1] = game.renderer.addSpriteSet(ss4);
                SpriteInstance inst4 = game.renderer.obtainInstance();
                inst4.setIndex = game.spriteSetIds[1];
                inst4.y = 80;
                inst4.flags |= 1;
                inst4.flags |= 4;
                game.blockInstance = game.renderer.addInstance(inst4);
                // Uses the same set as blockInstance but none of its flags or position; it is
                // released as extraBlockInstance.
                SpriteInstance inst5 = game.renderer.obtainInstance();
                inst5.setIndex = game.spriteSetIds[1];
                game.extraBlockInstance = game.renderer.addInstance(inst5);
                SpriteSet ss5 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss5, 0, 5);
                game.renderer.setFrameImage(ss5, 0, 51, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 22));
                game.renderer.setFrameImage(ss5, 1, 52, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 23));
                game.renderer.setFrameImage(ss5, 2, 53, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 24));
                game.renderer.setFrameImage(ss5, 3, 54, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 25));
                game.renderer.setFrameImage(ss5, 4, 55, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 26));
                int[][] def5 = {{0, 4, 1, 2}};
                game.renderer.setFrames(ss5, def5);
                game.renderer.prepareSprites(ss5);
                game.spriteSetIds[2] = game.renderer.addSpriteSet(ss5);
                SpriteSet ss6 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss6, 0, 4);
                Image img10 = game.loadImage(
                        new StringBuffer().append("/").append(game.levelName).toString(),
                        "i.p", 1);
                game.renderer.setFrameImage(ss6, 0, 1, 0, img10);
                int[][] def6 = {{0, 1, 1, 1}};
                game.renderer.setFrames(ss6, def6);
                game.renderer.prepareSprites(ss6);
                game.spriteSetIds[3] = game.renderer.addSpriteSet(ss6);
                SpriteInstance inst6 = game.renderer.obtainInstance();
                inst6.setIndex = game.spriteSetIds[3];
                inst6.x = 0;
                inst6.y = game.backgroundY;
                inst6.flags |= 1;
                game.itemInstances[0] = game.renderer.addInstance(inst6);
                SpriteSet ss7 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss7, 0, 2);
                game.renderer.setFrameImage(ss7, 0, 14, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 43));
                game.renderer.setFrameImage(ss7, 1, 15, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 44));
                int[][] def7 = {{0, 1, 1, 1}};
                game.renderer.setFrames(ss7, def7);
                game.renderer.prepareSprites(ss7);
                game.spriteSetIds[7] = game.renderer.addSpriteSet(ss7);
                SpriteInstance inst7 = game.renderer.obtainInstance();
                inst7.setIndex = game.spriteSetIds[7];
                inst7.spriteIndex = 0;
                // Anchored to the bottom edge. With a screen height of 320 and a sprite height of
                // 20, y comes out as 300.
                inst7.y = game.screenHeight - game.renderer.getSpriteHeight(ss7);
                inst7.flags |= 1;
                inst7.flags |= 4;
                game.itemInstances[4] = game.renderer.addInstance(inst7);
                SpriteInstance inst8 = game.renderer.obtainInstance();
                inst8.setIndex = game.spriteSetIds[7];
                // Frame 1 is mirrored into the bottom-right corner by subtracting the sprite width
                // from the screen width.
                inst8.x = game.screenWidth - game.renderer.getSpriteWidth(ss7);
                inst8.y = game.screenHeight - game.renderer.getSpriteHeight(ss7);
                inst8.spriteIndex = 1;
                inst8.flags |= 1;
                inst8.flags |= 4;
                game.itemInstances[5] = game.renderer.addInstance(inst8);
                SpriteSet ss8 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss8, 0, 1);
                game.renderer.setFrameImage(ss8, 0, 12, 0,
                        game.loadImage(
                                new StringBuffer().append("/").append(game.levelName).toString(),
                                "i.p", 35));
                int[][] def8 = {{0, 1, 1, 1}};
                game.renderer.setFrames(ss8, def8);
                game.renderer.prepareSprites(ss8);
                game.spriteSetIds[4] = game.renderer.addSpriteSet(ss8);
                SpriteInstance inst9 = game.renderer.obtainInstance();
                inst9.setIndex = game.spriteSetIds[4];
                inst9.x = 0;
                inst9.y = 41;
                inst9.flags |= 1;
                inst9.flags |= 4;
                game.itemInstances[6] = game.renderer.addInstance(inst9);
                SpriteSet ss9 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss9, 0, 1);
                // HUD sprites come from the root path "/" rather than the level folder, so they
                // are the same for every level.
                game.renderer.setFrameImage(ss9, 0, 8, 0,
                        game.loadImage("/", "i.p", 9));
                int[][] def9 = {{0, 11, 1, 1}};
                game.renderer.setFrames(ss9, def9);
                game.renderer.prepareSprites(ss9);
                game.hudSpriteIds[0] = game.renderer.addSpriteSet(ss9);
                SpriteInstance inst10 = game.renderer.obtainInstance();
                inst10.setIndex = game.hudSpriteIds[0];
                inst10.y = 11;
                game.hudInstanceIds[0] = game.renderer.addInstance(inst10);
                SpriteSet ss10 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss10, 0, 1);
                game.renderer.setFrameImage(ss10, 0, 10, 0,
                        game.loadImage("/", "i.p", 12));
                int[][] def10 = {{0, 2, 1, 1}};
                game.renderer.setFrames(ss10, def10);
                game.renderer.prepareSprites(ss10);
                game.hudSpriteIds[1] = game.renderer.addSpriteSet(ss10);
                SpriteInstance inst11 = game.renderer.obtainInstance();
                inst11.setIndex = game.hudSpriteIds[1];
                inst11.y = 0;
                game.hudInstanceIds[1] = game.renderer.addInstance(inst11);
                SpriteSet ss11 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss11, 0, 1);
                game.renderer.setFrameImage(ss11, 0, 11, 0,
                        game.loadImage("/", "i.p", 14));
                int[][] def11 = {{0, 3, 1, 1}};
                game.renderer.setFrames(ss11, def11);
                game.renderer.prepareSprites(ss11);
                game.hudSpriteIds[2] = game.renderer.addSpriteSet(ss11);
                SpriteInstance inst12 = game.renderer.obtainInstance();
                inst12.setIndex = game.hudSpriteIds[2];
                inst12.y = 0;
                game.hudInstanceIds[2] = game.renderer.addInstance(inst12);
                SpriteSet ss12 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss12, 0, 1);
                game.renderer.setFrameImage(ss12, 0, 9, 0,
                        game.loadImage("/", "i.p", 13));
                int[][] def12 = {{0, 1, 1, 1}};
                game.renderer.setFrames(ss12, def12);
                game.renderer.prepareSprites(ss12);
                game.hudSpriteIds[3] = game.renderer.addSpriteSet(ss12);
                SpriteInstance inst13 = game.renderer.obtainInstance();
                inst13.setIndex = game.hudSpriteIds[3];
                game.hudInstanceIds[3] = game.renderer.addInstance(inst13);
                SpriteSet ss13 = new SpriteSet();
                game.renderer.allocateSpriteSet(ss13, 0, 1);
                game.renderer.setFrameImage(ss13, 0, 15, 0,
                        game.loadImage("/", "i.p", 11));
                int[][] def13 = {{0, 5, 1, 3}};
                game.renderer.setFrames(ss13, def13);
                game.renderer.prepareSprites(ss13);
                game.hudSpriteIds[5] = game.renderer.addSpriteSet(ss13);
                SpriteInstance inst14 = game.renderer.obtainInstance();
                inst14.setIndex = game.hudSpriteIds[5];
                // Centred on the point (120, 160). A 40 by 20 sprite ends up at x = 100 and y =
                // 150.
                inst14.x = 120
                        - game.renderer.getSpriteWidth(game.renderer.spriteSets[game.hudSpriteIds[5]])
                        / 2;
                inst14.y = 160
                        - game.renderer
                                .getSpriteHeight(game.renderer.spriteSets[game.hudSpriteIds[5]])
                        / 2;
                inst14.tickLimit = 15;
                game.hudInstanceIds[4] = game.renderer.addInstance(inst14);
                // This instance reuses the level panel's sprite set rather than a HUD set, so it
                // depends on spriteSetIds[1] having been added above.
                int levelTopBarId = game.spriteSetIds[1];
                SpriteInstance hudTopBar = game.renderer.obtainInstance();
                hudTopBar.setIndex = levelTopBarId;
                hudTopBar.x = 8;
                hudTopBar.y = 17;
                game.hudInstanceIds[5] = game.renderer.addInstance(hudTopBar);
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
                // Centred horizontally on x = 120 in the same way as the instance above.
                instBackBtn.x = 120
                        - game.renderer
                                .getSpriteWidth(game.renderer.spriteSets[game.hudSpriteIds[6]])
                        / 2;
                instBackBtn.y = 30;
                instBackBtn.tickLimit = 8;
                game.hudInstanceIds[6] = game.renderer.addInstance(instBackBtn);
                SpriteSet ssPenalty = new SpriteSet();
                game.renderer.allocateSpriteSet(ssPenalty, 0, 1);
                game.renderer.setFrameImage(ssPenalty, 0, 16, 0,
                        game.loadImage("/", "i.p", 15));
                int[][] defPenalty = {{0, 10, 1, 1}};
                game.renderer.setFrames(ssPenalty, defPenalty);
                game.renderer.prepareSprites(ssPenalty);
                game.hudSpriteIds[7] = game.renderer.addSpriteSet(ssPenalty);
                SpriteInstance instPenalty = game.renderer.obtainInstance();
                instPenalty.setIndex = game.hudSpriteIds[7];
                instPenalty.y = 11;
                game.hudInstanceIds[7] = game.renderer.addInstance(instPenalty);
                game.initHud();
                // Called after all the instances above have been added, so the pool holds at least
                // 25 instances for use during play.
                game.renderer.ensurePoolSize(25);
                System.gc();
                // The final memory collection runs before finishLoad so that the level begins with
                // the released memory already reclaimed.
                StackAttack4.finishLoad(game);
                if (game.mode == 2) {
                    // Mode 2 waits 4000 ms.
                    game.delayMillis = 4000;
                }
                // Set last, after every handle has been filled in.
                game.boardVisible = true;
                break;
            default:
                break;
        }
        // Hand-back shared by every state: the busy flag is cleared before the phase switch, and
        // the next state is then reset to -1.
        game.pauseCounter = 2;
        StackAttack4.setLoading(game, false);
        game.changeScreen(StackAttack4.getNextScreen(game));
        StackAttack4.getNextScreen(game);
        StackAttack4.setNextScreen(game, -1);
    }

}
