package game;

import javax.microedition.lcdui.Graphics;

// Displays scrolling text and character portraits.
class TextOverlay
{
	// Overlay state machine.
	private final static byte STATE_IDLE = 0x00;
	private final static byte STATE_PENDING = 0x01;

	// Rendering data.
	private short textX, textY;
	private String text;
	private int textWidth;
	private SpriteSheet charSheet = null;

	// Internal timers and bookkeeping.
	private byte state = STATE_IDLE;
	private boolean done = false;
	private long autoCloseAt = 0;
	private long scrollAt = 0;
	private long nextCharAt = 0;
	private byte charIndex = 0;
	private long holdUntil = 0;

	public TextOverlay()
	{
	}

	/**
	 * Does nothing until the time set by holdFor has passed, then dismisses.
	 */
	public final void waitThenFinish(int afterTicks)
	{
		if (holdUntil > GameManager.getPausedTime()) { return; }
		else { dismiss(); }
	}

	public final void update()
	{
		switch (state)
		{
		case STATE_PENDING:
			advanceChar();
			// Keep the text marching left at a fixed cadence.
			scroll();
			break;
		case STATE_IDLE:
			scroll();
			break;
		}
		// A non-zero autoCloseAt closes the overlay once paused time passes it.
		if (autoCloseAt != 0 && autoCloseAt < GameManager.getPausedTime())
		{
			dismiss();
		}
	}

	public final void drawOverlay(Graphics gtop)
	{
		// Fallback width calculation if setText was called before Graphics ready.
		if (textWidth < 0 && text != null && text.length() > 0)
		{
			// textWidth of -1 is the marker left by setText.
			textWidth = gtop.getFont().stringWidth(text);
		}

		gtop.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		// Fill the background so previous frames scroll off cleanly.
		gtop.setColor(0, 0, 0);
		gtop.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		if (charSheet != null)
		{
			int dx = GameManager.centerX - (charSheet.frameWidth / 2);
			// This reduces to textY / 2, which centres the portrait above the text line. For
			// example, textY 304 puts its centre at 152.
			int up = (GameManager.screenHeight - (GameManager.screenHeight - textY)) / 2;
			int dy = up - (charSheet.frameHeight / 2);
			charSheet.drawImage(gtop, dx, dy);
		}

		if (text != null && text.length() != 0)
		{
			// Render the active text strip.
			gtop.setColor(255, 255, 255);
			gtop.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
			// Hack to adjust y pos of specific text
			if (text.equals("Stargate Activated...")) { gtop.drawString(text, (int) (textX), (int) (textY - 5), 0); }
			else
			{
				gtop.drawString(text, (int) (textX), (int) (textY), 0);
			}
		}
	}

	/**
	 * Releases the old sheet first so only one portrait image is held. Returns false when
	 * loadImage reports true.
	 */
	public final boolean loadCharSheet(int id)
	{
		// Free any previous cast sheet before swapping.
		if (charSheet != null) { charSheet.release(); }
		charSheet = null;
		System.gc();
		charSheet = new SpriteSheet();
		if (charSheet.loadImage("/chars/" + id + ".png"))
		{
			return false;
		}
		return true;
	}

	public final boolean setText(String text, int y)
	{
		textX = GameManager.screenWidth;
		textY = (short)y;
		// y code 2 puts the text 16 px above the bottom, and code 0 puts it 16 px above centerY.
		// Any other value is used as given.
		if (textY == 2) { textY = (short)(GameManager.screenHeight - 16); }
		if (textY == 0) { textY = (short)(GameManager.centerY - 16); }
		this.text = text;
		done = false;
		// Reset width cache before caller requests drawing.
		textWidth = -1;
		resetScroll();
		return true;
	}

	public final void scroll()
	{
		if (scrollAt < GameManager.getPausedTime())
		{
			// Moves 14 px every 270 ms. It finishes once the right end is more than 100 px past
			// the left edge: a width of 200 ends below x = -300.
			textX -= 14;
			resetScroll();
			if (textX + textWidth + 100 < 0)
			{
				// Scroll finished off-screen, close overlay.
				done = true;
				dismiss();
			}
		}
	}

	// Cycles through character sprites when those are present.
	public final void advanceChar()
	{
		// A null sheet forces an immediate load. Portraits 500 and 501 alternate every 280 ms.
		if (nextCharAt < GameManager.getPausedTime() || charSheet == null)
		{
			nextCharAt = GameManager.getPausedTime() + 280;
			// Two sheets alternate.
			loadCharSheet(500 + charIndex);
			charIndex = (byte)((charIndex + 1) % 2);
		}
	}

	public final void resetScroll()
	{
		scrollAt = GameManager.getPausedTime() + 270;
	}

	public final void holdFor(int delay)
	{
		holdUntil = GameManager.getPausedTime() + delay;
	}

	public final void start(byte msgKind, String text)
	{
		// msgKind becomes the state. Only kind 1 sets text, using the default line when text is
		// null.
		state = msgKind;
		textY = (short)GameManager.screenHeight;
		if (state == 1)
		{
			String s = text;
			if (s == null) { s = "Stargate Activated..."; }
			setText(s, 2);
		}
	}

	public final void reset()
	{
		charSheet = null;
		text = null;
		start((byte)0, "");
		// Must follow start, which sets textY to screenHeight.
		textY = 0;
		charIndex = 0;
		autoCloseAt = 0;
		System.gc();
	}

	private boolean dismiss()
	{
		// Return the game screen to mode 0.
		GameManager.getGameScreen().setMode((byte)0);
		// Stop the scroll and clear transient resources.
		reset();
		// Resets first; then, if the script stops on a failed line, shuts down and shows screen 2.
		boolean endGame = GameManager.scriptRunner.runScript();
		if (!endGame)
		{
			GameManager.shutdown();
			GameManager.stargate.showScreen(2, 0);
		}
		return endGame;
	}

}
