/*
 * Drives one game session through three result screens in order: a death on Very Hard with no
 * input, a completed mission and a failed one. Each part waits for state 9, reads the screen
 * lines, then leaves by the fire key, Continue or Quit. The parts must run in this order, because
 * each mission is chosen from the screen the previous part left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 9: the result screens, GAME OVER after the death animation, and the ways on from them. */
public class ResultScreenTest {
    @Test
    public void resultScreensShowTheOutcomeAndLeadOn() {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Very Hard", "Derelict");
        Phone.awaitPlay();

        // No key is pressed, so reaching state 9 within 90 seconds can only come from the player
        // being killed.
        assertTrue("left alone the player dies", Phone.await(90000, () -> Phone.state() == 9));
        Object p = Phone.player();
        assertEquals(0, Phone.num(p, "health"));
        // State 9 is entered while the death animation still runs, so GAME OVER must not be shown
        // yet.
        assertFalse(Phone.screenText().contains("GAME OVER"));
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("a key during the death animation does nothing", 9, Phone.state());
        assertTrue(Phone.await(4000, () -> Phone.screenText().contains("GAME OVER")));
        // The score line is checked against shotsFired of the same player object that died.
        assertTrue(Phone.screenText().contains("SCORE: " + Phone.num(p, "shotsFired")));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.await(2000, () -> "Choose Mission: ".equals(Phone.title())));

        Phone.choose("Aten's Curse");
        Phone.awaitPlay();
        assertTrue(Phone.play(120000, () -> Phone.state() == 9));
        List<String> text = Phone.screenText();
        // The first line only has to begin with "Mission ", so the mission name after it is not
        // checked.
        assertTrue(text.toString(), text.get(0).startsWith("Mission "));
        assertEquals("COMPLETED", text.get(1));
        assertEquals("SCORE: " + Phone.num(Phone.player(), "shotsFired"), text.get(2));
        Phone.command("Continue");
        assertEquals("Choose Mission: ", Phone.title());

        Phone.choose("Paradise Lost");
        Phone.awaitPlay();
        assertTrue(Phone.play(120000, () -> Phone.state() == 9));
        assertEquals("Failed!!!", Phone.screenText().get(1));
        Phone.command("Quit");
        assertTrue(Phone.isMainMenu());
    }
}
