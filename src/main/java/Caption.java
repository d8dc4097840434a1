/*
 * Draws a black full-screen caption with an optional image and a white line of text, then hands
 * control back to the script. In phase 0, update scrolls the text 14 px left every 270 ms. In
 * phase 1, it cycles the images /chars/500 to 502 every 280 ms. Every ending goes through finish:
 * the text has left the screen, the hold deadline has passed, or tick ran after the setDisplayTime
 * deadline.
 */
import javax.microedition.lcdui.Graphics;

public final class Caption {
	private byte phase;
	private TileSheet image;
	private long phaseEndTime;
	private short textX;
	private short textY;
	private String text;
	private long blinkEndTime;
	private byte blinkFrame;
	private long holdUntil;
	private long displayUntil;
	/**
	 * -1 means the text is not yet measured; render fills it in from the current font.
	 */
	private int textWidth;

	public Caption() {
		phase = 0;
		image = null;
		phaseEndTime = 0;
		blinkEndTime = 0;
		blinkFrame = 0;
		holdUntil = 0L;
		displayUntil = 0L;
	}

	public final void tick() {
		// While displayUntil is still 0, the first tick ends the caption at once.
		if (displayUntil > Game.getElapsedMillis()) {
			return;
		}
		finish();
	}

	public final void update() {
		switch (phase) {
		case 0:
			scrollText();
			break;
		case 1:
			blink();
			break;
		}
		// A holdUntil of 0 turns this deadline off.
		if ((holdUntil != 0L) && (holdUntil < Game.getElapsedMillis())) {
			finish();
		}
	}

	public final void render(Graphics g) {
		if ((textWidth < 0) && (text != null) && (text.length() > 0)) {
			textWidth = g.getFont().stringWidth(text);
		}
		g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Game.m_screenWidth, Game.m_screenHeight);
		if (image != null) {
			// The y term reduces to textY / 2 - frameHeight / 2, which centres the image above the
			// text; for example, textY 304 and frameHeight 64 give 120.
			image.drawImage(g, Game.m_centerX - image.frameWidth / 2,
					(Game.m_screenHeight - (Game.m_screenHeight - textY)) / 2
							- image.frameHeight / 2);
		}
		drawText(g);
	}

	private void drawText(Graphics g) {
		if ((text == null) || (text.length() == 0)) return;
		g.setColor(255, 255, 255);
		g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
		g.drawString(text, textX, textY, 0);
	}

	public final boolean showImage(int spriteIndex) {
		if (image != null) {
			image.release();
		}
		image = null;
		System.gc();
		image = new TileSheet();
		if (image.loadImage(new StringBuffer().append("/chars/")
				.append(spriteIndex).append(".png").toString())) {
			return false;
		}
		return true;
	}

	public final boolean showText(String s, int y) {
		textX = Game.m_screenWidth;
		textY = (short) y;
		if (textY == 0) {
			// A y of 0 puts the text 16 px above the bottom edge, for example at 304 on a 320 px
			// screen.
			textY = (short) (Game.m_screenHeight - 16);
		}
		text = s;
		textWidth = -1;
		resetPhaseTimer();
		return true;
	}

	private void scrollText() {
		if (phaseEndTime < Game.getElapsedMillis()) {
			textX = (short) (textX - 14);
			resetPhaseTimer();
			// The caption ends once the text plus a 100 px margin is past the left edge; a 200 px
			// text ends when textX drops below -300.
			if (textX + textWidth + 100 < 0) {
				finish();
			}
		}
	}

	private void blink() {
		// A null image, as after reset, loads the next frame at once instead of waiting out the
		// 280 ms.
		if ((blinkEndTime < Game.getElapsedMillis()) || (image == null)) {
			blinkEndTime = (Game.getElapsedMillis() + 280L);
			showImage(500 + blinkFrame);
			blinkFrame = (byte) ((blinkFrame + 1) % 3);
		}
	}

	private void resetPhaseTimer() {
		phaseEndTime = (Game.getElapsedMillis() + 270L);
	}

	public final void setDisplayTime(int ms) {
		displayUntil = (Game.getElapsedMillis() + ms);
	}

	public final void setPhase(byte phaseIndex) {
		phase = phaseIndex;
		textY = Game.m_screenHeight; 
		setHoldTime(1250);
	}

	public final void reset() {
		image = null;
		text = null;
		setPhase((byte) 0);
		// These lines run after setPhase and undo its textY and its 1250 ms hold, so a reset
		// caption has no hold deadline.
		textY = 0;
		blinkFrame = 0;
		holdUntil = 0L;
		System.gc();
	}

	private void setHoldTime(int ms) {
		holdUntil = (Game.getElapsedMillis() + ms);
	}

	private boolean finish() {
		((GameCanvas) Game.m_canvas).setState((byte) 0);
		// reset runs before execute so the script can set up a new caption; if execute returns
		// false, the level is cleared and menu 2 is shown.
		reset();
		boolean temp;
		if (!(temp = Game.m_scriptRunner.execute())) {
			Game.clearLevel();
			Game.m_stargate.ShowMenu(2, 0);
		}
		return temp;
	}
}
