/*
 * Drives the splash canvas each tick: it updates the frame delta and records the first tick's time
 * as the start. Once the canvas's timeout has passed since that start, it resets the start and
 * calls tryAdvance, skipping the repaint for that tick; on other ticks it repaints.
 */
package game;

import java.util.TimerTask;

class SplashRepaintTask extends TimerTask
{
  private final SplashCanvas canvas;

  SplashRepaintTask(SplashCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void run() {
    GameManager.updateFrameDelta();

    long currentTime = GameManager.getPausedTime();

    if (SplashCanvas.getStartTime(this.canvas) == 0L)
      SplashCanvas.setStartTime(this.canvas, currentTime);
    else if (currentTime - SplashCanvas.getTimeout(this.canvas) > SplashCanvas.getStartTime(this.canvas)) {
      SplashCanvas.setStartTime(this.canvas, currentTime);
      SplashCanvas.tryAdvance(this.canvas);
      return;
    }
    this.canvas.repaint();
  }
}
