/*
 * Plays Derelict in stages and reads the gate tile's hitCount throughout: 1 while shut and 2 while
 * open. Phone.play first runs with toGate false to leave the gate alone, then with the default
 * true to walk the player into it. The chevron messages are checked in Phone.seen, which play
 * fills. After the result screen the test moves on to Paradise Lost, whose gate is checked for a
 * delay before the segment ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the dialled gate, its missed window, entering it; and a gate built by activate_sg_new. */
public class GateTest {
    @Test
    public void theGateDialsOpensClosesAndLetsThePlayerThrough() {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Normal", "Derelict");
        Phone.awaitPlay();
        Object script = Phone.game("m_scriptRunner");
        // The wave is fought without heading to the gate until the script's stage stops being -2.
        assertTrue(Phone.play(90000, false, () -> Phone.num(script, "stage") != -2));

        Object level = Phone.game("m_level");
        // The gate tile is the level's tiles array indexed by specialTileIndex.
        Object gateTile = ((Object[]) Phone.get(level, "tiles"))[Phone.num(level, "specialTileIndex")];
        assertEquals(1, Phone.num(gateTile, "hitCount"));
        assertTrue("the gate opens", Phone.play(40000, false, () -> Phone.num(gateTile, "hitCount") == 2));
        // Six "engaged" messages, numbered 1 to 6, come before the single "locked" one.
        for (int i = 1; i <= 6; i++) {
            assertTrue(Phone.seen.containsKey("Chevron " + i + " engaged."));
        }
        assertTrue(Phone.seen.containsKey("Chevron 7 locked."));

        assertTrue("a missed window closes it", Phone.play(10000, false, () -> Phone.num(gateTile, "hitCount") == 1));
        assertEquals("Stargate closed", Phone.get(Phone.current(), "hint"));
        assertTrue("and the countdown starts again", Phone.play(10000, false, () -> Phone.num(script, "stage") == 1));

        // Player mode 2 is the condition taken as entering the gate.
        assertTrue("the player enters", Phone.play(60000, () -> Phone.num(Phone.player(), "mode") == 2));
        assertTrue("the script runs on", Phone.await(10000, () -> Phone.state() == 8));
        assertTrue(Phone.await(5000, () -> Phone.state() == 9));

        Phone.command("Continue");
        Phone.choose("Paradise Lost");
        Phone.awaitPlay();
        assertTrue(Phone.play(60000, () -> Phone.seen.containsKey("Fall back through the gate")));
        assertEquals(12, Phone.num(Phone.game("m_scriptRunner"), "stage"));
        assertTrue("the player enters", Phone.play(60000, () -> Phone.num(Phone.player(), "mode") == 2));
        long entered = System.currentTimeMillis();
        assertTrue("the segment ends", Phone.await(5000, () -> Phone.state() == 9));
        // More than 1.5 s must pass between entering and state 9, so the segment does not end on
        // the same tick.
        assertTrue(System.currentTimeMillis() - entered > 1500);
    }
}
