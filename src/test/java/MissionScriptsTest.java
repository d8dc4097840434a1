import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the four shipped missions run to their result screens, every script command doing its job. */
public class MissionScriptsTest {
    @Test
    public void theFourMissionsRunToTheirResultScreens() {
        Phone.start();
        Phone.mainMenu();
        Phone.choose("New Game");
        Phone.choose("Normal");

        // Derelict: a cutscene shows its picture and text, then hands back; triggers fire at their x
        Phone.choose("Derelict");
        assertTrue(Phone.await(5000, () -> Phone.state() == 8));
        Object caption = Phone.game("m_caption");
        assertNotNull(Phone.get(caption, "image"));
        assertEquals("Derelict ship.", Phone.get(caption, "text"));
        Phone.awaitPlay();
        assertEquals(2, Phone.num(Phone.game("m_enemyManager"), "spawnRate"));
        assertTrue(Phone.play(150000, () -> Phone.state() == 9));
        // seen holds the player's x when each text first showed, so these bounds check where the
        // trigger sits.
        assertTrue(Phone.seen.get("Clear the deck") >= 200);
        assertTrue(Phone.seen.get("Hold out until the gate opens") >= 120);
        assertTrue(Phone.seen.containsKey("Stay sharp."));
        assertTrue(Phone.seen.containsKey("Chevron 7 locked."));
        assertEquals(0, Phone.num(Phone.player(), "actionState"));
        Phone.seen.clear();
        Phone.command("Continue");

        // Malfunction: figures placed by set_guy, a gate opened at once and shut again
        Phone.choose("Malfunction");
        Phone.awaitPlay();
        // Type, exact position and a loaded image must all match for set_guy's figures to count.
        assertNotNull(object(16, 100, 200));
        assertNotNull(object(6, 260, 220));
        Object level = Phone.game("m_level");
        Object gateTile = ((Object[]) Phone.get(level, "tiles"))[Phone.num(level, "specialTileIndex")];
        assertTrue(Phone.await(2000, () -> Phone.num(gateTile, "hitCount") == 2));
        assertTrue(Phone.play(60000, () -> Phone.state() == 8));
        assertEquals(1, Phone.num(gateTile, "hitCount"));
        assertTrue(Phone.await(5000, () -> Phone.state() == 9));
        // Malfunction opens its gate directly, so no chevron message may appear.
        assertTrue(Phone.seen.keySet().stream().noneMatch(text -> text.startsWith("Chevron")));
        Phone.seen.clear();
        Phone.command("Continue");

        // Paradise Lost: once the wave is over, mod_health takes 10 and set_status marks a failure
        Phone.choose("Paradise Lost");
        Phone.awaitPlay();
        int[] health = {-1, -1};
        assertTrue(Phone.play(90000, () -> {
            int h = Phone.num(Phone.player(), "health");
            if (Phone.num(Phone.game("m_scriptRunner"), "lineIndex") <= 14) {
                health[0] = h;
            } else if (health[1] == -1) {
                health[1] = h;
            }
            return Phone.state() == 9;
        }));
        assertEquals(10, health[0] - health[1]);
        assertEquals(1, Phone.num(Phone.player(), "actionState"));
        Phone.command("Continue");

        // Aten's Curse: the gate's touch object is gone; healed, the player goes on to the second level
        Phone.choose("Aten's Curse");
        Phone.awaitPlay();
        // The level still has a gate tile, but gate() finds no live touch object for it.
        assertTrue(Phone.num(Phone.game("m_level"), "specialTileIndex") != -1);
        assertNull(Phone.gate());
        assertTrue(Phone.play(90000, () -> Phone.num(Phone.game("m_level"), "levelId") == 4));
        // 50 is also the cap on health pickups in PlayTest.
        assertEquals(50, Phone.num(Phone.player(), "health"));
        assertTrue(Phone.play(60000, () -> Phone.state() == 9));
        assertEquals(0, Phone.num(Phone.player(), "actionState"));
    }

    /** The live object of a type at a place, or null. */
    private static Object object(int type, int x, int y) {
        for (Object o : (Object[]) Phone.get(Phone.game("m_effectsManager"), "objects")) {
            // A nonzero state marks a live object. One whose image is null is not counted.
            if (o != null && Phone.num(o, "state") != 0 && Phone.num(o, "flags") == type
                    && Phone.num(o, "x") == x && Phone.num(o, "y") == y && Phone.get(o, "image") != null) {
                return o;
            }
        }
        return null;
    }
}
