import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 11: the phone pauses the MIDlet (covering its screen) and resumes it; the game comes back, and a menu stays. */
public class LifecycleTest {
    @Test
    public void pauseAppThenStartAppResumesTheGame() throws Exception {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Normal", "Derelict");
        Phone.awaitPlay();
        Displayable canvas = Phone.current();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);

        access.pauseApp();
        // The phone also covers the screen, as an incoming call would. The canvas has to be hidden
        // as well as paused for the pause menu to follow.
        Phone.display().setCurrent(new Form("Incoming call"));
        assertTrue(Phone.await(2000, () -> Phone.current() != canvas));
        assertEquals(true, Phone.game("m_isPaused"));

        access.startApp();
        // the canvas comes back, and its loop's first tick after being hidden offers the pause menu
        assertTrue(Phone.await(2000, () -> "Paused:".equals(Phone.title())));
        Phone.choose("Continue");
        assertTrue(Phone.current() == canvas);
        // Game time must advance after Continue, so the loop resumed and not just the screen.
        long time = Phone.gameTime();
        assertTrue(Phone.await(2000, () -> Phone.gameTime() > time));
        assertEquals(0, Phone.state());

        // a menu shown over the game's canvas stays when the MIDlet resumes
        Phone.command("Pause");
        Phone.choose("End Game");
        access.pauseApp();
        access.startApp();
        // Half a second gives the resume time to replace the menu if it were going to. It must
        // not.
        Phone.sleep(500);
        assertTrue(Phone.isMainMenu());
    }
}
