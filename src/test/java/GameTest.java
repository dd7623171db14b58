/*
 * Drives the game end to end from JUnit. A class-level setup starts MicroEmulator's headless host
 * on a daemon thread and waits for the canvas. Each test then feeds key codes through Platform and
 * checks GameCanvas's static fields, reading private ones by reflection. The helpers build on each
 * other: press taps a key, step holds one until the player moves and the world settles, walk
 * spells steps as letters, and playOn presses fire through screens until a level is idle. The
 * tests share one running game, and each starts where the previous one left the player, so their
 * name order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game in MicroEmulator's headless host, started as the README starts it, pressing keys
 * the way the canvas hands them on. The tests run in name order and go on from each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Key codes handed straight to Platform.pressKey and releaseKey; the tests below use
     * RIGHT_SOFT to open the menu from play and to answer the quit question.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Thread t = new Thread(() -> {
            try
            {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory",
                    "--appclassloader", "system", "PhantomMansion" });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });
        // A daemon thread lets the JVM exit after the tests even while Headless.main is still
        // running.
        t.setDaemon(true);
        t.start();
        // GameCanvas loads its images when first touched, which needs the emulator's device.
        waitFor(() -> org.microemu.device.DeviceFactory.getDevice() != null, 30000);
        // Each wait fails the run after 30 s; state 2 is where the first test starts a game with a
        // fire press.
        waitFor(() -> state() == 2, 30000);
    }

    /**
     * Condition polled by waitFor; ok may throw, so lambdas can call the reflective getters
     * directly.
     */
    interface Check
    {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                // Reports where the game got stuck; Math.max keeps the opcode lookup at index 0
                // when actionTop is negative, as it is with no script running.
                fail("timed out in state " + state() + " on level " + getInt("currentLevel") + " top " + getInt("actionTop") + " op " + ((int[]) get("actionOpcode"))[Math.max(0, getInt("actionTop"))]);
            }
            Thread.sleep(5);
        }
    }

    static Object get(String name) throws Exception
    {
        // Only static fields can be read here, because the value is fetched with a null receiver.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception
    {
        // The cast unboxes, so a field that does not hold an Integer fails with
        // ClassCastException.
        return (Integer) get(name);
    }

    static int state() throws Exception
    {
        return getInt("gameState");
    }

    private static void press(int key) throws Exception
    {
        // Each tap holds the key for 150 ms and pauses 150 ms after release, so consecutive taps
        // are at least 300 ms apart.
        Platform.pressKey(key);
        Thread.sleep(150);
        Platform.releaseKey(key);
        Thread.sleep(150);
    }

    /** Presses fire through the screens between levels until the level runs with no script. */
    private static void playOn(int level) throws Exception
    {
        waitFor(() -> {
            // Done only when the requested level runs in state 6 with an idle player and an empty
            // script stack, and is still in state 6 after the pause.
            if (state() == 6 && getInt("currentLevel") == level && getInt("actionTop") < 0
                    && GameCanvas.player.state == 0)
            {
                // setLevel names the next level a moment before its wipe leaves state 6.
                Thread.sleep(200);
                return state() == 6;
            }
            // Screens in states 66, 9 and 10 are dismissed with fire; press sleeps inside the
            // check, so each such poll uses about 300 ms of the 30 s limit.
            if (state() == 66 || state() == 9 || state() == 10)
            {
                press(FIRE);
            }
            return false;
        }, 30000);
    }

    /** Holds a direction until the player starts the step, then waits for the world to settle. */
    private static void step(int key) throws Exception
    {
        Platform.pressKey(key);
        // Waits up to 2 s for the step to begin, or for the move to leave state 6, as entering a
        // door does.
        waitFor(() -> GameCanvas.player.state != 0 || state() != 6, 2000);
        Platform.releaseKey(key);
        // Settled means state 6 was left, or the player is idle, no script is pending and
        // scrollTargetX is back at -1.
        waitFor(() -> state() != 6 || GameCanvas.player.state == 0 && getInt("actionTop") < 0
                && getInt("scrollTargetX") == -1, 3000);
    }

    private static void walk(String keys) throws Exception
    {
        for (char c : keys.toCharArray())
        {
            // Any letter other than u, d or l maps to RIGHT; for example "ru" steps right, then
            // up.
            step("udlr".indexOf(c) == 0 ? UP : c == 'd' ? DOWN : c == 'l' ? LEFT : RIGHT);
        }
    }

    @Test
    public void a_newGameEntersTheHub() throws Exception
    {
        // Fire from state 2 starts a new game in the hub, level 0.
        press(FIRE);
        playOn(0);
        assertEquals(19, GameCanvas.player.x);
        assertEquals(2, GameCanvas.player.y);
        assertEquals(146, getInt("targetCount"));
    }

    @Test
    public void b_hubDoorStartsTheTutorialAndItsExitCompletesIt() throws Exception
    {
        // The hall's side wall stops the player; a step off the map's edge once ended the game.
        walk("ulllllllllllllllllllr");
        assertEquals(2, GameCanvas.player.x);
        // Up from x 2 goes through the tutorial's door.
        walk("u");
        playOn(1);
        assertEquals(2, getInt("targetCount"));
        walk("llu");
        assertEquals(1, getInt("collectedCount"));
        walk("rrrrrd");
        assertEquals(2, getInt("collectedCount"));
        // Collecting both targets sets tile (4,0) to 54.
        assertEquals(54, GameCanvas.getTile(4, 0));
        walk("ullu");
        playOn(0);
        assertEquals(2, getInt("totalScore"));
        // Back in the hub below the tutorial's door.
        assertEquals(2, GameCanvas.player.x);
        assertEquals(1, GameCanvas.player.y);
    }

    @Test
    public void c_closedDoorTellsTheSkullsMissing() throws Exception
    {
        walk("rrr");
        // The player is now at x 5; stepping up there opens state 66 instead of a level.
        walk("u");
        assertEquals(66, state());
        // playOn closes the screen with fire, then the player walks back to x 2.
        playOn(0);
        walk("lll");
    }

    private static Actor obstacleAt(int x, int y)
    {
        // Scans from the last obstacle down, so if two share a cell the later one is returned;
        // null when the cell is empty.
        for (int i = GameCanvas.obstacleCount; --i >= 0;)
        {
            Actor a = GameCanvas.obstacles[i];
            if (a.x == x && a.y == y)
            {
                return a;
            }
        }
        return null;
    }

    @Test
    public void d_ghostFleesAndPlayerPushesBlock() throws Exception
    {
        walk("ru");
        playOn(2);
        assertEquals(4, GameCanvas.ghost.x);
        assertEquals(3, GameCanvas.ghost.y);
        walk("ll");
        // Cells are compared as y*16+x, which identifies a cell only while x stays below 16.
        assertNotEquals(3 * 16 + 4, GameCanvas.ghost.y * 16 + GameCanvas.ghost.x);
        walk("rrrrrruluurd");
        // The block starts at (8,2), as the restart in e_ shows, and the walk pushes it down to
        // (8,3).
        assertNotNull(obstacleAt(8, 3));
        assertEquals(null, obstacleAt(8, 2));
    }

    @Test
    public void e_pauseMenuTogglesSoundSavesAndRestarts() throws Exception
    {
        press(RIGHT_SOFT);
        assertEquals(2, state());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // DOWN, DOWN, FIRE in the menu set the effect volume to 0.
        assertEquals(0, Platform.effectVolume);
        // Resetting the volume to 1 and calling the private loadProgress proves the 0 was saved,
        // since loading restores it.
        Platform.setEffectVolume(1);
        Method load = GameCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        assertTrue((Boolean) load.invoke(null));
        assertEquals(0, Platform.effectVolume);
        // Back to the first entry; fire there restarts level 2 with the player at (4,4) and the
        // block back at (8,2).
        press(UP);
        press(UP);
        press(FIRE);
        playOn(2);
        assertEquals(4, GameCanvas.player.x);
        assertEquals(4, GameCanvas.player.y);
        assertNotNull(obstacleAt(8, 2));
        assertEquals(null, obstacleAt(8, 3));
    }

    @Test
    public void f_plateOpensGateUntilBlockLeavesIt() throws Exception
    {
        // setLevel is called from the test thread to jump straight to a level.
        GameCanvas.setLevel(20);
        playOn(20);
        assertEquals(59, GameCanvas.getTile(5, 3));
        walk("ulur");
        assertEquals(1, getInt("collectedCount"));
        // Collecting one item changes tile (5,3) from 59 to 0.
        assertEquals(0, GameCanvas.getTile(5, 3));
        // The player steps on the plate as the block leaves it, then steps off.
        walk("rd");
        assertEquals(59, GameCanvas.getTile(5, 3));
    }

    @Test
    public void g_keyOpensLock() throws Exception
    {
        GameCanvas.setLevel(19);
        playOn(19);
        walk("uuddl");
        // After this walk statusCount is 1; the next left step sets tile (5,3) to 59 and brings
        // the count back to 0.
        assertEquals(1, getInt("statusCount"));
        walk("l");
        assertEquals(59, GameCanvas.getTile(5, 3));
        assertEquals(0, getInt("statusCount"));
        walk("l");
        assertEquals(5, GameCanvas.player.x);
    }

    @Test
    public void h_mainMenuContinueResumesTheLevel() throws Exception
    {
        press(RIGHT_SOFT);
        for (int i = 0; i < 4; i++)
        {
            press(DOWN);
        }
        // Two fires from the fourth menu entry must bring back level 19 with the player and tile
        // (5,3) as they were.
        press(FIRE);
        press(FIRE);
        playOn(19);
        assertEquals(5, GameCanvas.player.x);
        assertEquals(59, GameCanvas.getTile(5, 3));
    }

    @Test
    public void i_fasterFinishSetsANewRecord() throws Exception
    {
        // This is the array object levelTimes referred to at this point, so later writes to its
        // elements show up in times.
        int[] times = (int[]) get("levelTimes");
        int score = getInt("totalScore");
        // Takes all four skulls and stops below the exit; both runs walk it, the first one slower.
        String skulls = "urrruuddllllluurr";
        GameCanvas.setLevel(5);
        playOn(5);
        walk(skulls);
        // Waiting 3 s before the exit makes the first run slower than the second.
        Thread.sleep(3000);
        walk("u");
        waitFor(() -> times[5] > 0, 3000);
        assertFalse((Boolean) get("newRecord"));
        // The four skulls add 4 to the score.
        assertEquals(score + 4, getInt("totalScore"));
        int first = times[5];
        playOn(0);
        GameCanvas.setLevel(5);
        playOn(5);
        walk(skulls + "u");
        waitFor(() -> times[5] != first, 3000);
        assertTrue(times[5] < first);
        assertTrue((Boolean) get("newRecord"));
        // The repeat run adds nothing to the score, though it takes the same skulls again.
        assertEquals(score + 4, getInt("totalScore"));
    }

    @Test
    public void j_quitQuestionReturnsToMenuOrEndsTheGame() throws Exception
    {
        // This test runs after the level tests because it ends the game; k_ only uses DialogBox.
        playOn(0);
        GameCanvas canvas = (GameCanvas) Platform.display.getCurrent();
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        // The same DOWN, DOWN, FIRE as in e_ leaves the menu open in state 2.
        press(FIRE);
        assertEquals(2, state());
        press(RIGHT_SOFT);
        assertEquals(66, state());
        Field lines = DialogBox.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals("QUIT THE GAME?", String.join(" ", (String[]) lines.get(null)));
        // Right soft takes the question back to state 2; a further right soft, then fire, stop the
        // canvas thread.
        press(RIGHT_SOFT);
        assertEquals(2, state());
        press(RIGHT_SOFT);
        press(FIRE);
        assertTrue(canvas.threadStopped);
    }

    @Test
    public void k_dialogBelowTheTopDrawsTextAfterAPointerLine() throws Exception
    {
        // Rows 24 to 63: the pointer row, then the line "A" at row 42 and the OK label at row 58.
        DialogBox.open("@0\nA", 40, false, false);
        // A 96 by 64 image matches the width lit reads.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(96, 64);
        DialogBox.paint(screen.getGraphics());
        assertTrue(lit(screen, 42));
        assertTrue(lit(screen, 58));
    }

    private static boolean lit(javax.microedition.lcdui.Image image, int top)
    {
        // Reads five rows of 96 pixels starting at row top; any pure white pixel, with alpha
        // ignored, counts as lit.
        int[] rows = new int[96 * 5];
        image.getRGB(rows, 0, 96, 0, top, 96, 5);
        for (int p : rows)
        {
            if ((p & 0xffffff) == 0xffffff)
            {
                return true;
            }
        }
        return false;
    }
}
