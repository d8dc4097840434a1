/*
 * Holds the program's global state in static fields: screen size, option flags, menu strings, the
 * shared managers and the frame clock. tickFrame advances a timestamp that leaves out paused time,
 * and getElapsedMillis returns it; other classes use that value for their deadlines. Audio runs
 * through one current Player, m_player, which is either the MIDI music player or one of 16 cached
 * AMR effect players, so starting one stops the other. Load errors go to showFailure, which clears
 * the level and opens menu 24 with the reason.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game {

	public static int STATE_NONE = 0;
	public static int STATE_ACTIVE = 1;
	public static int m_currentState = Game.STATE_NONE;
	public static SaveStore m_saveStore = null;
	public static Stargate m_stargate = null;
	public static Display m_display = null;
	public static Canvas m_canvas = null;
	public static Command m_selectCommand = null;
	public static Command m_backCommand = null;
	public static Command m_exitCommand = null;
	public static Command m_pauseCommand = null;
	/**
	 * Set once m_pauseCommand has been added, so setMenuCommands adds it only once; removeCommands
	 * clears the flag.
	 */
	public static boolean m_pauseCommandAdded = false;
	
	public static Random m_random = null;
	/**
	 * SplashCanvas.initCanvas sets these from the canvas size; the centre values use integer
	 * halving, so a width of 241 gives 120.
	 */
	public static short m_screenWidth = 0;
	public static short m_screenHeight = 0;
	public static short m_centerX = 0;
	public static short m_centerY = 0;
	public static boolean m_fSoundOn = false;
	public static boolean m_fVibrate = true;
	public static byte m_gameSpeed = 0;
	public static byte m_gameDifficulty = 0;
	public static byte m_displayState;
	public static byte m_missionIndex = 0;
	public static boolean m_fHidden = false;
	public static boolean m_fWasHidden = false;
	public static boolean m_fIgnoreHide = false;
	public static String m_version = "";

	public final static String[] MAIN_MENU_ITEMS = { "New Game", "Options",
			"Help", "Credits", "Quit" };

	public final static String[] OPTIONS_ITEMS = { "Sound", "Vibration", "Back" };

	public final static String[] SOUND_ITEMS = { "Sound", "Back" };

	public final static String[] ON_OFF_ITEMS = { "On", "Off" };

	public final static String[] DIFFICULTY_NAMES = { "Super Easy", "Easy",
			"Normal", "Hard", "Very Hard" };

	public final static String[] YES_NO_ITEMS = { "No", "Yes" };

	public final static String[] CONTINUE_ITEMS = { "Continue", "Options",
			"End Game" };

	public static StringBuffer m_chevronLabel = new StringBuffer("Chevron ");
	public static String m_progressText = "";
	public static String m_failureText = "";
	public static boolean m_isPaused = false;
	/**
	 * Built during class initialisation while m_version is still "", so the text after "Version "
	 * stays empty whatever m_version is later set to.
	 */
	public static String CREDITS_TEXT = new StringBuffer()
			.append("Stargate SG-1 (TM)\n\nVersion ").append(m_version)
			.append('\n').append('\n')
			.append("J2ME Version licensed to Acme Games.")
			.append('\n').append('\n').append("www.acmegames.example")
			.append('\n').append('\n')
			.append("Produced under license from Example Pictures.").append('\n')
			.append("-------------").append('\n')
			.append("Producer:").append('\n')
			.append("Jane Doe").append('\n').append('\n')
			.append("Project Manager:").append('\n')
			.append("John Roe").append('\n').append('\n')
			.append("Programmer:").append('\n')
			.append("Alex Poe").append('\n').append('\n')
			.append("Original Programming:").append('\n')
			.append("Sam Lowe").append('\n').append('\n')
			.append("Level Editor:").append('\n')
			.append("Chris Hale").append('\n').append('\n')
			.append("Artists:").append('\n')
			.append("Pat Quinn").append('\n')
			.append("Robin Shaw").append('\n')
			.append("Terry Vance").append('\n').append('\n')
			.append("Beta Testing:").append('\n')
			.append("Dana Webb").toString();

	static {
		new StringItem(null, CREDITS_TEXT);
		new StringItem(null,
				"Select/OK - Fire\nControl Pad - Movement\n\n-- Numberic Pad --\n\n2 - Move Up\n8 - Move Down\n4 - Move Left\n6 - Move Right\n5 - Fire\n* - Toggle Sound\n\nCut scenes can be skipped with the fire button");
	}

	public final static String[] LEVEL_NAMES = new String[] { "Derelict",
			"Malfunction", "Paradise Lost", "Aten's Curse" };

	public static Level m_level = null;
	public static PlayerCharacter m_playerCharacter = null;
	public static ObjectManager m_effectsManager = null;

	public static EnemyManager m_enemyManager = null;

	public static Caption m_caption = null;

	public static ScriptRunner m_scriptRunner = null;

	public static DrawQueue m_drawQueue = null;
	
	public static boolean m_fGameOver = false;

	/**
	 * Milliseconds between the last two ticks, kept within 1..100.
	 */
	public static long m_frameDelta = 1L;
	private static long s_lastFrameTimestamp = 0L;
	/**
	 * Total paused milliseconds, subtracted from the system time in tickFrame.
	 */
	private static long s_pauseDuration = 0L;
	/**
	 * System time at which the current pause began, or 0 when not paused.
	 */
	private static long s_pauseStart = 0L;
	public static Player m_musicPlayer = null;
	public static Player m_player = null;
	public static int m_currentMusic = -1;
	public static int m_currentSound = -1;
	/**
	 * Slots 0-6 hold the action effects, 7 the alarm, 8 the gate-open sound and 9-15 the seven
	 * chevron sounds.
	 */
	public static Player[] m_soundEffectCache = new Player[16];
	
	/**
	 * Throws if m_canvas is null, as it is after showFailure, or if it is not a GameCanvas.
	 */
	public static boolean resetGame(){
		return ((GameCanvas)m_canvas).resetGame();
	}
	/**
	 * The null checks let this run before any manager exists or after showFailure has nulled the
	 * player.
	 */
	public static void clearLevel() {
		m_level = null;
		if (m_enemyManager != null) {
			m_enemyManager.releaseResources();
		}
		if (m_effectsManager != null) {
			m_effectsManager.clear();
		}
		if (m_caption != null) {
			m_caption.reset();
		}		
		if (m_playerCharacter != null) {
			// Resets the player character's horizontal position to 20 for the next level.
			m_playerCharacter.posX = 20;
		}
		System.gc();
	}
	
	/**
	 * For a negative pMax the result lies in 0..-pMax-1, because Java's remainder takes the sign
	 * of the dividend and Math.abs then removes it.
	 */
	public static int randomInt(int pMax){
		// Result lies in 0..pMax-1 for pMax > 0; pMax of 0 throws ArithmeticException.
		// The remainder is taken before Math.abs, which keeps Integer.MIN_VALUE from giving a
		// negative result.
		return Math.abs(m_random.nextInt()%pMax);
	}

	/**
	 * Forgets the commands after removing them, so the next setMenuCommands call builds new ones.
	 */
	public static void removeCommands(Displayable pParent) {
		if (m_backCommand != null) pParent.removeCommand(m_backCommand);
		if (m_exitCommand != null) pParent.removeCommand(m_exitCommand);
		if (m_selectCommand != null) pParent.removeCommand(m_selectCommand);
		if (m_pauseCommand != null) pParent.removeCommand(m_pauseCommand);
		m_backCommand = null;
		m_exitCommand = null;
		m_selectCommand = null;
		m_pauseCommand = null;
		m_pauseCommandAdded = false;
	}

	/**
	 * Only state 2 calls removeCommands; in any other state, command fields that the chosen case
	 * does not set keep their earlier objects and are added again.
	 */
	public static void setMenuCommands(int pDisplayState, Displayable pParent,
			CommandListener pListener) {
		switch (pDisplayState) {
		case 0: {
			// The pause command is created only once; m_pauseCommandAdded stops it from being
			// added twice.
			if (m_pauseCommand == null) m_pauseCommand = new Command("Pause", Command.BACK, 1);
		}
			break;
		case 2: {
			removeCommands(pParent);
			m_exitCommand = new Command("Exit", Command.EXIT, 2);
			m_selectCommand = new Command("Select", Command.OK, 1);
		}
			break;
		case 4:
		case 6:
		case 7:
		case 20: {
			m_backCommand = new Command("Back", Command.BACK, 2);
			m_selectCommand = new Command("Select", Command.OK, 1);
		}
			break;
		case 9: {
			m_selectCommand = new Command("Continue", Command.OK, 1);
			m_backCommand = new Command("Quit", Command.BACK, 2);
		}
			break;
		case 12:case 13:{
			m_backCommand = new Command("Back", Command.BACK, 1);
		}
			break;
		case 14: {
			m_selectCommand = new Command("Select", Command.OK, 1);
		}
			break;
		case 22: {
			m_selectCommand = new Command("Select", Command.OK, 1);
		}
			break;
		case 23:{
			m_selectCommand = new Command("Retry", Command.OK, 1);
			m_exitCommand = new Command("Exit", Command.EXIT, 2);
		}
			break;
		case 24:{
			m_selectCommand = new Command("Continue", Command.OK, 1);
		}
			break;
		default:
			break;
		}
		if (m_backCommand != null) {
			pParent.addCommand(m_backCommand);
		}
		if (m_exitCommand != null) {
			pParent.addCommand(m_exitCommand);
		}
		if (m_selectCommand != null) {
			pParent.addCommand(m_selectCommand);
		}
		if (m_pauseCommand != null && m_pauseCommandAdded == false) {
			pParent.addCommand(m_pauseCommand);
			m_pauseCommandAdded = true;
		}
		pParent.setCommandListener(pListener);
	}

	/**
	 * Nulls the player and canvas before clearLevel, so that call skips the player reset; menu 24 then
	 * shows m_failureText.
	 */
	public static void showFailure(String pFailureReason) {
		m_playerCharacter = null;
		m_canvas = null;
		clearLevel();
		m_failureText = pFailureReason;
		m_stargate.ShowMenu(24,0);
	}

	public static void setProgressText(String pProgress) {
		m_progressText = pProgress;
	}

	/**
	 * After a reset, the next tickFrame measures from 0, so its delta clamps to 100, and
	 * getElapsedMillis returns 0 until then.
	 */
	public static void resetTimer() {
		s_pauseDuration = 0;
		s_pauseStart = 0;
		m_frameDelta = 1;
		s_lastFrameTimestamp = 0;
		m_isPaused = false;
	}

	/**
	 * Only changes of state count, and repeated calls with the same value are ignored. For
	 * example, pausing at 10,000 and resuming at 12,500 adds 2,500 to s_pauseDuration.
	 */
	public static void setPaused(boolean pIsPaused) {
		if ((pIsPaused == true) && (m_isPaused == false)) {
			s_pauseStart = System.currentTimeMillis();
			m_isPaused = true;
		} else if ((pIsPaused == false) && (m_isPaused == true)) {
			s_pauseDuration += (System.currentTimeMillis() - s_pauseStart);
			s_pauseStart = 0;
			m_isPaused = false;
		}
	}

	public static void tickFrame() {
        // time excluding paused periods; the delta is clamped to 1..100 ms
        long timeStamp = System.currentTimeMillis() - s_pauseDuration;
        m_frameDelta = timeStamp - s_lastFrameTimestamp;
        if (m_frameDelta < 1 ){
        	m_frameDelta = 1; 
        }
        if (m_frameDelta > 100 ){
        	m_frameDelta = 100; 
        }
        // Worked case: last stamp 1,000 and now 1,180 give a delta clamped to 100, but the stamp
        // still moves to 1,180.
        s_lastFrameTimestamp = timeStamp;
    }

	/**
	 * If tickFrame runs during a pause, this value keeps rising and then drops back by the pause
	 * length on resume; tickFrame clamps the resulting negative delta to 1.
	 */
	public static long getElapsedMillis() {
        return s_lastFrameTimestamp;
    }

	public static void playMusic(int pIndex, int pVolume) {
		if (pIndex == -1) {
			return;
		}
		
		if (m_fSoundOn == true) {
			// stopPlayback sets m_currentMusic to -1, so after any sound effect the MIDI file is
			// loaded again; an index other than 0 or 1 gives the path "/".
			if (m_currentMusic != pIndex) {
				stopPlayback();
				if (m_musicPlayer != null) {
					m_musicPlayer.close();
					m_musicPlayer = null;
				}
				System.gc();
				
				String pMidiString = "";
				switch (pIndex) {
				case 0:
					pMidiString = "stargate.mid";
					break;
				case 1:
					pMidiString = "sound/theme.mid";
					break;
				}
				try {
					m_musicPlayer = Manager.createPlayer(SaveStore.openResource("/" + pMidiString), "audio/midi");
				} catch (Exception e) {
					// Resetting both indices after the failure makes the next call try the load
					// again.
					showFailure("Failed to load midi: " + pMidiString + " : " + e.getMessage());
					m_currentMusic = -1;
					m_currentSound = -1;
					return;
				}
				m_currentMusic = pIndex;
				m_currentSound = pIndex;
			}
			try {
				// Music becomes the current player, so the stopPlayback in playSound stops it.
				m_player = m_musicPlayer;
				m_musicPlayer.start();
			} catch(Exception _e) {
				
			}
		}
	}

	/**
	 * Fills slots 9-15 ahead of use; playSound loads a chevron only when its slot is empty.
	 */
	public static void loadChevronSounds() {
		loadSound(9, "sound/chev1_n.amr");
		loadSound(10, "sound/chev2_n.amr");
		loadSound(11, "sound/chev3_n.amr");
		loadSound(12, "sound/chev4_n.amr");
		loadSound(13, "sound/chev5_n.amr");
		loadSound(14, "sound/chev6_n.amr");
		loadSound(15, "sound/chev7_n.amr");
	}
	
	public static void playSound(int pIndex) {
		String pSoundString = "";
		int pSoundIndex = -1;
		// Cleared even when sound is off.
		m_currentSound = -1;
		if (m_fSoundOn == false) {
			return;
		}
		switch (pIndex) {
			case 98:
				pSoundIndex = 7;
				if (m_soundEffectCache[7] == null) {
					pSoundString = "sound/alarm.amr";
				}
				break;
			case 99:
				pSoundIndex = 8;
				if (m_soundEffectCache[8] == null) {
					pSoundString = "sound/gateopen.amr";
				}
				break;
			case 100:
				pSoundIndex = 9;
				pSoundString = "sound/chev1_n.amr";
				break;
			case 101:
				pSoundIndex = 10;
				pSoundString = "sound/chev2_n.amr";
				break;
			case 102:
				pSoundIndex = 11;
				pSoundString = "sound/chev3_n.amr";
				break;
			case 103:
				pSoundIndex = 12;
				pSoundString = "sound/chev4_n.amr";
				break;
			case 104:
				pSoundIndex = 13;
				pSoundString = "sound/chev5_n.amr";
				break;
			case 105:
				pSoundIndex = 14;
				pSoundString = "sound/chev6_n.amr";
				break;
			case 106:
				pSoundIndex = 15;
				pSoundString = "sound/chev7_n.amr";
				break;
				
			case 13:
				pSoundIndex = 0;
				if (m_soundEffectCache[0] == null) {
					pSoundString = "sound/pfire.amr";
				}
				break;
			case 14:
				pSoundIndex = 1;
				if (m_soundEffectCache[1] == null) {
					pSoundString = "sound/pfire3.amr";
				}
				break;
			case 15:
				pSoundIndex = 2;
				if (m_soundEffectCache[2] == null) {
					pSoundString = "sound/pfire4.amr";
				}
				break;
			case 16:
				pSoundIndex = 3;
				if (m_soundEffectCache[3] == null) {
					pSoundString = "sound/item.amr";
				}
				break;
			case 22:
				pSoundIndex = 4;
				if (m_soundEffectCache[4] == null) {
					pSoundString = "sound/play-d.amr";
				}
				break;
			case 23:
				pSoundIndex = 5;
				if (m_soundEffectCache[5] == null) {
					pSoundString = "sound/enemy-d.amr";
				}
				break;
			case 24:
				pSoundIndex = 6;
				if (m_soundEffectCache[6] == null) {
					pSoundString = "sound/spider-d.amr";
				}
				break;
			default:
				break;
		}

		// Loads on first use. If the load fails, the slot stays null and the code below throws,
		// which the outer catch swallows.
		if (m_soundEffectCache[pSoundIndex] == null) {
			loadSound(pSoundIndex, pSoundString);
		}
		try {
			// let a sound that is still playing finish, except the first chevron
			if ((m_player == m_soundEffectCache[pSoundIndex])
					&& (m_player.getState() == Player.STARTED)
					&& (pSoundIndex != 9)) {
				return;
			}
			// Stops whatever is current, whether music or another effect, before the switch.
			stopPlayback();
			m_player = m_soundEffectCache[pSoundIndex];
			try {
				// Rewinds to the start; a failed seek is ignored and the player still starts.
				m_soundEffectCache[pSoundIndex].setMediaTime(0);
			} catch (Exception e) {
			}
			m_soundEffectCache[pSoundIndex].start();
		} catch(Exception _e) {
		}
	}

	private static void loadSound(int pSoundIndex, String pSoundString) {
		try {
			m_soundEffectCache[pSoundIndex] = Manager.createPlayer(SaveStore.openResource("/" + pSoundString), "audio/amr");
		} catch (Exception e) {
			showFailure("Failed to load sound: " + pSoundString + " : " + e.getMessage());
		}
	}

	/**
	 * Does nothing while m_fVibrate is off; pDuration is in milliseconds, as MIDP Display.vibrate
	 * takes it.
	 */
	public static void vibrate(final int pDuration) {
		if (m_fVibrate) {
			Display.getDisplay(Stargate.instance).vibrate(pDuration);
		}
	}

	public static void releaseSounds() {
		// m_player is nulled first so stopPlayback never calls a closed player; the music player
		// is not closed here.
		m_player = null;
		for(int i = 0; i < m_soundEffectCache.length; i++) {
			if (m_soundEffectCache[i] != null) m_soundEffectCache[i].close();
			m_soundEffectCache[i] = null;
		}
		System.gc();
	}
	
	public static void stopPlayback() {
		try {
			// Cleared before stop, so even a null m_player leaves music marked for reload; if stop
			// throws, m_player keeps its old value.
			m_currentMusic = -1;
			m_player.stop();
			m_player = null;
		} catch (Exception e) {
		}
	}
}
