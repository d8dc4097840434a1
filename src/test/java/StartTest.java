/*
 * Starts the MIDlet and follows one launch to the main menu. The first screen must be
 * SplashCanvas, and it must advance once for the fire key and once more on its own within 4
 * seconds. The settings store must then hold two records. The main menu must list five entries and
 * offer Exit and Select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the MIDlet starts, the splash screens advance, the settings store and the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheSplashScreensToTheMainMenu() throws Exception {
        Phone.start();
        Object splash = Phone.current();
        assertEquals("SplashCanvas", splash.getClass().getName());
        int index = Phone.num(splash, "splashIndex");
        Phone.key(Phone.FIRE);
        // The index is read before the key, so each step up is counted from the screen shown at
        // start.
        assertTrue("a key advances the splash", Phone.await(1000, () -> Phone.num(splash, "splashIndex") == index + 1));
        // No key is sent here, so this second step up has to come from the timer.
        assertTrue("the timer advances the splash", Phone.await(4000, () -> Phone.num(splash, "splashIndex") == index + 2));

        // The store is reached through Game's m_saveStore field, after the splash screens have
        // advanced.
        RecordStore store = (RecordStore) Phone.get(Phone.game("m_saveStore"), "recordStore");
        assertEquals(2, store.getNumRecords());

        Phone.mainMenu();
        assertEquals(Arrays.asList("New Game", "Options", "Help", "Credits", "Quit"), Phone.items());
        assertTrue(Phone.commands().containsAll(Arrays.asList("Exit", "Select")));
    }
}
