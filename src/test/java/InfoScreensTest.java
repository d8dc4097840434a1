/*
 * Opens Help and then Credits from the main menu, checks each title and the text of its first form
 * item, and returns with Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: Help and Credits open from the main menu with their text; Back returns. */
public class InfoScreensTest {
    @Test
    public void helpAndCreditsShowTheirTextAndGoBack() {
        Phone.start();
        Phone.mainMenu();

        Phone.choose("Help");
        assertEquals("Help:", Phone.title());
        assertTrue(Phone.formText().contains("Control Pad - Movement"));
        // Phone.command waits for the screen to change, so isMainMenu checks the screen shown
        // after Back.
        Phone.command("Back");
        assertTrue(Phone.isMainMenu());

        Phone.choose("Credits");
        assertEquals("Credits:", Phone.title());
        assertTrue(Phone.formText().contains("Version 1.0.9"));
        Phone.command("Back");
        assertTrue(Phone.isMainMenu());
    }
}
