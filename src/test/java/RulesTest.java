/*
 * Checks single rules of the game's classes by making, setting and calling them by name inside the
 * running MIDlet. One game on Normal, Derelict is started for the whole class, and the tests that
 * read the player or the current level share it. The healing test kills that shared player and
 * leaves the game in state 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own classes inside the running MIDlet. */
public class RulesTest {
    /**
     * Runs once before all tests, so the player and level read later come from this one game.
     */
    @BeforeClass
    public static void startAGame() {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Normal", "Derelict");
    }

    @Test
    public void theDrawQueueSortsByDepthKeepsTiesInOrderAndEmptiesAfterDrawing() {
        Object queue = Phone.make("DrawQueue");
        // Two nodes share depth 5, so the expected order b(3), a, c, d(9) shows that equal depths
        // keep insertion order, a before c.
        Object a = node(5), b = node(3), c = node(5), d = node(9);
        for (Object n : new Object[] {a, b, c, d}) {
            Phone.call(queue, "insert", n);
        }
        Object n = Phone.get(queue, "head");
        for (Object expected : new Object[] {b, a, c, d}) {
            assertSame(expected, n);
            n = Phone.get(n, "next");
        }
        assertNull(n);
        // drawAll is given a null argument, and only the emptied head is checked afterwards.
        Phone.call(queue, "drawAll", (Object) null);
        assertNull(Phone.get(queue, "head"));
    }

    @Test
    public void rectanglesContainOnlyInsideTheirEdgesAndOverlapOnlyPastThem() {
        Object r = Phone.make("Rect");
        Phone.set(r, "x", (short) 10);
        Phone.set(r, "y", (short) 10);
        Phone.set(r, "width", (short) 20);
        Phone.set(r, "height", (short) 20);
        // With x 10 and width 20, contains accepts only 11 to 29 on each axis, so both the near
        // edge (10) and the far edge (30) are outside.
        assertFalse(contains(r, 10, 15));
        assertTrue(contains(r, 11, 15));
        assertTrue(contains(r, 29, 29));
        assertFalse(contains(r, 30, 15));
        assertFalse(contains(r, 15, 10));
        assertFalse(contains(r, 15, 30));

        // A 20-wide rectangle at x -10 ends at 10 and only touches the left edge, so it does not
        // overlap; moved to -9 it reaches 11 and does.
        assertFalse(overlaps(r, -10, 10, 20, 5));
        assertTrue(overlaps(r, -9, 10, 20, 5));
        assertTrue(overlaps(r, 29, 10, 5, 5));
        assertFalse(overlaps(r, 30, 10, 5, 5));
        assertFalse(overlaps(r, 10, -10, 5, 20));
        assertTrue(overlaps(r, 10, 29, 5, 5));
        assertFalse(overlaps(r, 10, 30, 5, 5));
    }

    @Test
    public void theScriptReaderSplitsFieldsSkipsCommentsAndKeepsAnUnendedLastLine() {
        Object script = Phone.make("ScriptRunner");
        // Mission 8 is read as test data; it must give four lines, and parseLine hands back the
        // next line's fields on each call.
        Phone.call(script, "readMission", (byte) 8);
        assertEquals(4, Phone.num(script, "lineCount"));
        assertArrayEquals(new String[] {"load", "0"}, (String[]) Phone.call(script, "parseLine"));
        // "Hello there" comes back as one field, so a space does not split fields.
        assertArrayEquals(new String[] {"trigger", "say", "120", "Hello there"}, (String[]) Phone.call(script, "parseLine"));
        // An empty field between separators is kept as "" and not dropped.
        assertArrayEquals(new String[] {"set_text", "", "40"}, (String[]) Phone.call(script, "parseLine"));
        assertArrayEquals(new String[] {"set_pic", "7"}, (String[]) Phone.call(script, "parseLine"));
    }

    @Test
    public void removingATypeFreesOnlyItsLiveSlots() {
        Object objects = Phone.make("ObjectManager");
        Phone.call(objects, "spawn", (byte) 1, (byte) 1, (byte) 15, (short) 100, (short) 150, null);
        // Removing type 15 a second time finds no live slot, and effectCount must stay at 0 and
        // not drop below it.
        Phone.call(objects, "removeByType", (byte) 15);
        assertEquals(0, Phone.num(objects, "effectCount"));
        Phone.call(objects, "removeByType", (byte) 15);
        assertEquals(0, Phone.num(objects, "effectCount"));
    }

    @Test
    public void harderDifficultiesRaiseTheEnemyCapAndShortenTheSpawnInterval() {
        Class<?> game = Phone.type("Game");
        Class<?> enemies = Phone.type("EnemyManager");
        Object before = Phone.get(game, "m_gameDifficulty");
        // Across difficulties 0 to 4 a cap of 4 becomes 4, 5, 5, 6, 7, and an interval of 2100
        // becomes 2100, 1400, 1050, 700, 525, which is 2100 divided by 1, 1.5, 2, 3 and 4.
        int[] caps = {4, 5, 5, 6, 7};
        int[] intervals = {2100, 1400, 1050, 700, 525};
        try {
            for (int d = 0; d < 5; d++) {
                Phone.set(game, "m_gameDifficulty", (byte) d);
                assertEquals(caps[d], Phone.call(enemies, "applyDifficultyBonus", 4));
                assertEquals(intervals[d], Phone.call(enemies, "applyDifficultyDivisor", 2100));
                // A value of 1 stays 1 at every difficulty, for both the bonus and the divisor.
                assertEquals(1, Phone.call(enemies, "applyDifficultyBonus", 1));
                assertEquals(1, Phone.call(enemies, "applyDifficultyDivisor", 1));
            }
        } finally {
            // Restores the shared game's difficulty even when an assertion fails, so later tests
            // see the value it had before.
            Phone.set(game, "m_gameDifficulty", before);
        }
    }

