/*
 * Starts one puzzle level through the menus once and shares it across every test. Each test
 * rebuilds the board with GamePlay.board, which resets the game state and clears the goal and
 * enemies. Because GamePlay.play stops the game's own loop, tests press keys and run frames from
 * the test thread. As the assertions show, key -3 steps left, 49 climbs and 53 uses the bomb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on, on boards set up in a running puzzle game. */
public class GameRulesTest {
    /**
     * Deleted once, after all tests.
     */
    static final String[] STORES = {"BooleanStorage3"};
    static GamePlay p;
    static StackAttack4 g;

    @BeforeClass
    public static void startALevel() throws Exception {
        p = new GamePlay();
        g = p.game;
        p.select(0);
        p.select(0);
        p.command(140);
        p.select(0);
        // The level is left running with its loop stopped.
        p.play(140);
    }

    @AfterClass
    public static void cleanUp() {
        GamePlay.cleanUp(STORES);
    }

    @Before
    public void running() {
        // Several tests end the level in state 3; setting state 2 lets the next test play.
        g.setGameState(2);
    }

    static void board(String[] rows) {
        p.board(rows);
    }

    static int type(int x, int y) {
        return p.type(x, y);
    }

    @Test
    public void thePlayerWalksClimbsAndPushesOneBlockOnlyTheBlueWorkerPushesTwo() throws Exception {
        board(new String[] {".R.R..=.P."});
        p.key(-3);
        assertEquals(1, type(7, 0));
        p.key(49);
        assertEquals("climbed onto the stone", 1, type(6, 1));
        // Three more steps bring the player down off the stone and against the red block at 3,
        // pushing it to 2.
        p.key(-3);
        p.key(-3);
        p.key(-3);
        assertEquals("pushed", 4, type(2, 0));
        assertEquals(1, type(3, 0));
        p.key(-3);
        assertEquals("a red worker cannot push two blocks", 4, type(2, 0));
        assertEquals(1, type(3, 0));
        // Index 1 set to 1 switches to the blue worker, as the next assertion names it.
        g.players[0][1] = 1;
        p.key(-3);
        assertEquals("the blue worker pushes two", 4, type(0, 0));
        assertEquals(4, type(1, 0));
        assertEquals(1, type(2, 0));
    }

    @Test
    public void aBlockPushedOffALedgeFallsAndSettles() throws Exception {
        // The red block stands on the stone at 3, and pushing it to 2 moves it off the stone's
        // edge, so it falls to row 0.
        board(new String[] {"...RP.", "...==."});
        p.key(-3);
        assertEquals(4, type(2, 0));
        int[] block = g.objects[g.grid[2][0]];
        assertEquals("at rest", 0, block[3] + block[4]);
        p.key(-3);
        p.key(-3);
        assertEquals("the player falls too", 1, type(1, 0));
    }

    @Test
    public void threeTouchingBlocksOfOneColourVanishAndScoreTwoDoNot() throws Exception {
        board(new String[] {"B...", "BRR.R.P"});
        // Forces a group check at once; the two touching reds must not score.
        g.groupCheckPending = true;
        p.frames(20);
        assertEquals(0, g.players[0][3]);
        // The player steps to 5 and then pushes the red from 4 to 3, which joins three reds and
        // scores 30.
        p.key(-3);
        p.key(-3);
        assertEquals(30, g.players[0][3]);
        assertEquals(1, g.achievements[0][3]);
        p.frames(10);
        assertEquals(0, type(1, 0) + type(2, 0) + type(3, 0));
        assertEquals("the blue block falls", 6, type(0, 0));

        // Ten reds in two rows of five form one group worth 100, against 30 for three.
        board(new String[] {"RRRRR", "RRRRR.P"});
        g.groupCheckPending = true;
        p.frames(20);
        assertEquals("a group of ten", 100, g.players[0][3]);
        assertEquals("counts as the largest group", 1, g.achievements[0][9]);
    }

    @Test
    public void theBombBlowsUpTheBlockUnderThePlayerWhateverItsNumber() throws Exception {
        board(new String[] {"P", "R"});
        // The block becomes object 0, as the first object of a level is.
        int[] player = g.objects[0];
        g.objects[0] = g.objects[1];
        g.objects[1] = player;
        // The grid and players[0][0] are updated to match the swapped objects, so the player's id
        // becomes 1.
        g.grid[0][0] = 0;
        g.grid[0][1] = 1;
        g.players[0][0] = 1;
        // Index 4 set to 8 before the key press and read as 0 afterwards.
        g.players[0][4] = 8;
        p.key(53);
        assertEquals("the bomb is used", 0, g.players[0][4]);
        assertEquals("the player falls where the block was", 1, type(0, 0));
    }

