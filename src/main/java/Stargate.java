import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Stargate extends MIDlet implements CommandListener {
    // Menu state
    private List menuList;
    private Form infoForm;

    // Exit confirmation commands
    private Command yesCommand = null;
    private Command noCommand = null;

    // Menu navigation codes
    public static final int MENU_PREVIOUS = -1;

    // Singleton instance
    public static MIDlet instance;

    // Initialize the MIDlet and load saved state
    public Stargate() {
        instance = this;

        // Get the Display for this MIDlet
        Game.m_display = Display.getDisplay(this);

        // Game is not paused at this point
        Game.m_isPaused = false;

        Game.m_stargate = this;

        // Version is set here
        Game.m_version = getAppProperty("MIDlet-Version");
        // The value read from the MIDlet-Version property is overwritten straight away, so the
        // credits screen shows this fixed string whatever the JAD or manifest declares.
        Game.m_version = "1.0.9";

        Game.m_random = new Random();
        // Seeding from the clock gives a different random sequence on each launch.
        Game.m_random.setSeed(System.currentTimeMillis());

        try {
            // Open the settings store and load the saved settings
            initGame();
            // Runs only if initGame returned normally and kept its store; a failure to open or
            // load is reported through showFailure with the exception message, which may be null.
            if (Game.m_saveStore != null) Game.m_saveStore.loadState();
        } catch (Exception ex) {
            Game.showFailure(ex.getMessage());
        }
    }

    /**
     * Replaces any existing SaveStore, closing the old one first so two stores are never open at
     * once.
     */
    private void initGame() {
        // Ensure old resources are cleared
        if (Game.m_saveStore != null) {
            Game.m_saveStore.close();

            Game.m_saveStore = null;
            System.gc();
        }

        // Create a new resource store
        Game.m_saveStore = new SaveStore();

        // If the store cannot be opened, exit the MIDlet
        if (!Game.m_saveStore.openStore()) {
            // Only requests termination; control still returns to the constructor, which then
            // skips loadState, since destroyApp has dropped the store.
            ExitMIDlet();
        }
    }

    /**
     * Called by the application manager both at first launch and after every pause, so the paused
     * flag decides between a fresh start and a resume.
     */
    public void startApp() {
        // Assuming sound is enabled when apllication is opened
        Game.m_fSoundOn = true;
        if (!Game.m_isPaused) {
            // Load sounds and show the splash screen
            Game.loadChevronSounds();

            StartSplash(1);
        } else {
            Game.m_isPaused = false;

            // Restart the background music
            Game.playMusic(Game.m_currentSound, 10);

            // Show the previous screen again, unless a menu has taken its place
            if (Game.m_canvas != null && menuList == null && infoForm == null) {
                Game.m_display.setCurrent(Game.m_canvas);

                if (Game.m_canvas.getClass().getName().equals("GameCanvas")) {
                    ((GameCanvas) Game.m_canvas).startGameLoop();
                }

                if (Game.m_canvas.getClass().getName().equals("SplashCanvas")) {
                    ((SplashCanvas) Game.m_canvas).startRepaintTimer();
                }
            }
        }
    }

    // Begin a splash screen of the given kind
    public void StartSplash(int displaySeconds) {
        // Dropping the old canvas before the gc call lets its images be reclaimed before the new
        // splash allocates its own.
        Game.m_canvas = null;
        System.gc();

        Game.m_canvas = new SplashCanvas(displaySeconds);
        Game.m_display.setCurrent(Game.m_canvas);
    }

    // End a splash screen, and show a menu
    public void EndSplash(byte menuToDraw) {
        // Clears the splash canvas so only the menu built by ShowMenu stays reachable.
        Game.m_canvas = null;
        System.gc();

        ShowMenu(menuToDraw, 0);
    }

    // Handle pausing the application, freeze the gameplay
    public void pauseApp() {
        // Only sets the flag; startApp reads it on resume to restart music and the current canvas
        // instead of the splash.
        Game.m_isPaused = true;
    }

    // Remove sounds, close the resource store and terminate the MIDlet
    public void destroyApp(boolean unconditional) {
        // Playback is stopped before sounds are released so no player is freed while still
        // running.
        Game.stopPlayback();
        Game.releaseSounds();

        if (Game.m_saveStore != null) {
            Game.m_saveStore.close();

            Game.m_saveStore = null;
            System.gc();
        }

        // Signals the application manager that the MIDlet is finished; any cleanup has to happen
        // before this call.
        notifyDestroyed();
    }

    // Exit the MIDlet
    public void ExitMIDlet() {
        destroyApp(true);
    }

    // Handle commands from menus and dialogs
    public void commandAction(Command c, Displayable s) {
        // When exiting application and confirming/canceling prompts
        if (c == yesCommand) {
            ExitMIDlet();
            return;
        }
        if (c == noCommand) {
            // Cancelling an exit always returns to the main menu, whichever screen was open before
            // the prompt.
            ShowMenu(2, 0);
            return;
        }

        // Process menu commands and Exit on main menu
        if ((c == List.SELECT_COMMAND) || (c.getCommandType() == Command.OK)) {
            // With a Form shown menuList is null, so OK on help, credits or error screens acts as
            // selection 0.
            if (menuList != null) {
                HandleMenuSelect(menuList.getSelectedIndex());
            } else {
                HandleMenuSelect(0);
            }
        } else if (c.getCommandType() == Command.BACK) {
            HandleMenuSelect(MENU_PREVIOUS);
        } else if (c.getCommandType() == Command.EXIT) {
            // Ask for confirmation before exiting
            Form exitForm = new Form("Exit");
            yesCommand = new Command("Yes", Command.OK, 0);
            noCommand = new Command("No", Command.CANCEL, 0);

            exitForm.append("Are you sure?");
            exitForm.addCommand(yesCommand);
            exitForm.addCommand(noCommand);
            exitForm.setCommandListener(this);

            Game.m_display.setCurrent(exitForm);
        }
    }

    // Update state according to menu selection
    public void HandleMenuSelect(int selection) {
        switch (Game.m_displayState) {
        case 2:
            // Main menu
            switch (selection) {
            case MENU_PREVIOUS:
            // Back on the main menu leads to the exit prompt rather than leaving straight away.
            case 4:
                // Show the exit dialog
                Form exitForm = new Form("Exit");
                yesCommand = new Command("Yes", Command.OK, 0);
                noCommand = new Command("No", Command.CANCEL, 0);

                exitForm.append("Are you sure?");
                exitForm.addCommand(yesCommand);
                exitForm.addCommand(noCommand);
                exitForm.setCommandListener(this);

                Game.m_display.setCurrent(exitForm);
                return;
            case 0:
                ShowMenu(7, 0);
                break;
            case 1:
                ShowMenu(4, 0);
                break;
            case 2:
                // Show help
                ShowMenu(13, 0);
                break;
            case 3:
                ShowMenu(12, 0);
                break;
            }
            break;
        case 4:
            // Options menu
            if (Game.m_currentState == Game.STATE_ACTIVE && selection == 1) {
                // This list has no vibration entry, offset next index
                selection++;
            }

            switch (selection) {
            case MENU_PREVIOUS:
            case 2:
                // "Back": return to the main menu or the pause menu
                if (!Game.m_isPaused) {
                    ShowMenu(2, 0);
                } else {
                    ShowMenu(22, 0);
                }
                break;
            case 0:
                ShowMenu(14, 0);
                break;
            case 1:
                ShowMenu(6, 0);
                break;
            }
            break;
        case 6:
            // Vibration preference
            switch (selection) {
            case MENU_PREVIOUS:
                // "Back" action
                ShowMenu(4, 0);
                return;
            case 0:
                // "On" action
                Game.m_fVibrate = true;
                break;
            case 1:
                // "Off" action
                Game.m_fVibrate = false;
                break;
            }
            // Runs for both On and Off so the choice is persisted at once.
            Game.m_saveStore.saveState();

            ShowMenu(4, 0);
            break;
        case 7:
            // Difficulty selection
            if (selection == MENU_PREVIOUS) {
                ShowMenu(2, 0);
            } else {
                // The list index is stored directly, so the order of DIFFICULTY_NAMES defines the
                // difficulty values.
                Game.m_gameDifficulty = (byte) selection;
                ShowMenu(20, 0);
            }
            break;
        case 8:
        case 9:
        case 11:
        case 18:
        case 21:
            // Nothing to do for these menus
            break;
        case 12:
        case 13:
            // Back to main menu from credits or help
            ShowMenu(2, 0);
            break;
        // Choosing On restarts music even when sound was already on.
        case 14:
            // Sound preference
            switch (selection) {
            case MENU_PREVIOUS:
                // "Back" action
                ShowMenu(4, 0);
                return;
            case 0:
                // "On" action
                if (Game.m_fSoundOn) {
                    // Stop what is playing and start the music again
                    Game.stopPlayback();

                    // In the menus the music track 0 plays; during a paused game the track that
                    // was current is resumed.
                    if (!Game.m_isPaused) {
                        Game.playMusic(0, 10);
                    } else {
                        Game.playMusic(Game.m_currentSound, 10);
                    }
                } else {
                    // Turn on sound
                    Game.m_fSoundOn = true;

                    if (!Game.m_isPaused) {
                        Game.playMusic(0, 10);
                    } else {
                        Game.playMusic(Game.m_currentSound, 10);
                    }
                }
                break;
            case 1:
                // "Off" action
                Game.m_fSoundOn = false;
                Game.stopPlayback();
                break;
            }
            Game.m_saveStore.saveState();

            ShowMenu(4, 0);
            break;
        case 20:
            // Mission selection
            if (selection == MENU_PREVIOUS) {
                // Back to difficulty selection
                ShowMenu(7, 0);
            } else {
                // The list index becomes both the mission index and the level passed to StartGame,
                // so LEVEL_NAMES order must match level numbering.
                Game.m_missionIndex = (byte) selection;

                // Start a new game
                StartGame((byte) selection);
            }
            break;
        case 22:
            // Pause menu
            KillActiveMenu();

            switch (selection) {
            // Casting assumes the pause menu is only ever shown over a GameCanvas.
            case 0:
                // Resume the game
                Game.m_display.setCurrent(Game.m_canvas);
                ((GameCanvas) Game.m_canvas).startGameLoop();
                return;
            case 1:
                // Options
                ShowMenu(4, 0);
                break;
            case 2:
                // Leave the game and return to the main menu
                if (Game.m_scriptRunner != null) {
                    Game.m_scriptRunner.reset();
                } else {
                    Game.clearLevel();
                }

                Game.playMusic(0, 10);

                Game.setPaused(false);
                ShowMenu(2, 0);
                break;
            }
            break;
        case 23:
            // Show the splash screen again
            StartSplash(5);
            break;
        case 24:
            // Back to main menu
            ShowMenu(2, 0);
            break;
        }
    }

    // Remove active menus
    public void KillActiveMenu() {
        if (infoForm != null) {
            Game.removeCommands(infoForm);
            infoForm = null;
        }
        if (menuList != null) {
            Game.removeCommands(menuList);
            menuList = null;
        }
        System.gc();
    }

    // Display a menu or Form and add Commands
    public void ShowMenu(int newState, int previousState) {
        // Drops the previous List or Form first, so at most one of menuList and infoForm is set
        // below.
        KillActiveMenu();

        // Show menu according to state
        switch (newState) {
        case 2:
            menuList = new List("Stargate SG-1(TM)", Choice.IMPLICIT,
                    Game.MAIN_MENU_ITEMS, null);
            break;
        case 4:
            // When currentState matches neither device value no list is built, leaving only
            // m_displayState updated.
            if (Game.m_currentState == Game.STATE_NONE) {
                menuList = new List("Options Menu: ", Choice.IMPLICIT,
                        Game.OPTIONS_ITEMS, null);
            } else if (Game.m_currentState == Game.STATE_ACTIVE) {
                // Options without the vibration entry
                menuList = new List("Options Menu: ", Choice.IMPLICIT,
                        Game.SOUND_ITEMS, null);
            }
            break;
        case 6:
            // Vibration preference
            menuList = new List("Vibration: ", Choice.IMPLICIT, Game.ON_OFF_ITEMS,
                    null);
            break;
        case 7:
            menuList = new List("Difficulty: ", Choice.IMPLICIT,
                    Game.DIFFICULTY_NAMES, null);
            break;
        case 13:
            // Help menu
            StringItem helpText = new StringItem(null,
                    "Select/OK - Fire\nControl Pad - Movement\n" +
                    "\n-- Numberic Pad --\n\n" +
                    "2 - Move Up\n" +
                    "8 - Move Down\n" +
                    "4 - Move Left\n" +
                    "6 - Move Right\n" +
                    "5 - Fire\n\n" +
                    "Cut scenes can be skipped with the fire button");
            infoForm = new Form("Help:");
            infoForm.append(helpText);
            break;
        case 11:
            // Quit confirmation
            menuList = new List("Quit?", Choice.IMPLICIT, Game.YES_NO_ITEMS, null);
            break;
        case 12:
            // Credits display
            String credits = new StringBuffer()
                    .append("Stargate SG-1 (TM)\n\nVersion ").append(Game.m_version)
                    .append('\n')
                    .append('\n')
                    .append("J2ME Version licensed to Acme Mobile Games.")
                    .append('\n')
                    .append('\n')
                    .append("www.acme-games.example")
                    .append('\n')
                    .append('\n')
                    .append("Produced under license from Example Licensing Co.")
                    .append('\n')
                    .append("-------------")
                    .append('\n')
                    .append("Producer:").append('\n')
                    .append("Alex Porter").append('\n')
                    .append('\n')
                    .append("Project Manager:").append('\n')
                    .append("Jordan Lane").append('\n')
                    .append('\n')
                    .append("Programmer:").append('\n')
                    .append("Chris Morgan").append('\n')
                    .append('\n')
                    .append("Original Programming:").append('\n')
                    .append("Pat Ellis").append('\n')
                    .append('\n')
                    .append("Level Editor:").append('\n')
                    .append("Dana Reed").append('\n')
                    .append('\n')
                    .append("Artists:").append('\n')
                    .append("Jamie Harlow").append('\n')
                    .append("Rory Blake").append('\n')
                    .append("Terry Quinn").append('\n')
                    .append('\n')
                    .append("Beta Testing:").append('\n')
                    .append("Casey Dunn").toString();
            StringItem creditsText = new StringItem(null, credits);
            infoForm = new Form("Credits:");
            infoForm.append(creditsText);
            break;
        case 14:
            // Sound preference
            menuList = new List("Sound: ", Choice.IMPLICIT, Game.ON_OFF_ITEMS,
                    null);
            break;
        case 20:
            menuList = new List("Choose Mission: ", Choice.IMPLICIT,
                    Game.LEVEL_NAMES, null);

            Game.m_fIgnoreHide = true;
            break;
        // Recursive call records state 2 itself; returning skips the tail so m_displayState won't
        // become 21.
        case 21:
            // Show main menu
            ShowMenu(2, 0);

            // Resume background music
            Game.playMusic(0, 10);
            return;
        case 22:
            // Pause menu over the game
            Game.removeCommands(Game.m_canvas);

            menuList = new List("Paused:", Choice.IMPLICIT, Game.CONTINUE_ITEMS,
                    null);

            Game.m_fIgnoreHide = true;
            Game.m_fHidden = true;
            break;
        case 23:
            StringItem errorText = new StringItem(null,
                    "Required resources\nfailed to download\nproperly. Please\n" +
                    "select retry or\nexit the game and\nrestart.");
            infoForm = new Form("Error Downloading");
            infoForm.append(errorText);
            break;
        case 24:
            StringItem failureItem = new StringItem(null, Game.m_failureText);
            infoForm = new Form("Error");
            infoForm.append(failureItem);
            break;
        }

        // Set the Command list and display menu
        if (infoForm != null) {
            Game.m_display.setCurrent(infoForm);
            Game.setMenuCommands(newState, infoForm, this);
        }
        if (menuList != null) {
            Game.m_display.setCurrent(menuList);
            Game.setMenuCommands(newState, menuList, this);
        }

        // Stored after display so HandleMenuSelect sees this id on the next selection; the byte
        // cast keeps ids small.
        Game.m_displayState = (byte) newState;
    }

    // Run the game in a new GameCanvas
    public void StartGame(byte level) {
        // Starting a game from the mission list tears down the list before the canvas takes over.
        KillActiveMenu();

        // Release old game canvas
        if (Game.m_canvas != null) {
            ((GameCanvas) Game.m_canvas).stopGameLoop();
            ((GameCanvas) Game.m_canvas).unloadGame();

            Game.m_canvas = null;
            System.gc();
        }

        // New game canvas
        Game.m_canvas = new GameCanvas();

        GameCanvas gameCanvas = (GameCanvas) Game.m_canvas;

        // The canvas is made current before startGame and restartLevel, and the loop starts only
        // after the level is set.
        Game.m_display.setCurrent(gameCanvas);
        gameCanvas.startGame();

        gameCanvas.restartLevel(level);
        gameCanvas.startGameLoop();
    }
}
