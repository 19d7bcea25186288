package game;

import java.util.TimerTask;

// This is a timer task that can cause a canvas to repaint itself.
// When the timer is started, run() will periodically update the
// frame delta and trigger the canvas to repaint.
class RepaintTask extends TimerTask
{
	private final GameCanvas canvas;

	RepaintTask(GameCanvas t)
	{
		canvas = t;
	}

	public final void run()
	{
		// The delta is refreshed before repaint so the paint uses this period's value.
		GameManager.updateFrameDelta();
		canvas.repaint();
	}
}
