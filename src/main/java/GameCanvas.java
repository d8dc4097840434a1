/*
 * Runs the game on a full-screen MIDP canvas whose state is shared with the rest of the engine
 * through static fields on Game. startGame builds the engine objects, and startGameLoop then
 * schedules a 50 ms timer task that calls Game.tickFrame and requests a repaint. paint draws and
 * also updates according to the loading flag and Game.m_displayState: 0 for play, 9 for the result
 * or game-over screen, and 8 for a caption. Key and command events go to the player character or
 * to menus. startGame must run before resetGame or restartLevel, because both use the objects it
 * creates.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    /**
     * Text drawn above the player until messageUntil passes; drawMessages sets the time back to 0
     * once it has expired.
     */
    public String message = null;
    public String hint = null;
    public long messageUntil = 0;
    public long hintUntil = 0;
    public TimerTask gameTask = null;
    public Timer gameTimer = null;
    /**
     * The state that startGameLoop restores, saved by setState and exitToMenu.
     */
    public byte previousState = 0;
    /**
     * While true, paint draws only the loading screen; it stays true from the constructor until
     * endLoading.
     */
    public boolean loading = false;
    /**
     * Divisor for the loading bar; showLoading(0) sets it to 0, so paint skips the bar and draws
     * only the text.
     */
    public int loadingTotal = 1;
    public int loadingProgress = 0;
    public Timer pauseTimer = null;

    /**
     * Full-screen mode is set before getWidth and getHeight so the stored size is the full-screen
     * one. The centre is integer half, so a width of 241 gives 120.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        Game.m_screenWidth = (short) getWidth();
        Game.m_screenHeight = (short) getHeight();
        Game.m_centerX = (short) (Game.m_screenWidth / 2);
        Game.m_centerY = (short) (Game.m_screenHeight / 2);
        loading = true;
    }

    /**
     * PlayerCharacter.update inserts into the draw queue, so the queue is created before the
     * player.
     */
    public final void startGame() {
        showLoading(0);
        Game.m_drawQueue = new DrawQueue();
        Game.m_scriptRunner = new ScriptRunner();
        Game.m_enemyManager = new EnemyManager();
        Game.m_playerCharacter = new PlayerCharacter();
        Game.m_playerCharacter.loadSprite();
        Game.m_effectsManager = new ObjectManager();
        Game.m_effectsManager.loadSprites();
        endLoading();
    }

    /**
     * Unloads and releases all generic game objects
     */
    public final void unloadGame() {
        // Set engine objects to null so that the GC can collect them
        Game.m_drawQueue = null;
        Game.m_scriptRunner = null;
        Game.m_enemyManager = null;
        Game.m_playerCharacter = null;
        Game.m_effectsManager = null;
        
        // Call the garbage collector
        System.gc();
    }

    /**
     * Held keys are cleared so the player does not keep moving on resume. Any exception is
     * swallowed, for example when no loop is running and gameTimer is null, and the steps after
     * the failing one are then skipped.
     */
    public final void exitToMenu() {
        try {
            Game.m_playerCharacter.resetInput();
            gameTimer.cancel();
            gameTimer = null;
            gameTask = null;
            Game.setPaused(true);
            previousState = Game.m_displayState;
            Game.removeCommands(this);
        } catch (Exception ex) {
        }

    }

    /**
     * Starts the main game loop, a TimerTask scheduled to run every 50ms.
     * The loop skips its ticks while the canvas is hidden.
     */
    public final void startGameLoop() {
        // Cancels any running timer first, so only one loop ticks at a time.
        stopGameLoop();
        // Only states 0, 8 and 9 are restored; any other value leaves m_displayState unchanged.
        if (previousState == 0 || previousState == 8 || previousState == 9) {
            Game.m_displayState = previousState;
        }

        Game.setPaused(false);
        Game.setMenuCommands(Game.m_displayState, this, this);
        // The task keeps the canvas it was created for, so that it can tell when Game.m_canvas has
        // been replaced.
        gameTask = new TimerTask() {
            private final GameCanvas canvas;

            {
                this.canvas = GameCanvas.this;
            }

            public final void run() {
                // The loop of a canvas that the game has dropped (Game.showFailure) stops.
                if (Game.m_canvas != this.canvas) { this.canvas.stopGameLoop(); return; }
                // m_fHidden is set while the canvas is hidden, so ticks are skipped until
                // showNotify clears it.
                if (!Game.m_fHidden) {
                    // On the result screen, a hide never sends the game to the pause menu.
                    if (Game.m_displayState != 9) {
                        // m_fWasHidden is raised by hideNotify, so the first visible tick after
                        // the canvas was hidden opens menu 22 instead of resuming play, unless
                        // m_fIgnoreHide is on.
                        if (Game.m_fWasHidden && !Game.m_fIgnoreHide) {
                            this.canvas.exitToMenu();
                            Game.removeCommands(Game.m_canvas);
                            Game.m_stargate.ShowMenu(22, 0);
                            Game.m_fHidden = false;
                            Game.m_fWasHidden = false;
                            return;
                        }

                        // Both flags are cleared on each normal tick, so m_fIgnoreHide only exempts
                        // the first tick after a hide.
                        Game.m_fWasHidden = false;
                        Game.m_fIgnoreHide = false;
                    }

                    // Exceptions are swallowed because an uncaught exception in a TimerTask ends
                    // the Timer thread, which would stop the loop for good.
                    try {
                        Game.tickFrame();
                        this.canvas.repaint();
                    } catch (Exception ex) {
                    }

                }
            }
        };
        gameTimer = new Timer();
        // No initial delay and a 50 ms fixed-delay period, so about 20 ticks a second when frames
        // are quick.
        gameTimer.schedule(gameTask, 0L, 50L);
    }

    /**
     * Both flags are needed: m_fHidden pauses ticks only until showNotify, while m_fWasHidden
     * survives so the next visible tick can open the pause menu.
     */
    public final void hideNotify() {
        try {
            Game.m_fHidden = true;
            Game.m_fWasHidden = true;
        } catch (Exception ex) {
        }

    }

    public final void showNotify() {
        Game.m_fHidden = false;
    }

    /**
     * Example: during play (0), setState(9) leaves previousState 0, and a later startGameLoop
     * would restore that.
     */
    public final void setState(byte state) {
        this.previousState = Game.m_displayState;
        Game.m_displayState = state;
    }

    /**
     * The player is reset before setPosition because setPosition runs update with the new state.
     * If EnemyManager.initLevel fails, the loop is cancelled and false is returned before commands
     * or state change.
     */
    public final boolean resetGame() {
        Game.m_fGameOver = false;
        this.messageUntil = 0L;
        this.hintUntil = 0L;
        Game.setProgressText("Reset Player");
        Game.m_playerCharacter.resetState();
        Game.setProgressText("Set Player XY");
        // setPosition also runs update, which needs Game.m_level and Game.m_drawQueue to be set already.
        Game.m_playerCharacter.setPosition(Game.m_level.spawnX, Game.m_level.spawnY);
        Game.setProgressText("Init EnemyMgr");
        if (!Game.m_enemyManager.initLevel()) {
            this.cancelGameTimer();
            return false;
        } else {
            Game.setProgressText("Clear Commands");
            Game.removeCommands(this);
            // Moves the state being left into previousState, then starts play with state 0 and its
            // commands.
            this.setState((byte) 0);
            Game.setProgressText("Set Commands");
            Game.setMenuCommands(0, this, this);
            Game.setProgressText("");
            return true;
        }
    }

    /**
     * Needs a running loop, because gameTimer is dereferenced without a null check.
     */
    private void cancelGameTimer() {
        gameTimer.cancel();
        gameTimer = null;
        gameTask = null;
    }

    /**
     * The null check lets this run any number of times, even before a loop exists.
     */
    public final void stopGameLoop() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
            gameTask = null;
        }

    }

    /**
     * The three checks are separate ifs. Select on the result screen returns to menu 20 and
     * restarts music; Back goes to menu 21 and leaves the music as it is.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd == Game.m_pauseCommand) {
            exitToMenu();
            Game.removeCommands(this);
            Game.m_stargate.ShowMenu(22, 0);
        }
        
        if(cmd == Game.m_selectCommand && Game.m_displayState == 9) {
            Game.clearLevel();
            stopGameLoop();
            Game.m_stargate.ShowMenu(20, 0);
            Game.playMusic(0, 10);
        } 
        
        if(cmd == Game.m_backCommand && Game.m_displayState == 9) {
        	Game.clearLevel();
        	stopGameLoop();
        	Game.m_stargate.ShowMenu(21, 0);
        } 
    }

    /**
     * Game actions 1, 2, 5, 6 and 8 are MIDP's UP, LEFT, RIGHT, DOWN and FIRE. In state 9 they
     * reach PlayerCharacter.onKeyPressed, which leaves for the menu once the death lock has
     * passed. In state 8 any key resets the caption.
     */
    public final void keyPressed(int keyCode) {
        if (Game.m_displayState == 0 || Game.m_displayState == 9) {
            // The '*' key toggles sound in the play and result states.
            if (keyCode == KEY_STAR) {
                Game.m_fSoundOn = !Game.m_fSoundOn;
                if(!Game.m_fSoundOn)
                	Game.stopPlayback();
            }

            switch (this.getGameAction(keyCode)) {
                case 1:
                    Game.m_playerCharacter.onKeyPressed(1);
                    break;
                case 2:
                    Game.m_playerCharacter.onKeyPressed(2);
                    break;
                case 5:
                    Game.m_playerCharacter.onKeyPressed(5);
                    break;
                case 6:
                    Game.m_playerCharacter.onKeyPressed(6);
                    break;
                case 8:
                    Game.m_playerCharacter.onKeyPressed(8);
                    break;
            }
        } else if (Game.m_displayState == 8) {
            Game.m_caption.reset();
        }

    }

    /**
     * Releases only count during play. The second switch maps the number keys '2', '4', '5', '6'
     * and '8' (codes 50 to 56) to the same actions. A key matched by both switches is released
     * twice, which only clears its flag again.
     */
    public final void keyReleased(int keyCode) {
        if (Game.m_displayState == 0) {
            switch (this.getGameAction(keyCode)) {
                case 1:
                    Game.m_playerCharacter.onKeyReleased(1);
                    break;
                case 2:
                    Game.m_playerCharacter.onKeyReleased(2);
                    break;
                case 5:
                    Game.m_playerCharacter.onKeyReleased(5);
                    break;
                case 6:
                    Game.m_playerCharacter.onKeyReleased(6);
                    break;
                case 8:
                    Game.m_playerCharacter.onKeyReleased(8);
            }

            switch (keyCode) {
                case 50:
                    Game.m_playerCharacter.onKeyReleased(1);
                    break;
                case 51:
                case 55:
                case 57:
                default:
                    break;
                case 52:
                    Game.m_playerCharacter.onKeyReleased(2);
                    break;
                case 53:
                    Game.m_playerCharacter.onKeyReleased(8);
                    break;
                case 54:
                    Game.m_playerCharacter.onKeyReleased(5);
                    break;
                case 56:
                    Game.m_playerCharacter.onKeyReleased(6);
            }
        }

    }

    /**
     * Loading takes precedence over every state. In state 0 paint also runs the per-frame updates,
     * so game logic advances once per painted frame, not once per timer tick.
     */
    public final void paint(Graphics g) {
        // Draw according to the current state: loading, playing, result screen or caption

        if (loading) {
            // Clear screen to black during loading
            g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);

            if (loadingTotal > 0) {
                // Draw loading bar
                g.setColor(200, 0, 0);
                // The product is computed as int before widening. Example: progress 3 of 4 gives
                // 75 percent; on a 240-wide screen the bar is 75 * 238 / 100 = 178 pixels.
                long perc = loadingProgress * 100 / loadingTotal;
                g.fillRect(1, Game.m_screenHeight - 8, (int) (perc * (Game.m_screenWidth - 2) / 100), 6);
                g.setColor(255, 0, 0);
                g.drawRect(1, Game.m_screenHeight - 8, Game.m_screenWidth - 2, 6);
            }
            // Draw "Loading" text (hardcoded string)
            g.setColor(255, 0, 0);
            g.drawString("Loading...", Game.m_centerX, Game.m_centerY, Graphics.HCENTER | Graphics.TOP);
        } else if (Game.m_displayState == 0) {
        	// Adventure Mode
            g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);
            
            // Refresh and propagate update ticks to all subsystems
            Game.m_drawQueue.clear();
            Game.m_scriptRunner.update();
            Game.m_enemyManager.update();
            Game.m_effectsManager.update();
            Game.m_playerCharacter.update();
            
            // Render game elements: scene, sprites, player, messages, text
            Game.m_level.draw(g);
            Game.m_drawQueue.drawAll(g);
            Game.m_playerCharacter.drawHud(g);
            this.drawMessages(g);
            
            // Handle the pending game-over flag
            if (Game.m_fGameOver) {
                // Cleared before execute so the game-over is handled only once. If the script does
                // not continue, the level is cleared and menu 2 is shown.
                Game.m_fGameOver = false;
                // If the script does not continue, clear level and show menu
                if (!Game.m_scriptRunner.execute()) {
                    Game.clearLevel();
                    this.stopGameLoop();
                    Game.m_stargate.ShowMenu(2, 0);
                }
            }
        } else if (Game.m_displayState == 9) {
            // Mission result display / game over screen
            g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
            // takeDamage sets lockUntil 2600 ms after death; until then only the death animation
            // is drawn, and afterwards the result screen. Health above 0 means the mission ended
            // without a death, and actionState 1 marks it as failed.
            if (Game.m_playerCharacter.lockUntil < Game.getElapsedMillis()) {
                // Display mission result screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);
                g.setColor(255, 255, 255);
                if (Game.m_playerCharacter.health > 0) {
                    // Mission complete or failed
                    g.drawString("Mission " + (Game.m_gameDifficulty + 1), Game.m_centerX, 40, Graphics.HCENTER | Graphics.BASELINE);
                    String resultText = Game.m_playerCharacter.actionState == 1 ? "Failed!!!" : "COMPLETED";
                    g.drawString(resultText, Game.m_centerX, 58, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    // Game over: keep character on screen and show "GAME OVER" text
                    if (Game.m_playerCharacter.posY > 170) {
                        // Keeps the body at y 170 or above; setPosition also runs the player's
                        // update.
                        Game.m_playerCharacter.setPosition(Game.m_playerCharacter.posX, (short) 170);
                    }
                    Game.m_playerCharacter.render(g);
                    g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
                    // Draw "GAME OVER" text (hardcoded)
                    g.drawString("GAME OVER", Game.m_centerX, 30, Graphics.HCENTER | Graphics.BASELINE);
                }
                // Display score
                g.drawString("SCORE: " + Game.m_playerCharacter.shotsFired, Game.m_centerX, Game.m_screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
            } else {
                // Still waiting for input lock to expire
                Game.m_playerCharacter.update();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);
                Game.m_playerCharacter.render(g);
            }
        } else if (Game.m_displayState == 8) {
            // The pause command is removed on the first caption frame; the null field stops this
            // from repeating.
            if (Game.m_pauseCommand != null) {
                this.removeCommand(Game.m_pauseCommand);
                Game.m_pauseCommand = null;
                Game.m_pauseCommandAdded = false;
            }

            Game.m_caption.update();
            // state == 8: Caption state
            if (Game.m_displayState == 8) {
                Game.m_caption.render(g);
            }
        }

    }

    /**
     * repaint only queues a paint, so the short sleep gives the display a chance to draw the
     * loading screen before the caller's blocking work begins.
     */
    public final void showLoading(int total) {
        this.loading = true;
        this.loadingTotal = total;
        this.loadingProgress = 0;
        this.repaint();

        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
        }

    }

    public final void endLoading() {
        if (this.pauseTimer != null) {
            this.pauseTimer.cancel();
            this.pauseTimer = null;
        }

        this.loading = false;
    }

    /**
     * The message is anchored 20 left of and 50 above the player's scene position, then clamped.
     * Example: on a 240-wide screen, a 60-wide message at x 200 moves to 180. A message wider than
     * the screen ends at a negative x. Anchor 0 counts as TOP|LEFT in MIDP.
     */
    private void drawMessages(Graphics g) {
        g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
        g.setColor(255, 255, 255);
        if (this.messageUntil > Game.getElapsedMillis()) {
            // The message is drawn above the player, kept inside the screen horizontally
            short sceneX = (short) (Game.m_playerCharacter.posX - 20);
            short sceneY = (short) (Game.m_playerCharacter.posY - 50);
            int width = g.getFont().stringWidth(this.message);
            Offset screenPos = Game.m_level.toScreenPoint(sceneX, sceneY);
            if (screenPos.offsetX < 0) {
                screenPos.offsetX = 0;
            }

            if (screenPos.offsetX + width > Game.m_screenWidth) {
                screenPos.offsetX = (short) (Game.m_screenWidth - width);
            }

            g.drawString(this.message, screenPos.offsetX, screenPos.offsetY, 0);
        } else {
            this.messageUntil = 0L;
        }

        if (this.hintUntil > Game.getElapsedMillis()) {
            // The hint sits at a fixed spot just below the health bar, which drawHud draws from y
            // 3 to y 9.
            g.drawString(this.hint, 1, 18, 0);
        } else {
            this.hintUntil = 0L;
        }

    }

    /**
     * One frame is ticked while the loading screen is up, then the player's counters are reset.
     * The result is whether the script runner started the level.
     */
    public final boolean restartLevel(byte caseLevel) {
        this.showLoading(0);
        Game.tickFrame();

        Game.m_playerCharacter.resetValues();
        boolean started = Game.m_scriptRunner.start(caseLevel);
        this.endLoading();
        return started;
    }

    /**
     * A duration of 0 means 2000 ms; otherwise i is in milliseconds. Example: at 5000 ms elapsed,
     * i = 500 shows the message until 5500.
     */
    public final void showMessage(String msg, int i) {
        this.message = msg;
        if (i == 0) {
            this.messageUntil = Game.getElapsedMillis() + 2000L; // Default duration: 2000ms
        } else {
            this.messageUntil = Game.getElapsedMillis() + i;
        }

    }

    /**
     * Same timing rule as showMessage, for the hint line.
     */
    public final void showHint(String msg, int i) {
        this.hint = msg;
        if (i == 0) {
            this.hintUntil = Game.getElapsedMillis() + 2000L; // Default duration: 2000ms
        } else {
            this.hintUntil = Game.getElapsedMillis() + i;
        }

    }
}
