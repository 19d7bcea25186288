/*
 * Tests game rules by calling the game's classes directly from the same package, with no emulator
 * and no resource files. Host's reflection helpers are given objects rather than class names here,
 * so they never boot the MIDlet. Many game classes read GameManager's statics, which are shared by
 * all tests in the JVM, so world() rebuilds a small level, player and managers before each test
 * that needs them. run() then ticks the actor manager in real time, every 20 ms, for a given
 * duration.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Rules that need neither the device nor a resource, on the game's classes called directly. */
public class RulesTest {

    /** A bare 640x256 level with the player at 100,160 and nothing loaded. */
    private static ActorManager world() {
        // The seed makes every use of GameManager.random repeat from run to run.
        GameManager.difficulty = 0;
        GameManager.random = new Random(7);
        Level level = new Level();
        level.width = 640;
        level.height = 256;
        level.minY = 64;
        // With no blockers, only the level bounds and minY limit movement.
        level.blockers = new Rect[0];
        GameManager.level = level;
        GameManager.sprites = new Player2();
        GameManager.sprites.x = 100;
        GameManager.sprites.y = 160;
        GameManager.fxManager = new DrawList();
        GameManager.pickupManager = new PickupManager();
        GameManager.scriptRunner = new ScriptRunner();
        GameManager.map = new ActorManager();
        // The reset means the first delta is the clamped 100 ms shown in the frame-delta test, so
        // the level starts from a known clock.
        GameManager.resetTimer();
        GameManager.updateFrameDelta();
        return GameManager.map;
    }

