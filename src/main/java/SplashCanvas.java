/*
 * Full-screen canvas that shows /splashN.png images and then hands over through
 * m_stargate.EndSplash. A 50 ms timer task ticks the game clock and moves to the next image once
 * more than 3 s have passed since the last change; otherwise it repaints. Any command or any key
 * except code -11 advances early. Loading image 4 starts a one-shot check of SaveStore.isAvailable
 * that sets exitCode 23 on failure, and advancing is blocked while the check runs. Past image 4,
 * finishSplash runs only when m_saveStore is ready.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements CommandListener {
	public Timer timer;
	public TimerTask repaintTask;
	public Timer splashTimer;
	public TimerTask splashTask;
	private long splashDuration;
	/**
	 * Time of the last image change, not of a repaint; 0 means not yet recorded.
	 */
	private long lastRepaintTime;
	private boolean finished;
	/**
	 * True while the availability check runs; paint then shows progress, and input is ignored.
	 */
	private boolean verifying;
	/**
	 * Number of the next image to load: after image n loads it holds n + 1.
	 */
	public int splashIndex;
	private Image splashImage;
	public int paintCount;
	/**
	 * Passed to EndSplash: 2 by default, 23 when the check fails.
	 */
	public byte exitCode;

	public SplashCanvas(int param_index) {
		splashTimer = null;
		splashTask = null;
		splashDuration = 3000L;
		lastRepaintTime = 0L;
		finished = false;
		verifying = false;
		splashIndex = 1;
		splashImage = null;
		paintCount = 0;
		exitCode = 2;
		// Full-screen mode is set before initCanvas reads the canvas size.
		super.setFullScreenMode(true);

		initCanvas(param_index);
	}

	public SplashCanvas() {
		splashTimer = null;
		splashTask = null;
		splashDuration = 3000L;
		lastRepaintTime = 0L;
		finished = false;
		verifying = false;
		splashIndex = 1;
		splashImage = null;
		paintCount = 0;
		exitCode = 2;
		super.setFullScreenMode(true);
		initCanvas(1);
	}

	private void initCanvas(int param_index) {
		splashIndex = param_index;
		Game.m_screenWidth = (short) getWidth();
		Game.m_screenHeight = (short) getHeight();
		Game.m_centerX = (short) (Game.m_screenWidth / 2);
		Game.m_centerY = (short) (Game.m_screenHeight / 2);
		setCommandListener(this);
		timer = new Timer();
		repaintTask = new TimerTask() {
			public final void run() {
				Game.tickFrame();
				long now = Game.getElapsedMillis();
				// The first tick only records the time. For example, a change at 5,000 makes the
				// next automatic advance happen once now exceeds 8,000.
				if (SplashCanvas.getLastRepaintTime(SplashCanvas.this) == 0) {
					SplashCanvas.setLastRepaintTime(SplashCanvas.this, now);
				} else if (now - SplashCanvas.getSplashDuration(SplashCanvas.this) > SplashCanvas
						.getLastRepaintTime(SplashCanvas.this)) {
					SplashCanvas.setLastRepaintTime(SplashCanvas.this, now);
					// The return skips the repaint on the tick that changes the image.
					SplashCanvas.advanceSplashStatic(SplashCanvas.this);
					return;
				}
				if (SplashCanvas.getSplashImage(SplashCanvas.this) != null) {
					SplashCanvas.this.repaint();
				}
			}
		};
		// java.util.Timer runs this task with a fixed 50 ms delay between runs.
		timer.schedule(repaintTask, 0L, 50L);
		// Loads the first image at once so the first repaint has something to draw.
		advanceSplash();
	}

	/**
	 * Synchronized because both the timer thread and input events call it.
	 */
	private synchronized boolean advanceSplash() {
		// With every image shown, this returns false until the store is ready and no check is
		// running, and it is retried on each later tick or key.
		if (splashIndex > 4) {
			if ((!finished) && (!verifying) && (Game.m_saveStore.isReady())) {
				finishSplash();
			}
			return false;
		}
		// Both null checks make sure the check task is created only once.
		if ((splashIndex == 4) && (splashTimer == null) && (splashTask == null)) {
			splashTimer = new Timer();
			splashTask = new TimerTask() {
				public boolean done = false;

				public final void run() {
					if (!done) {
						// The task cancels its own timer, and done guards against a second run.
						splashTimer.cancel();
						done = true;
						SplashCanvas.setVerifying(SplashCanvas.this, true);
						if (!SaveStore.isAvailable()) {
							exitCode = 23;
						}
						SplashCanvas.setVerifying(SplashCanvas.this, false);
					}
				}
			};
			// Runs the check after 1 ms on its own timer thread, so paint can show progress
			// meanwhile.
			splashTimer.schedule(splashTask, 1L);
		}
		try {
			splashImage = Image.createImage(new StringBuffer().append("/splash")
					.append(splashIndex).append(".png").toString());
		} catch (IOException e) {
			Game.showFailure(e.getMessage());
			System.err.println(e.getMessage());
		}
		// The index advances even when the load failed; the earlier image then stays on screen.
		splashIndex += 1;
		return true;
	}

	/**
	 * Uses the same task body as initCanvas; once finishSplash has cancelled timer, Timer.schedule
	 * throws IllegalStateException.
	 */
	public final void startRepaintTimer() {
		repaintTask = new TimerTask() {
			public final void run() {
				Game.tickFrame();
				long now = Game.getElapsedMillis();
				if (SplashCanvas.getLastRepaintTime(SplashCanvas.this) == 0) {
					SplashCanvas.setLastRepaintTime(SplashCanvas.this, now);
				} else if (now - SplashCanvas.getSplashDuration(SplashCanvas.this) > SplashCanvas
						.getLastRepaintTime(SplashCanvas.this)) {
					SplashCanvas.setLastRepaintTime(SplashCanvas.this, now);
					SplashCanvas.advanceSplashStatic(SplashCanvas.this);
					return;
				}
				if (SplashCanvas.getSplashImage(SplashCanvas.this) != null) {
					SplashCanvas.this.repaint();
				}
			}
		};
		timer.schedule(repaintTask, 0L, 50L);
	}

	/**
	 * finished is set first, so paint and input stop before the timer is cancelled and music 0
	 * starts.
	 */
	private void finishSplash() {
		finished = true;
		timer.cancel();
		Game.playMusic(0, 10);
		Game.m_stargate.EndSplash(exitCode);
		splashImage = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if ((!finished) && (!verifying)) {
			advanceSplash();
		}
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == -11) {
			return;
		}
		if (!finished && !verifying)
			advanceSplash();
	}

	public final void paint(Graphics g) {
		if (finished) {
			return;
		}
		paintCount += 1;
		g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
		// splashIndex already points past the shown image, so images 3 and 4 get a black
		// background and images 1 and 2 a white one.
		if (splashIndex > 3) {
			g.setColor(0, 0, 0);
		} else {
			g.setColor(255, 255, 255);
		}
		g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);
		g.drawImage(splashImage, Game.m_screenWidth / 2
				- splashImage.getWidth() / 2, Game.m_screenHeight / 2
				- splashImage.getHeight() / 2, 0);
		if (verifying) {
			if (Game.m_saveStore.lastTime > 0L) {
				if (Game.m_saveStore.time == Game.m_saveStore.lastTime) {
					g.setColor(200, 0, 0);
					// Integer percentage, then scaled to the bar: for example endTime 30 and
					// startTime 120 give 25, so a 240 px screen draws 238 * 25 / 100 = 59 px.
					long percentTotal = Game.m_saveStore.endTime * 100L
							/ Game.m_saveStore.startTime;
					g.fillRect(1, Game.m_screenHeight - 8,
							(int) ((Game.m_screenWidth - 2) * percentTotal / 100L),
							6);
					g.setColor(255, 0, 0);
					g.drawRect(1, Game.m_screenHeight - 8,
							Game.m_screenWidth - 2, 6);
					g.setColor(255, 0, 0);
					// Anchor 17 is HCENTER | TOP, so the label is centred on m_centerX.
					g.drawString("Saving", Game.m_centerX,
							Game.m_screenHeight - 26, 17);
				} else {
					g.setColor(200, 0, 0);
					long percentTotal = Game.m_saveStore.time * 100L
							/ Game.m_saveStore.lastTime;
					g.fillRect(1, Game.m_screenHeight - 8,
							(int) ((Game.m_screenWidth - 2) * percentTotal / 100L),
							6);
					g.setColor(255, 0, 0);
					g.drawRect(1, Game.m_screenHeight - 8,
							Game.m_screenWidth - 2, 6);
					g.setColor(255, 0, 0);
					g.drawString(Game.m_progressText, Game.m_centerX,
							Game.m_screenHeight - 26, 17);
				}
			} else {
				g.setColor(255, 0, 0);
				g.drawString("Verifying Resources",
						Game.m_centerX, Game.m_screenHeight - 26, 17);
			}
		} else {
			// Outside the check, m_failureText is drawn, and "Failed Download" appears 20 px above
			// it only when exitCode is 23.
			g.setColor(255, 0, 0);
			String failText = "Failed Download";
			g.drawString(Game.m_failureText, Game.m_centerX,
					Game.m_screenHeight - 26, 17);
			if (exitCode == 23) {
				g.drawString(failText, Game.m_centerX,
						Game.m_screenHeight - 46, 17);
			}
		}
	}

	/**
	 * These static accessors let the anonymous timer tasks read and write private fields; each
	 * setter returns the value it stored.
	 */
	public static long getLastRepaintTime(SplashCanvas pSplashCanvas) {
		return pSplashCanvas.lastRepaintTime;
	}

	public static long setLastRepaintTime(SplashCanvas pSplashCanvas,
			long pLastRepaintTime) {
		pSplashCanvas.lastRepaintTime = pLastRepaintTime;
		return pLastRepaintTime;
	}

	public static long getSplashDuration(SplashCanvas pSplashCanvas) {
		return pSplashCanvas.splashDuration;
	}

	public static boolean advanceSplashStatic(SplashCanvas pSplashCanvas) {
		return pSplashCanvas.advanceSplash();
	}

	public static Image getSplashImage(SplashCanvas pSplashCanvas) {
		return pSplashCanvas.splashImage;
	}

	public static boolean setVerifying(SplashCanvas pSplashCanvas,
			boolean pVerifying) {
		pSplashCanvas.verifying = pVerifying;
		return pVerifying;
	}
}
