import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    public String message = null;
    public String hint = null;
    public long messageUntil = 0;
    public long hintUntil = 0;
    public TimerTask gameTask = null;
    public Timer gameTimer = null;
    public byte previousState = 0;
    public boolean loading = false;
    public int loadingTotal = 1;
    public int loadingProgress = 0;
    public Timer pauseTimer = null;

    public GameCanvas() {
        setFullScreenMode(true);
        q.screenWidth = (short) getWidth();
        q.screenHeight = (short) getHeight();
        q.centerX = (short) (q.screenWidth / 2);
        q.centerY = (short) (q.screenHeight / 2);
        loading = true;
    }

    public final void startGame() {
        showLoading(0);
        // The returned instance is discarded; q.dialog gets its own ScriptRunner two lines down.
        new ScriptRunner();
        q.drawQueue = new DrawQueue();
        q.dialog = new ScriptRunner();
        q.hud = new EnemyManager();
        q.level = new Player2();
        // Sprite sheets are loaded here, before endLoading clears the flag, so paint keeps showing
        // the loading screen while they load.
        q.level.loadSprite();
        q.effects = new ObjectManager();
        q.effects.loadSprites();
        endLoading();
    }

    /**
     * Unloads and releases all generic game objects
     */
    public final void unloadGame() {
        // Set engine objects to null so that the GC can collect them
        q.drawQueue = null;
        q.dialog = null;
        q.hud = null;
        q.level = null;
        q.effects = null;
        
        // Call the garbage collector
        System.gc();
    }

    /**
     * Errors are swallowed so this can be called when no loop was started; if gameTimer is null
     * the cancel throws and the remaining steps are skipped.
     */
    public final void exitToMenu() {
        try {
            q.level.resetInput();
            gameTimer.cancel();
            gameTimer = null;
            gameTask = null;
            q.setPaused(true);
            // Remembers the current state so startGameLoop can restore it when the player resumes.
            previousState = q.levelIndex;
            q.removeCommands(this);
        } catch (Exception ex) {
        }

    }

    /**
     * Starts the main game loop, a TimerTask scheduled to run every 50ms.
     * The loop skips its ticks while the canvas is hidden.
     */
    public final void startGameLoop() {
        // Only states 0, 8 and 9 are restored; any other saved value leaves levelIndex unchanged.
        if (previousState == 0 || previousState == 8 || previousState == 9) {
            q.levelIndex = previousState;
        }

        q.setPaused(false);
        q.setMenuCommands(q.levelIndex, this, this);
        gameTask = new TimerTask() {
            private final GameCanvas canvas;

            {
                this.canvas = GameCanvas.this;
            }

            public final void run() {
                // fireHeld is set while the canvas is hidden, so ticks are skipped until
                // showNotify clears it.
                if (!q.fireHeld) {
                    if (q.levelIndex != 9) {
                        // cheatsEnabled is raised by hideNotify, so the first visible tick after
                        // the canvas was hidden opens menu 22 instead of resuming play, unless
                        // debugMode is on.
                        if (q.cheatsEnabled && !q.debugMode) {
                            this.canvas.exitToMenu();
                            q.removeCommands(q.canvas);
                            q.stargate.ShowMenu(22, 0);
                            q.fireHeld = false;
                            q.cheatsEnabled = false;
                            return;
                        }

                        // Both flags are cleared on every normal tick, so debugMode only exempts
                        // the first tick after a hide.
                        q.cheatsEnabled = false;
                        q.debugMode = false;
                    }

                    // Exceptions from a tick are discarded so one failed frame does not cancel the
                    // Timer thread.
                    try {
                        q.tickFrame();
                        ((Canvas) this.canvas).repaint();
                    } catch (Exception ex) {
                    }

                }
            }
        };
        gameTimer = new Timer();
        // First run at once, then every 50 ms; a Timer cannot be rescheduled after cancel, so each
        // start builds a new one.
        gameTimer.schedule(gameTask, 0L, 50L);
    }

    public final void hideNotify() {
        try {
            q.fireHeld = true;
            // Raised here and checked by the game loop on the next visible tick, which then shows
            // the pause menu.
            q.cheatsEnabled = true;
        } catch (Exception ex) {
        }

    }

    public final void showNotify() {
        q.fireHeld = false;
    }

    public final void setState(byte state) {
        // previousState always holds the state that was active before the latest change.
        this.previousState = q.levelIndex;
        q.levelIndex = state;
    }

    public final boolean resetGame() {
        q.gameOver = false;
        this.messageUntil = 0L;
        this.hintUntil = 0L;
        q.setProgressText("Reset Player");
        q.level.resetState();
        q.setProgressText("Set Player XY");
        // setPosition also runs update, which needs q.scene and q.drawQueue to be set already.
        q.level.setPosition(q.scene.spawnX, q.scene.spawnY);
        q.setProgressText("Init EnemyMgr");
        if (!q.hud.initLevel()) {
            // On failure the loop is stopped; gameTimer must be non-null here or this throws.
            this.cancelGameTimer();
            return false;
        } else {
            q.setProgressText("Clear Commands");
            q.removeCommands(this);
            this.setState((byte) 0);
            q.setProgressText("Set Commands");
            q.setMenuCommands(0, this, this);
            q.setProgressText("");
            return true;
        }
    }

    /**
     * Unlike stopGameLoop this does not check for null.
     */
    private void cancelGameTimer() {
        gameTimer.cancel();
        gameTimer = null;
        gameTask = null;
    }

    public final void stopGameLoop() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
            gameTask = null;
        }

    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd == q.pauseCommand) {
            exitToMenu();
            q.removeCommands(this);
            q.stargate.ShowMenu(22, 0);
        }
        
        if(cmd == q.selectCommand && q.levelIndex == 9) {
            q.clearLevel();
            stopGameLoop();
            q.stargate.ShowMenu(20, 0);
            q.playMusic(0, 10);
        } 
        
        if(cmd == q.backCommand && q.levelIndex == 9) {
        	q.clearLevel();
        	stopGameLoop();
        	q.stargate.ShowMenu(21, 0);
        } 
    }

    public final void keyPressed(int keyCode) {
        if (q.levelIndex == 0 || q.levelIndex == 9) {
            // Key code 42 is the '*' key; it toggles sound in the play and result states.
            if (keyCode == 42) {
                q.soundEnabled = !q.soundEnabled;
                if(!q.soundEnabled)
                	q.stopPlayback();
            }

            switch (this.getGameAction(keyCode)) {
                case 1:
                    q.level.onKeyPressed(1);
                    break;
                case 2:
                    q.level.onKeyPressed(2);
                    break;
                case 5:
                    q.level.onKeyPressed(5);
                    break;
                case 6:
                    q.level.onKeyPressed(6);
                    break;
                case 8:
                    q.level.onKeyPressed(8);
                    break;
            }
        } else if (q.levelIndex == 8) {
            // In the caption state any key resets the caption.
            q.caption.reset();
        }

    }

    public final void keyReleased(int keyCode) {
        if (q.levelIndex == 0) {
            switch (this.getGameAction(keyCode)) {
                case 1:
                    q.level.onKeyReleased(1);
                    break;
                case 2:
                    q.level.onKeyReleased(2);
                    break;
                case 5:
                    q.level.onKeyReleased(5);
                    break;
                case 6:
                    q.level.onKeyReleased(6);
                    break;
                case 8:
                    q.level.onKeyReleased(8);
            }

            // Digit keys 2, 4, 5, 6 and 8 (codes 50 to 56) are released as up, left, fire, right
            // and down, in addition to the game-action mapping above.
            switch (keyCode) {
                case 50:
                    q.level.onKeyReleased(1);
                    break;
                case 51:
                case 55:
                case 57:
                default:
                    break;
                case 52:
                    q.level.onKeyReleased(2);
                    break;
                case 53:
                    q.level.onKeyReleased(8);
                    break;
                case 54:
                    q.level.onKeyReleased(5);
                    break;
                case 56:
                    q.level.onKeyReleased(6);
            }
        }

    }

    public final void paint(Graphics g) {
        // Draw according to the current state: loading, playing, result screen or caption

        if (loading) {
            // Clear screen to black during loading
            g.setClip(0, 0, (int) q.screenWidth, (int) q.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, (int) q.screenWidth, (int) q.screenHeight);

            if (loadingTotal > 0) {
                // Draw loading bar
                g.setColor(200, 0, 0);
                // Example: 3 of 4 steps gives 75, so the bar fills 75% of screenWidth - 2.
                // loadingTotal is checked above, so this never divides by zero.
                long perc = loadingProgress * 100 / loadingTotal;
                g.fillRect(1, q.screenHeight - 8, (int) (perc * (q.screenWidth - 2) / 100), 6);
                g.setColor(255, 0, 0);
                g.drawRect(1, q.screenHeight - 8, (int) (q.screenWidth - 2), 6);
            }
            // Draw "Loading" text (hardcoded string)
            g.setColor(255, 0, 0);
            g.drawString("Loading...", (int) q.centerX, (int) q.centerY, 17);
        } else if (q.levelIndex == 0) {
        	// Adventure Mode
            g.setClip(0, 0, (int) q.screenWidth, (int) q.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, (int) q.screenWidth, (int) q.screenHeight);
            
            // Refresh and propagate update ticks to all subsystems
            q.drawQueue.clear();
            q.dialog.update();
            q.hud.update();
            q.effects.update();
            q.level.update();
            
            // Render game elements: scene, sprites, player, messages, text
            q.scene.draw(g);
            q.drawQueue.drawAll(g);
            q.level.drawHud(g);
            this.drawMessages(g);
            
            // Handle the pending game-over flag
            if (q.gameOver) {
                // The flag is cleared before the script runs so a game over is handled only once.
                q.gameOver = false;
                // If the script does not continue, clear level and show menu
                if (!q.dialog.execute()) {
                    q.clearLevel();
                    this.stopGameLoop();
                    q.stargate.ShowMenu(2, 0);
                }
            }
        } else if (q.levelIndex == 9) {
            // Mission result display / game over screen
            g.setClip(0, 0, (int) q.screenWidth, (int) q.screenHeight);
            // Until lockUntil passes, the death animation plays; the result text appears only
            // afterwards.
            if (q.level.lockUntil < q.getElapsedMillis()) {
                // Display mission result screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, (int) q.screenWidth, (int) q.screenHeight);
                g.setColor(255, 255, 255);
                if (q.level.health > 0) {
                    // Mission complete or failed
                    g.drawString("Mission " + (q.difficulty + 1), (int) q.centerX, 40, 65);
                    // actionState 1 means failed; any other value shows the mission as completed.
                    String resultText = q.level.actionState == 1 ? "Failed!!!" : "COMPLETED";
                    g.drawString(resultText, (int) q.centerX, 58, 65);
                } else {
                    // Game over: keep character on screen and show "GAME OVER" text
                    if (q.level.posY > 170) {
                        // Clamps the body to y 170 so it stays above the score line.
                        q.level.setPosition(q.level.posX, (short) 170);
                    }
                    q.level.render(g);
                    // render may change the clip, so it is reset before drawing text.
                    g.setClip(0, 0, (int) q.screenWidth, (int) q.screenHeight);
                    // Draw "GAME OVER" text (hardcoded)
                    g.drawString("GAME OVER", (int) q.centerX, 30, 65);
                }
                // Display score
                g.drawString("SCORE: " + q.level.shotsFired, (int) q.centerX, q.screenHeight - 20, 17);
            } else {
                // Still waiting for input lock to expire
                q.level.update();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, (int) q.screenWidth, (int) q.screenHeight);
                q.level.render(g);
            }
        } else if (q.levelIndex == 8) {
            // The pause command is removed once when the caption state is entered.
            if (q.pauseCommand != null) {
                this.removeCommand(q.pauseCommand);
                q.pauseCommand = null;
                q.pauseCommandAdded = false;
            }

            q.caption.update();
            // state == 8: Caption state
            if (q.levelIndex == 8) {
                q.caption.draw(g);
            }
        }

    }

    public final void showLoading(int total) {
        this.loading = true;
        this.loadingTotal = total;
        this.loadingProgress = 0;
        this.repaint();

        try {
            // The pause gives the UI thread a chance to paint the loading screen before heavy work
            // starts.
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

    private void drawMessages(Graphics g) {
        g.setClip(0, 0, (int) q.screenWidth, (int) q.screenHeight);
        g.setColor(255, 255, 255);
        if (this.messageUntil > q.getElapsedMillis()) {
            // The message is drawn above the player, kept inside the screen horizontally
            short sceneX = (short) (q.level.posX - 20);
            short sceneY = (short) (q.level.posY - 50);
            int width = g.getFont().stringWidth(this.message);
            Offset screenPos = q.scene.toScreenPoint(sceneX, sceneY);
            // Keeps the message on screen: x is clamped to 0 and to screenWidth - width, with the
            // right-hand clamp applied last.
            if (screenPos.offsetX < 0) {
                screenPos.offsetX = 0;
            }

            if (screenPos.offsetX + width > (int) q.screenWidth) {
                screenPos.offsetX = (short) (q.screenWidth - width);
            }

            g.drawString(this.message, screenPos.offsetX, screenPos.offsetY, 0);
        } else {
            this.messageUntil = 0L;
        }

        if (this.hintUntil > q.getElapsedMillis()) {
            g.drawString(this.hint, 1, 18, 0);
        } else {
            this.hintUntil = 0L;
        }

    }

    public final boolean restartLevel(byte caseLevel) {
        this.showLoading(0);
        q.tickFrame();

        q.level.resetValues();
        boolean started = q.dialog.start(caseLevel);
        this.endLoading();
        return started;
    }

    public final void showMessage(String msg, int i) {
        this.message = msg;
        if (i == 0) {
            // A duration of 0 means the default of 2000 ms; any other value is taken in
            // milliseconds.
            this.messageUntil = q.getElapsedMillis() + 2000L; // Default duration: 2000ms
        } else {
            this.messageUntil = q.getElapsedMillis() + (long) i;
        }

    }

    public final void showHint(String msg, int i) {
        this.hint = msg;
        if (i == 0) {
            // As with showMessage, a duration of 0 means 2000 ms.
            this.hintUntil = q.getElapsedMillis() + 2000L; // Default duration: 2000ms
        } else {
            this.hintUntil = q.getElapsedMillis() + (long) i;
        }

    }
}