    private static void run(ActorManager map, long ms) throws Exception {
        // Each tick updates the frame delta, clears the draw list and updates every actor, then
        // sleeps 20 ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            GameManager.updateFrameDelta();
            GameManager.fxManager.clear();
            map.update();
        }
    }

    private static Pickup pickup(int kind) {
        for (Pickup p : GameManager.pickupManager.pickups) {
            // State 0 is skipped, so only pickups in use are found.
            if (p != null && p.kind == kind && p.state != 0) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void scriptLineSplitsOnBarsKeepingEmptyFields() throws Exception {
        ScriptRunner runner = new ScriptRunner();
        // Each splitNextLine call takes the next line. Empty fields survive both in the middle
        // ("a||b") and at the end ("x|"), unlike String.split, which drops trailing empty strings.
        Host.set(runner, "ls", new String[] {"as|10|20|1", "a||b", "ac", "x|"});
        assertArrayEquals(new String[] {"as", "10", "20", "1"}, runner.splitNextLine());
        assertArrayEquals(new String[] {"a", "", "b"}, runner.splitNextLine());
        assertArrayEquals(new String[] {"ac"}, runner.splitNextLine());
        assertArrayEquals(new String[] {"x", ""}, runner.splitNextLine());
        assertNull("a line is dropped once the next is read", ((String[]) Host.get(runner, "ls"))[1]);
    }

    @Test
    public void canMoveToKeepsEdgesAndBlockerRimsAndRefusesInsides() {
        Level level = new Level();
        level.width = 640;
        level.height = 256;
        level.minYLimit = 64;
        level.minY = 32;
        level.blockers = new Rect[] {new Rect((short) 100, (short) 100, (short) 50, (short) 50)};
        // Both ends of the range are accepted: x from 0 to 640, and y from minYLimit (64) to 256.
        assertTrue(level.canMoveTo((short) 0, (short) 64));
        assertTrue(level.canMoveTo((short) 640, (short) 256));
        assertFalse(level.canMoveTo((short) -1, (short) 100));
        assertFalse(level.canMoveTo((short) 641, (short) 100));
        assertFalse(level.canMoveTo((short) 10, (short) 63));
        assertFalse(level.canMoveTo((short) 10, (short) 257));
        // The point 120,120 lies inside the 100,100 50x50 blocker, while 100,120 is on its left
        // edge and passes. Setting checkBlockers to 1 lets the inside point pass too.
        assertFalse(level.canMoveTo((short) 120, (short) 120));
        assertTrue("a blocker's rim passes", level.canMoveTo((short) 100, (short) 120));
        level.checkBlockers = 1;
        assertTrue(level.canMoveTo((short) 120, (short) 120));
        // Actors and shots use minY instead of minYLimit.
        assertTrue(level.isInsideBounds((short) 10, (short) 40));
        assertFalse(level.isInsideBounds((short) 10, (short) 31));
    }

    @Test
    public void drawListKeepsAscendingYWithNewcomersFirstAmongEquals() {
        DrawList list = new DrawList();
        ListNode[] nodes = new ListNode[4];
        short[] ys = {30, 10, 20, 10};
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new ListNode();
            nodes[i].y = ys[i];
            list.insertSorted(nodes[i]);
        }
        // For y values 30,10,20,10 the sorted order is the second 10, the first 10, 20 and then
        // 30, because a newcomer goes before equal y values.
        ListNode[] expected = {nodes[3], nodes[1], nodes[2], nodes[0]};
        ListNode node = list.head;
        for (ListNode e : expected) {
            assertTrue(node == e);
            node = node.next;
        }
        assertNull(node);
    }

    @Test
    public void wavesGrowWithDifficultyButSmallOnesStay() throws Exception {
        ActorManager map = new ActorManager();
        // A wave of 6 grows to 6, 9, 12, 14 and 18 for difficulties 0 to 4, and both spawnLimit
        // and killTarget follow it. A wave of 2 stays 2 at every difficulty.
        int[] limits = {6, 9, 12, 14, 18};
        for (byte difficulty = 0; difficulty < 5; difficulty++) {
            GameManager.difficulty = difficulty;
            map.resetWave((byte) 6);
            assertEquals(limits[difficulty], Host.number(map, "spawnLimit"));
            assertEquals(limits[difficulty], Host.number(map, "killTarget"));
            map.resetWave((byte) 2);
            assertEquals(2, Host.number(map, "spawnLimit"));
        }
    }

    @Test
    public void onlyTheWavesLastKillDropsThePickupThatEndsIt() throws Exception {
        ActorManager map = world();
        map.resetWave((byte) 2);
        assertTrue(map.spawnActor((byte) 4, (byte) 2, (short) 300, (short) 160, null));
        assertTrue(map.spawnActor((byte) 4, (byte) 2, (short) 320, (short) 170, null));
        map.damageActor((short) 0, (byte) 5);
        run(map, 800);
        assertNull(pickup(1));
        // The actor is captured before the killing hit, so its position can be compared with where
        // the drop lands.
        Entity last = ((Entity[]) Host.get(map, "actors"))[1];
        map.damageActor((short) 1, (byte) 5);
        run(map, 800);
        Pickup drop = pickup(1);
        assertEquals(last.x, drop.x);
        assertEquals(last.y, drop.y);
    }

    @Test
    public void hitsStaggerAnActorAndTheLastOneKillsIt() throws Exception {
        ActorManager map = world();
        map.spawnActor((byte) 0, (byte) 2, (short) 300, (short) 160, null);
        // A 40 ms tick lets the new actor become active before it is hit.
        run(map, 40);
        Entity actor = ((Entity[]) Host.get(map, "actors"))[0];
        map.damageActor((short) 0, (byte) 5);
        // 5 damage leaves 10 hit points. The actor is staggered for 500 ms of paused time with
        // frame 6, and can still be found within 16 px.
        assertEquals("hit points left", 10, actor.health);
        assertEquals(GameManager.getPausedTime() + 500, actor.lastTime);
        assertEquals(0, actor.targetY);
        assertEquals("the hit frame", 6, actor.animFrame);
        assertEquals(0, findActor(map));
        // The next 10 damage empties its health: it turns to dying (status 2) and the player's
        // score and counters change. After 5.1 s of ticks its slot is free again.
        map.damageActor((short) 0, (byte) 10);
        assertEquals("dying", 2, actor.status);
        assertEquals(1000, GameManager.sprites.score);
        assertEquals(2, GameManager.sprites.countR);
        assertEquals(1, GameManager.sprites.countT);
        assertEquals("a dying actor is not hit again", -1, findActor(map));
        run(map, 5100);
        assertEquals("the slot is free", 0, actor.status);
    }

    private static int findActor(ActorManager map) {
        return map.findActorNear((short) 300, (short) 160, (short) 16);
    }

    @Test
    public void pickupPoolLimitsShotsAndEffectsButNotSpecialKinds() {
        PickupManager pool = new PickupManager();
        for (int i = 0; i < 6; i++) {
            // Each of the two kinds is capped at six live entries; after remove(0) the freed slot
            // 0 is handed out again.
            assertTrue(pool.spawn((byte) 0, (byte) 1, (byte) 2, (short) 0, (short) 0, null) >= 0);
            assertTrue(pool.spawn((byte) 0, (byte) 1, (byte) 0, (short) 0, (short) 0, null) >= 0);
        }
        assertEquals("a seventh shot", -1, pool.spawn((byte) 0, (byte) 1, (byte) 2, (short) 0, (short) 0, null));
        assertEquals("a seventh effect", -1, pool.spawn((byte) 0, (byte) 1, (byte) 0, (short) 0, (short) 0, null));
        pool.remove(0);
        assertEquals("a freed shot slot", 0, pool.spawn((byte) 0, (byte) 1, (byte) 2, (short) 0, (short) 0, null));
        for (int i = 0; i < 5; i++) {
            // 6 shots, 6 effects and 5 of kind 16 fill all 17 slots, so the sixth of kind 16 is
            // refused.
            assertTrue(pool.spawn((byte) 1, (byte) 1, (byte) 16, (short) 0, (short) 0, null) >= 0);
        }
        assertEquals("all 17 slots taken", -1, pool.spawn((byte) 1, (byte) 1, (byte) 16, (short) 0, (short) 0, null));
    }

    @Test
    public void ammoRegainStopsAtTheMaximum() {
        Player2 player = new Player2();
        player.ammo = 100;
        // Each regen adds 100, capped at 250: 100 becomes 200, then 250 and not 300.
        player.regenAmmo();
        assertEquals(200, player.ammo);
        player.regenAmmo();
        assertEquals(250, player.ammo);
    }

    @Test
    public void frameDeltaIsClampedAndLeavesPausedTimeOut() throws Exception {
        GameManager.resetTimer();
        GameManager.updateFrameDelta();
        // The first delta after a reset is 100, and an immediate second call gives 1. A 150 ms
        // stall is clamped to 100.
        assertEquals("the first frame after a reset", 100, GameManager.frameDelta);
        GameManager.updateFrameDelta();
        assertEquals(1, GameManager.frameDelta);
        Thread.sleep(150);
        GameManager.updateFrameDelta();
        assertEquals("a stall", 100, GameManager.frameDelta);
        long before = GameManager.getPausedTime();
        GameManager.setPaused(true);
        Thread.sleep(300);
        // A repeated pause is accepted. The 300 ms spent paused are not counted, so the
        // paused-time clock and the next delta both move by less than 100.
        GameManager.setPaused(true);
        GameManager.setPaused(false);
        GameManager.updateFrameDelta();
        assertTrue(GameManager.getPausedTime() - before < 100);
        assertTrue(GameManager.frameDelta < 100);
    }
}
