/*
 * Pauses a Derelict game in two ways: the Pause command, and covering the canvas with another Form
 * and then showing it again. The Paused menu must offer Continue, Options and End Game. Options
 * must lead back to it, and End Game returns to the main menu with the level cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 10: the Pause command and hiding the canvas open Paused; Continue, Options and End Game. */
public class PauseTest {
    @Test
    public void pausingAndLeavingTheGame() {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Normal", "Derelict");
        Phone.awaitPlay();
        Displayable canvas = Phone.current();

        Phone.command("Pause");
        assertEquals("Paused:", Phone.title());
        assertEquals(Arrays.asList("Continue", "Options", "End Game"), Phone.items());
        Phone.choose("Continue");
        assertSame(canvas, Phone.current());
        long time = Phone.gameTime();
        // The game clock rising after Continue shows that play has resumed, not just that the
        // canvas is shown.
        assertTrue("play goes on", Phone.await(2000, () -> Phone.gameTime() > time));

        Phone.display().setCurrent(new Form("Incoming call"));
        // This wait is not asserted; it only lets the hide reach the canvas before it is put back.
        Phone.await(2000, () -> Phone.current() != canvas);
        Phone.display().setCurrent(canvas);
        // Nothing is chosen here: the canvas opens Paused by itself once it is shown again.
        assertTrue(Phone.await(2000, () -> "Paused:".equals(Phone.title())));

        Phone.choose("Options");
        assertEquals("Options Menu: ", Phone.title());
        Phone.command("Back");
        assertEquals("Paused:", Phone.title());
        Phone.choose("End Game");
        assertTrue(Phone.isMainMenu());
        assertNull(Phone.game("m_level"));
    }
}