    @Test
    public void aRestartedGameLoopEndsTheOldLoopEvenDuringALongFrame() throws Exception {
        long frameTime = g.frameTime;
        // A long frameTime keeps the old loop inside one frame while the second startLoop runs.
        g.frameTime = 1000;
        g.canvas.startLoop(true, true);
        Thread old = g.canvas.thread;
        Thread.sleep(200);
        g.canvas.startLoop(true, true);
        // Waits up to 3 s for the old thread to end; if it is still alive, two loops are running.
        old.join(3000);
        boolean oldRuns = old.isAlive();
        // Stops the new loop and restores frameTime before asserting, so later tests run at normal
        // speed whatever the result.
        g.canvas.running = false;
        g.canvas.thread.join();
        old.join();
        g.frameTime = frameTime;
        assertFalse("two loops run", oldRuns);
    }

    @Test
    public void aFullBottomRowVanishesScoresAndWhatLiesOnItFalls() throws Exception {
        board(new String[] {"....RP.=..", "===.======"});
        // Pushing the red from 4 to 3 drops it into the gap and fills row 0, and the full row
        // scores 20.
        p.key(-3);
        assertEquals(20, g.players[0][3]);
        assertEquals(1, g.achievements[0][1]);
        p.frames(20);
        // After the row clears, the stone at 7 and the player at 4 both fall to row 0.
        assertEquals(0, type(0, 0));
        assertEquals(3, type(7, 0));
        assertEquals(1, type(4, 0));
    }

    @Test
    public void eachGoalKindEndsTheLevelWonWhenMet() throws Exception {
        // kind, goal value; then the state that meets it
        int[][] kinds = {{2, 1}, {3, 1}, {4, 50}, {5, 0}, {6, 1000}, {1, 2}};
        for (int k = 0; k < kinds.length; k++) {
            // Lives are set to 1, so kind 1 with a goal of 2 starts unmet; the heart is there to
            // be reached.
            board(new String[] {"P.R.+"});
            g.goalKind = kinds[k][0];
            g.goalValue = kinds[k][1];
            g.playTime = 0;
            g.players[0][2] = 1;
            g.checkGoal();
            assertEquals("kind " + kinds[k][0] + " not yet met", 2, p.field("gameState"));
            switch (kinds[k][0]) {
                case 1: g.players[0][2] = 2; break;
                case 2: g.achievements[0][3] = 1; break;
                case 3: g.achievements[0][1] = 1; break;
                case 4: g.players[0][3] = 50; break;
                // Kind 5 is met by a board without blocks. board() resets goalKind, so it is set
                // again afterwards.
                case 5: board(new String[] {"P"}); g.goalKind = 5; break;
                default: g.playTime = 1000; break;
            }
            g.checkGoal();
            assertTrue("kind " + kinds[k][0], g.goalReached);
            assertEquals(3, p.field("gameState"));
            // The game returns to running before the next kind is tried.
            g.setGameState(2);
        }
        // With no heart on the board, the lives goal of 4 cannot be reached, so the level ends
        // unwon.
        board(new String[] {"P.R.."});
        g.goalKind = 1;
        g.goalValue = 4;
        g.checkGoal();
        assertFalse("no heart left to reach the lives", g.goalReached);
        assertEquals(3, p.field("gameState"));
    }

    @Test
    public void aBlockOnTheHeadCostsALifeAndTheLastOneEndsTheLevelFailed() throws Exception {
        // The red block falls three rows onto the player, taking one of the three lives that
        // board() gives.
        board(new String[] {"R", ".", ".", "P"});
        p.frames(40);
        assertEquals(2, g.players[0][2]);
        assertEquals("the player comes back at the top of the column", 1, type(0, 1));
        board(new String[] {"R", ".", ".", "P"});
        int id = g.players[0][0];
        // Runs until the player's object type reaches 27 or more, then checks that its sprite's
        // tick stands still while paused.
        for (int i = 0; i < 40 && g.objects[id][0] < 27; i++) {
            p.frames(1);
        }
        SpriteInstance dying = g.renderer.instances[g.instanceIds[0]];
        int tick = dying.tick;
        g.paused = true;
        p.frames(10);
        g.paused = false;
        assertEquals("the dying player stands still while paused", tick, dying.tick);
        // Lives are set again after board(), which resets them to 3, so the next hit takes the
        // last life and fails the level.
        g.players[0][2] = 1;
        board(new String[] {"R", ".", ".", "P"});
        g.players[0][2] = 1;
        p.framesUntilOver(60);
        assertEquals(3, p.field("gameState"));
        assertFalse(g.goalReached);
    }
}
