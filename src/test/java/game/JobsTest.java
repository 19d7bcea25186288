/*
 * Drives the real game in MicroEmulator through Host, the same way a player would. Each job test
 * reaches a screen by choices, soft-key commands or held keys, then waits for a GameManager mode
 * value and checks game fields read by reflection. Tests run in name order, so job1 runs first and
 * the "rule" tests come after job9. The one MIDlet per JVM is shared, so each test first returns
 * to the main menu or starts a mission rather than assuming a fresh game. Settings are saved in
 * memory only, because Host boots with "--rms memory".
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Each job of the game, run through the real MIDlet in its host; then rules that need the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Reads a static dotted path of GameManager as an int; "sprites.x" reads GameManager.sprites
     * and then its x.
     */
    private static int number(String path) throws Exception {
        return Host.number("GameManager", path);
    }

    private static Object canvas() throws Exception {
        return Host.get("GameManager", "currentCanvas");
    }

    /** What pressing the soft key of a command does. */
    private static void command(String field) throws Exception {
        // The field must hold a Command; a null one fails here rather than as a reflection error
        // in the call.
        Command command = (Command) Host.get("GameManager", field);
        assertNotNull(field, command);
        Displayable shown = Host.current();
        // Lists and forms pass their commands to the MIDlet's commandAction, while a canvas
        // handles its own, so the target follows the shown screen; Host.call runs it on the event
        // thread.
        Host.call(shown instanceof List || shown instanceof Form ? Host.midlet() : shown, "commandAction", command, shown);
    }

    /**
     * Only for a List; any other screen throws ClassCastException.
     */
    private static String[] entries(Displayable shown) {
        List list = (List) shown;
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /**
     * Help, credits and error forms are expected to put their text in a StringItem at index 0.
     */
    private static String text(Displayable shown) {
        return ((StringItem) ((Form) shown).get(0)).getText();
    }

    /** Holds direction keys until the player stands within 8 px of the point. */
    private static void walkTo(int x, int y) throws Exception {
        // Gives up silently after 20 s or as soon as mode leaves 0, for example when touching a
        // pickup ends the mission; the caller's next await then reports the failure.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && number("mode") == 0) {
            int dx = x - number("sprites.x");
            int dy = y - number("sprites.y");
            if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                return;
            }
            // Fixes x before y: for dx=20, dy=-30 it holds RIGHT, and only once |dx| is below 8
            // does it hold UP. Each hold lasts 60 ms, so the player moves in small steps.
            Host.hold(Math.abs(dx) >= 8 ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP), 60);
        }
    }

    /**
     * Returns the first actor with status above 2, which excludes free slots (0) and dying ones
     * (2), as RulesTest shows.
     */
    private static Object liveActor() throws Exception {
        for (Object actor : (Object[]) Host.get("GameManager", "map.actors")) {
            if (actor != null && Host.number(actor, "status") > 2) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the first pickup slot that matches both kind and state, or null; the tests use kind
     * 2 state 1 for a shot and kind 1 state 3 for the wave's drop.
     */
    private static Object pickup(int kind, int state) throws Exception {
        for (Object pickup : (Object[]) Host.get("GameManager", "pickupManager.pickups")) {
            if (pickup != null && Host.number(pickup, "kind") == kind
                && Host.number(pickup, "state") == state) {
                return pickup;
            }
        }
        return null;
    }

    @Test
    public void job1StartPassesTheSplashToTheMainMenu() throws Exception {
        Host.midlet();
        // The splash can only be seen because this test boots the MIDlet; once any other test has
        // run it would be long gone.
        Host.await("the splash", 10000, () -> Host.type("SplashCanvas").isInstance(Host.current()));
        Host.await("the main menu", 60000, () -> Host.state() == 2 && Host.current() instanceof List);
        assertEquals("[New Game, Settings, Help, Credits, Exit]", java.util.Arrays.toString(entries(Host.current())));
    }

    @Test
    public void job2NewGameLoadsTheChosenMissionAndDifficulty() throws Exception {
        // Difficulty 2, mission 2; the two asserts below check that both values reach GameManager.
        Host.startMission(2, 2);
        assertTrue(Host.type("GameCanvas").isInstance(Host.current()));
        assertEquals(2, number("difficulty"));
        assertEquals(2, number("mission"));
        // The level file's tile grid (640x256 in 32 px tiles) and its one free object.
        assertEquals(0, number("level.levelIndex"));
        assertEquals(20, number("level.tileCols"));
        assertEquals(8, number("level.tileRows"));
        assertEquals(161, number("level.objectCount"));
        // The spawn point read from the level file.
        assertEquals(64, number("sprites.x"));
        assertEquals(160, number("sprites.y"));
        assertEquals("Pause", ((Command) Host.get("GameManager", "pauseCommand")).getLabel());
        // Compares against the file on disk, so readResource must return every byte and not just
        // one buffer's worth.
        assertArrayEquals("a resource is read whole", Files.readAllBytes(Paths.get("src/main/resources/lvl0/0.dat")),
            (byte[]) Host.call(Host.get("GameManager", "saveManager"), "readResource", "/lvl0/0.dat"));
    }

    @Test
    public void job3PlayMovesFiresKillsAndCompletesTheMission() throws Exception {
        Host.startMission(0, 0);
        int x = number("sprites.x");
        // Held for 400 ms, which is long enough to move.
        Host.hold(Host.RIGHT, 400);
        assertTrue("right moves", number("sprites.x") > x);
        int y = number("sprites.y");
        Host.hold(Host.DOWN, 400);
        assertTrue("down moves", number("sprites.y") > y);

        int ammo = number("sprites.ammo");
        // SELECT stays down until a shot (kind 2, state 1) exists. The ammo check then requires
        // exactly one round to have been spent in that time.
        Host.access().keyPressed(Host.SELECT);
        Host.await("a shot", 2000, () -> pickup(2, 1) != null);
        Host.access().keyReleased(Host.SELECT);
        assertEquals(ammo - 1, number("sprites.ammo"));

        // The wave of two: line up with each actor and fire until it dies.
        long end = System.currentTimeMillis() + 90000;
        // Ends when the wave's drop appears, when play stops, or after 90 s.
        while (pickup(1, 3) == null && Host.state() == 0 && System.currentTimeMillis() < end) {
            Object actor = liveActor();
            if (actor == null) {
                Thread.sleep(100);
                continue;
            }
            // Only the vertical gap is closed, within 6 px; the shot is fired at whatever x the
            // player has.
            int dy = Host.number(actor, "y") - number("sprites.y");
            if (Math.abs(dy) > 6) {
                Host.hold(dy > 0 ? Host.DOWN : Host.UP, 40);
            }
            Host.press(Host.SELECT);
        }
        assertTrue("killing scores", number("sprites.score") > 0);
        Object drop = pickup(1, 3);
        assertNotNull("the cleared wave drops its pickup", drop);
        walkTo(Host.number(drop, "x"), Host.number(drop, "y"));
        // Walking onto the drop ends the mission, and state 9 shows the result screen.
        Host.awaitState(9);
        assertEquals("COMPLETED, not Failed!!!", 0, number("sprites.result"));

        // From the result screen, Continue leads to the mission list (state 20), which here has
        // six entries.
        command("continueCommand");
        Host.awaitState(20);
        assertEquals(6, entries(Host.current()).length);
    }

    @Test
    public void job4DeathShowsGameOverThenTheMissionList() throws Exception {
        Host.startMission(0, 0);
        // Host.call waits for the event thread, so the switch to state 9 has already happened when
        // the next line checks it.
        Host.call(Host.get("GameManager", "sprites"), "changeHealth", -50);
        assertEquals(9, Host.state());
        assertEquals(0, number("sprites.health"));
        // A press during the first part of the death animation is ignored; after the 2.7 s sleep
        // the next press leaves for the mission list.
        Host.press(Host.SELECT);
        assertEquals("the death animation plays first", 9, Host.state());
        Thread.sleep(2700);
        Host.press(Host.SELECT);
        Host.awaitState(20);
    }

    @Test
    public void job5PauseMenuContinuesAndEndsTheMission() throws Exception {
        Host.startMission(0, 0);
        command("pauseCommand");
        // The pause menu is state 22 and offers Continue and End Mission.
        Host.awaitState(22);
        assertEquals("[Continue, End Mission]", java.util.Arrays.toString(entries(Host.current())));
        Host.choose(0);
        Host.awaitState(0);
        // Continue shows the same canvas object again and restarts its repaintTimer, rather than
        // making a new canvas.
        assertSame(canvas(), Host.current());
        assertNotNull("play runs again", Host.get(canvas(), "repaintTimer"));
        command("pauseCommand");
        Host.awaitState(22);
        Host.choose(1);
        Host.awaitState(2);
    }

    /**
     * Flips soundOn in memory and then reloads settings through a fresh SaveManager, so the return
     * value is the stored one, not the in-memory one. If the stored value were not read back, the
     * flipped value would be returned and the asserts would fail.
     */
    private static boolean savedSound() throws Exception {
        Object store = Host.create("SaveManager");
        Host.set("GameManager", "soundOn", !(Boolean) Host.get("GameManager", "soundOn"));
        Host.call(store, "openStores");
        Host.call(store, "loadSettings");
        return (Boolean) Host.get("GameManager", "soundOn");
    }

    @Test
    public void job6SettingsTurnSoundOffAndOnAndSaveIt() throws Exception {
        Host.toMainMenu();
        Host.choose(1);
        // Settings is state 4 and its sound choice is state 6; there, index 1 turns sound off and
        // index 0 turns it on, and each choice is saved before returning to 4.
        Host.awaitState(4);
        Host.choose(0);
        Host.awaitState(6);
        Host.choose(1);
        Host.awaitState(4);
        assertFalse((Boolean) Host.get("GameManager", "soundOn"));
        assertFalse(savedSound());
        Host.choose(0);
        Host.awaitState(6);
        Host.choose(0);
        Host.awaitState(4);
        assertTrue(savedSound());
        command("backCommand");
        Host.awaitState(2);
    }

    @Test
    public void job7HelpCreditsAndExitReturn() throws Exception {
        Host.toMainMenu();
        Host.choose(2);
        // Help is state 13, credits 12 and the exit prompt 11; the back and No commands all return
        // to the main menu (state 2).
        Host.awaitState(13);
        assertTrue(text(Host.current()).startsWith("Select/OK - Fire"));
        command("backCommand");
        Host.awaitState(2);
        Host.choose(3);
        Host.awaitState(12);
        assertTrue(text(Host.current()).contains("Version "));
        command("backCommand");
        Host.awaitState(2);
        command("exitCommand");
        Host.awaitState(11);
        assertEquals("[No, Yes]", java.util.Arrays.toString(entries(Host.current())));
        Host.choose(0);
        Host.awaitState(2);
    }

    @Test
    public void job8ErrorScreenShowsTheMessageAndReturns() throws Exception {
        // Test data: on save slot 3, mission 2 runs /m10.txt, which loads level 8, a level with no file.
        Host.set("GameManager", "saveManager.slot", 3);
        try {
            Host.chooseMission(0, 1);
        } finally {
            Host.set("GameManager", "saveManager.slot", 0);
        }
        // The error screen is state 24.
        Host.awaitState(24);
        assertEquals("Error", Host.current().getTitle());
        // The form text must be a non-empty message followed by " Last Status=" and the lastStatus
        // value.
        String status = " Last Status=" + Host.get("GameManager", "lastStatus");
        assertTrue("the message, then the status", text(Host.current()).endsWith(status)
            && text(Host.current()).length() > status.length());
        // If the paused-time clock is the same after 200 ms, the failed mission's canvas has
        // stopped counting.
        Object clock = Host.invoke("GameManager", "getPausedTime");
        Thread.sleep(200);
        assertEquals("the failed mission's canvas is stopped", clock, Host.invoke("GameManager", "getPausedTime"));
        // Releasing the screen later finds nothing left to stop.
        Host.call("GameManager", "releaseScreen");
        // After an error, Continue returns to the main menu, and New Game must still reach the
        // difficulty list (state 7).
        command("continueCommand");
        Host.awaitState(2);
        Host.choose(0);
        Host.awaitState(7);
    }

    /**
     * Runs both lifecycle calls in a single event, so no other game event can run between the
     * pause and the restart.
     */
    private static void pauseAndStart(MIDletAccess host) throws Exception {
        Host.onEventThread(() -> {
            host.pauseApp();
            host.startApp();
            return null;
        });
    }

    @Test
    public void job9HostPauseAndStart() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(Host.midlet());
        Host.startMission(0, 0);
        // A host pause during play comes back as the pause menu titled "Paused:".
        pauseAndStart(host);
        Host.awaitState(22);
        assertEquals("Paused:", Host.current().getTitle());

        Host.choose(1); // End Mission
        Host.awaitState(2);
        Displayable menu = Host.current();
        pauseAndStart(host);
        // At the main menu, a pause and restart builds a new List object, while the state stays 2
        // and the list keeps its five entries.
        Host.await("the main menu again", 5000, () -> Host.current() != menu && Host.current() instanceof List);
        assertEquals(2, Host.state());
        assertEquals(5, entries(Host.current()).length);
    }

    @Test
    public void ruleScriptFileDropsCarriageReturnsAndCommentLines() throws Exception {
        // Only makes sure the MIDlet is up and no mission is running before the script is loaded.
        Host.toMainMenu();
        Object runner = Host.create("ScriptRunner");
        Host.call(runner, "loadScript", (byte) 9); // test data: /m9.txt, CRLF lines
        String[] lines = (String[]) Host.get(runner, "ls");
        // Five slots are copied so that the empty entry after the last kept line is checked as
        // well.
        assertEquals("[load|0, cm|0|4, mc|2, ac, ]", java.util.Arrays.toString(java.util.Arrays.copyOf(lines, 5)));
        assertEquals(4, Host.number(runner, "ls_max"));
    }

    @Test
    public void ruleLevelFileSetsTheSpawnTheMarkedGateAndHiddenObjects() throws Exception {
        // A mission is started so that GameManager.pickupManager exists, because loading the level
        // puts the gate and the pickup there, where pickup() looks for them.
        Host.startMission(0, 0);
        Object level = Host.create("Level");
        Host.call(level, "loadLevel", (byte) 7); // test data: /lvl7/7.dat
        assertEquals(2, Host.number(level, "tileCols"));
        assertEquals(1, Host.number(level, "tileRows"));
        Object[] objects = (Object[]) Host.get(level, "objects");
        assertEquals("the height byte is unsigned", 200, Host.number(objects[2], "h"));
        assertEquals("frame 6 places the player", 10, Host.number(level, "playerX"));
        assertEquals(220, Host.number(level, "playerY"));
        assertEquals("frame 16 marks the gate", 3, Host.number(level, "markedObject"));
        Object gate = pickup(15, 3);
        assertEquals(55, Host.number(gate, "x"));
        assertEquals(52, Host.number(gate, "y"));
        Object item = pickup(16, 3);
        assertEquals("frame 17 centres a pickup on one frame", 116, Host.number(item, "x"));
        assertEquals(80, Host.number(item, "y"));
        assertEquals("ticks per frame", 2, Host.number(objects[4], "direction"));
        // Objects 2, 4 and 5 of the test level are hidden.
        boolean[] visible = {true, true, false, true, false, false};
        for (int i = 0; i < visible.length; i++) {
            assertEquals("object " + i, visible[i], Host.get(objects[i], "visible"));
        }
        // The level is smaller than the screen, so the clamped view starts left of and above it.
        Host.call(level, "followTarget", (short) 10, (short) 10, (short) 0);
        assertTrue(Host.number(level, "viewport.x") < 0 && Host.number(level, "viewport.y") < 0);
        // Drawing with a negative viewport into a 240x320 image must not throw.
        Host.call(level, "drawLevel", Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void ruleEmptyClipReloadsAfterTwoSeconds() throws Exception {
        Host.startMission(0, 0);
        // Ammo is set directly to an empty clip; the shot press then shows "Reloading..." and
        // spends nothing, and within 4 s the clip is back to 100.
        Host.set("GameManager", "sprites.ammo", (short) 0);
        Host.press(Host.SELECT);
        assertEquals("Reloading...", Host.get(canvas(), "message"));
        assertEquals(0, number("sprites.ammo"));
        Host.await("the reload", 4000, () -> number("sprites.ammo") == 100);
    }
}
