import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a level that cannot be loaded shows the Error screen until Continue; the next game plays. */
public class FailureTest {
    @Test
    public void aLevelThatFailsToLoadShowsTheErrorScreenAndTheNextGamePlays() {
        Phone.start();
        Phone.mainMenu();
        Phone.choose("New Game");
        Phone.choose("Normal");
        // mission 9 is test input: a script loading level 9, which has no data; the mission list's
        // command starts a mission through StartGame
        Phone.call(Phone.midlet, "StartGame", (byte) 9);
        assertTrue(Phone.await(2000, () -> "Error".equals(Phone.title())));
        // Waits a second to show that the Error screen does not dismiss itself.
        Phone.sleep(1000);
        assertEquals("the Error screen stays", "Error", Phone.title());
        assertTrue(Phone.formText(), Phone.formText().length() > 0);
        Phone.command("Continue");
        assertTrue(Phone.isMainMenu());

        // A full new game after the failure checks that the failed load left play working.
        Phone.newGame("Normal", "Derelict");
        Phone.awaitPlay();
        assertTrue("the right key moves the player", Phone.rightKeyMoves());
    }
}
