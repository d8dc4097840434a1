import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a resource that cannot be loaded shows the Error screen; its command leads back. */
public class FailureTest {
    @Test
    public void aMissingImageShowsTheErrorScreen() {
        Phone.start();
        Phone.mainMenu();
        // mission 9 is test input: a script naming a picture that the game does not have
        try {
            Phone.call(Phone.midlet, "StartGame", (byte) 9);
        } catch (AssertionError codeRunsOnAfterTheFailure) {
            // the first commit goes on past the failure and stops on its own null canvas
        }
        assertTrue(Phone.await(2000, () -> "Error".equals(Phone.title())));
        assertTrue(Phone.formText(), Phone.formText().startsWith("Failed to load image: /chars/999.png"));
        Phone.command("Continue");
        assertTrue(Phone.isMainMenu());
    }
}