    @Test
    public void theSettingsStoreIsRecreatedUnlessItHoldsTwoRecords() throws Exception {
        // Stores with one, two and three records are made under fresh names, and openStore must
        // leave exactly two records each time.
        for (int records = 1; records <= 3; records++) {
            String name = "rules" + records;
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records; i++) {
                rs.addRecord(new byte[] {0}, 0, 1);
            }
            rs.closeRecordStore();
            Object store = Phone.make("SaveStore");
            Phone.set(store, "storeName", name);
            // Game's failure text is used as the message, so a failed open shows its reason.
            assertEquals(String.valueOf(Phone.game("m_failureText")), true, Phone.call(store, "openStore"));
            RecordStore opened = (RecordStore) Phone.get(store, "recordStore");
            assertEquals(2, opened.getNumRecords());
            // two records are kept as they are; any other count starts over from Game's flags
            byte sound = (byte) (records == 2 ? 0 : ((Boolean) Phone.game("m_fSoundOn") ? 1 : 0));
            // Record IDs in a RecordStore start at 1, so this is the first record, where the test
            // wrote 0.
            assertEquals(sound, opened.getRecord(1)[0]);
            // Closes the store before the next pass opens another one.
            Phone.call(store, "close");
        }
    }

    @Test
    public void healingStopsAtTheMaximumAndDeathIsHandledOnce() {
        Object p = Phone.player();
        // Positive amounts heal and negative ones damage: +10 ends at 50, the cap, then -20 gives
        // 30, and -40 stops at 0 rather than -10.
        Phone.call(p, "takeDamage", 10);
        assertEquals(50, Phone.num(p, "health"));
        Phone.call(p, "takeDamage", -20);
        assertEquals(30, Phone.num(p, "health"));
        Phone.call(p, "takeDamage", -40);
        assertEquals(0, Phone.num(p, "health"));
        // Reaching 0 health moves the game to state 9.
        assertEquals(9, Phone.state());
        // lockUntil is read at death; after 100 ms, a further hit and a heal must change neither
        // health nor lockUntil, so death is handled only once.
        long lock = (Long) Phone.get(p, "lockUntil");
        Phone.sleep(100);
        Phone.call(p, "takeDamage", -10);
        Phone.call(p, "takeDamage", 20);
        assertEquals(0, Phone.num(p, "health"));
        assertEquals(lock, Phone.get(p, "lockUntil"));
    }

    @Test
    public void reloadingStopsAtMaxAmmo() {
        Object p = Phone.make("PlayerCharacter");
        Phone.set(p, "ammo", (short) 100);
        Phone.call(p, "reload");
        // The first reload adds 100; the second would reach 300 but stops at 250.
        assertEquals(200, Phone.num(p, "ammo"));
        Phone.call(p, "reload");
        assertEquals(250, Phone.num(p, "ammo"));
    }

    @Test
    public void levelBoundsAndPassability() {
        Object level = Phone.game("m_level");
        // level 0: 640 x 256, bounds and collision top at y 140, a crate at 220,170 40 x 30
        assertTrue(inBounds(level, 0, 140));
        assertFalse(inBounds(level, 0, 139));
        assertTrue(inBounds(level, 640, 256));
        assertFalse(inBounds(level, 641, 200));
        assertFalse(inBounds(level, -1, 200));
        assertFalse(inBounds(level, 100, 257));

        // Passability follows the collision top: y 139 is blocked and y 140 is open.
        assertFalse(passable(level, 100, 139));
        assertTrue(passable(level, 100, 140));
        // The crate covers 220 to 260 by 170 to 200, so 240, 185 is blocked, but points on its
        // left edge (x 220) and top edge (y 170) are still passable.
        assertFalse(passable(level, 240, 185));
        assertTrue(passable(level, 220, 185));
        assertTrue(passable(level, 240, 170));
        // Points outside the bounds are not passable.
        assertFalse(passable(level, 641, 150));
        assertFalse(passable(level, 100, 257));
    }

    @Test
    public void levelDataReadsTileHeightsAsUnsignedBytes() {
        // test-only lvl7: one tile 200 px high, with a speed of 200
        Object level = Phone.make("Level");
        Phone.call(level, "loadLevel", (byte) 7);
        Object tile = ((Object[]) Phone.get(level, "tiles"))[0];
        // 200 can only come from reading the byte as unsigned, because as a signed Java byte the
        // same bits read as -56.
        assertEquals(200, Phone.num(tile, "height"));
        assertEquals(200, Phone.num(tile, "speed"));
    }

    /**
     * Builds a queue node whose amount is the depth used for sorting, with kind fixed at 9.
     */
    private static Object node(int amount) {
        Object n = Phone.make("Node");
        Phone.set(n, "amount", (short) amount);
        Phone.set(n, "kind", (byte) 9);
        return n;
    }

    private static boolean contains(Object r, int x, int y) {
        return (Boolean) Phone.call(r, "contains", (short) x, (short) y);
    }

    private static boolean overlaps(Object r, int x, int y, int w, int h) {
        return (Boolean) Phone.call(r, "overlaps", (short) x, (short) y, (short) w, (short) h);
    }

    private static boolean inBounds(Object level, int x, int y) {
        return (Boolean) Phone.call(level, "isInBounds", (short) x, (short) y);
    }

    private static boolean passable(Object level, int x, int y) {
        return (Boolean) Phone.call(level, "isPassable", (short) x, (short) y);
    }
}
