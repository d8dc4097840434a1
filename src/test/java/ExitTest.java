/*
 * Walks the exit prompt three ways from the main menu: Quit and Exit are each declined with No,
 * back to the menu, and Back is confirmed with Yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: Quit, Exit and Back ask "Are you sure?"; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void everyWayOutAsksFirst() {
        Phone.start();
        Phone.mainMenu();

        Phone.choose("Quit");
        assertAsked();
        Phone.command("No");
        assertTrue(Phone.isMainMenu());

        Phone.command("Exit");
        assertAsked();
        Phone.command("No");
        assertTrue(Phone.isMainMenu());

        // A new BACK command goes straight to commandAction, which does not wait for the screen to
        // change, so the next line polls for the title.
        Phone.display().commandAction(new Command("Back", Command.BACK, 1), Phone.current());
        assertTrue(Phone.await(2000, () -> "Exit".equals(Phone.title())));
        assertAsked();
        Phone.command("Yes");
        // After Yes the save store is null and the emulator's current MIDlet is no longer the one
        // started here.
        assertNull(Phone.game("m_saveStore"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static void assertAsked() {
        assertEquals("Exit", Phone.title());
        assertEquals("Are you sure?", Phone.formText());
    }
}
