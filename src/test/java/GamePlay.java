import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import support.Phone;

/** The game tests' hands on the phone: the menus, a level started and its frames run one by one. */
class GamePlay {
    final StackAttack4 game;

    /** Starts the game and waits for its main menu. */
    GamePlay() throws Exception {
        // A start in the same JVM sees the screen check an earlier game left (a new phone reloads the class).
        GameScreen.screenArea = 0;
        game = (StackAttack4) Phone.launch(StackAttack4.class);
        // Returns once the main menu List is on screen.
        Phone.waitFor(game, List.class);
    }

    /** Deletes the record stores a test wrote. */
    static void cleanUp(String[] names) {
        for (int i = 0; i < names.length; i++) {
            try {
                // A store a test never created throws here; that is ignored.
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Picks a list entry and waits for the screen it leads to. */
    Displayable select(int i) throws Exception {
        List list = (List) current();
        pick(i);
        return next(list);
    }

    void pick(int i) {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        // Does not wait for the next screen; select and next do the waiting.
        Phone.display(game).commandAction(List.SELECT_COMMAND, list);
    }

    /** Runs a command of the current screen and waits for the screen it leads to. */
    Displayable command(int label) throws Exception {
        Displayable from = current();
        Phone.command(game, from, StackAttack4.getString(label));
        return next(from);
    }

    Displayable next(Displayable from) throws Exception {
        // Polls for up to 1000 * 20 ms = 20 s. A GameScreen counts as still waiting, so only a
        // menu or form is returned.
        for (int i = 0; i < 1000; i++) {
            Displayable d = current();
            if (d != from && d != null && !(d instanceof GameScreen)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("still on " + from);
    }

    int field(String name) throws Exception {
        java.lang.reflect.Field f = StackAttack4.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(game);
    }

    /** Runs the command that starts a game, waits until it runs and stops its loop: the test then runs the frames. */
    void play(int label) throws Exception {
        Phone.command(game, current(), StackAttack4.getString(label));
        started();
    }

    void started() throws Exception {
        // 11 and 2 are the screen and state of a running game; gives up after 500 * 20 ms = 10 s.
        for (int i = 0; field("screenId") != 11 || field("gameState") != 2; i++) {
            assertTrue("game not started", i < 500);
            Thread.sleep(20);
        }
        // Stops the canvas loop and waits for its thread, so from here only frames() calls update
        // and no two updates overlap.
        game.canvas.running = false;
        game.canvas.thread.join();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.update();
        }
    }

    /** Holds a key for one frame of the game loop, releases it and lets the move finish. */
    void key(int code) throws Exception {
        Phone.display(game).keyPressed(code);
        // Waits until the canvas has seen the press, so the frame below runs with the key held.
        while (game.canvas.lastKey != code) {
            Thread.sleep(5);
        }
        frames(1);
        Phone.display(game).keyReleased(code);
        while (game.canvas.lastKey != 0) {
            Thread.sleep(5);
        }
        frames(14);
    }

    /** Runs frames until the game has left its running state (3 = over), at most n. */
    void framesUntilOver(int n) throws Exception {
        for (int i = 0; i < n && field("gameState") == 2; i++) {
            frames(1);
        }
    }

    /** Sets the board: rows from the top, the last is row 0; P player, = grey stone, R G B Y blocks, + heart. */
    void board(String[] rows) {
        StackAttack4 g = game;
        // Goal kind 0 and no cranes, so nothing but the test's own moves changes the board or ends
        // the level.
        g.resetState();
        g.goalKind = 0;
        g.enemyCount = 0;
        int id = 0;
        for (int r = 0; r < rows.length; r++) {
            for (int x = 0; x < rows[r].length(); x++) {
                // Type is the index plus 1: P 1, # 2, = 3, R 4, G 5, B 6, Y 7; '.' gives 0 and
                // places nothing.
                int type = "P#=RGBY".indexOf(rows[r].charAt(x)) + 1;
                if (rows[r].charAt(x) == '+') {
                    type = 18;
                }
                if (type > 0) {
                    // The last row is y 0, so y counts up from the bottom.
                    int y = rows.length - 1 - r;
                    g.objects[id][0] = type;
                    g.objects[id][1] = x;
                    g.objects[id][2] = y;
                    g.grid[x][y] = id;
                    if (type == 1) {
                        g.players[0][0] = id;
                        // Every board starts the player with 3 lives; tests that need fewer set
                        // them after calling board.
                        g.players[0][2] = 3;
                        g.players[0][15] = 3;
                    }
                    id++;
                }
            }
        }
        // Two frames let the new board settle before the test acts.
        frames(2);
    }

    int type(int x, int y) {
        // -1 marks an empty cell, returned as type 0.
        return game.grid[x][y] == -1 ? 0 : game.objects[game.grid[x][y]][0];
    }
}
