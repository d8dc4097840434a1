/*
 * Runs the MIDlet twice against a file-backed record store. The first run turns Sound and
 * Vibration off and Sound back on, checking Game's flags and the first byte of records 1 and 2.
 * Quit and Yes end the MIDlet, and the second start must read the last choices back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: Sound and Vibration set Game's flags and the record store; a restart reads them back. */
public class OptionsTest {
    @Test
    public void settingsAreStoredAndReadBackOnTheNextStart() throws Exception {
        File home = new File("target/options-home");
        deleteAll(home);
        // user.home is pointed at a freshly emptied directory before the file-backed store starts,
        // so the second start can read only what this run wrote.
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("--rms", "file");
        Phone.mainMenu();

        Phone.choose("Options");
        assertEquals(Arrays.asList("Sound", "Vibration", "Back"), Phone.items());
        Phone.choose("Sound");
        Phone.choose("Off");
        assertEquals(false, Phone.game("m_fSoundOn"));
        Phone.choose("Vibration");
        Phone.choose("Off");
        assertEquals(false, Phone.game("m_fVibrate"));
        RecordStore store = (RecordStore) Phone.get(Phone.game("m_saveStore"), "recordStore");
        // Record 1 holds sound and record 2 vibration, each with 0 in its first byte for off and 1
        // for on.
        assertEquals(0, store.getRecord(1)[0]);
        assertEquals(0, store.getRecord(2)[0]);
        Phone.choose("Sound");
        Phone.choose("On");
        assertEquals(true, Phone.game("m_fSoundOn"));
        assertEquals(1, store.getRecord(1)[0]);

        Phone.command("Back");
        Phone.choose("Quit");
        Phone.command("Yes");
        // Phone.start waits for a current MIDlet other than the previous one, so these reads come
        // from the new instance.
        Phone.start("--rms", "file");
        assertEquals(false, Phone.game("m_fVibrate"));
        assertEquals(true, Phone.game("m_fSoundOn"));
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty directory; listFiles
     * returns null for a missing path or a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
