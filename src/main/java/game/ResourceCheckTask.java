package game;

import java.util.TimerTask;

/*
 * This task runs after showing the last splash screen, to check for the
 * required resources.
 *
 * It is a one-shot task scheduled to run right away.
 */
class ResourceCheckTask extends TimerTask {
    final private SplashCanvas canvas;

    boolean done;

    /**
     * One-shot check, scheduled by SplashCanvas.advance when stage 5 is reached.
     */
    ResourceCheckTask(SplashCanvas canvas) {
        this.canvas = canvas;
        done = false;
    }

    public final void run() {
        // done keeps the load from running twice if the task fires again.
        if (!done) {
            // Stop the timer that scheduled this task.
            canvas.splashTimer.cancel();

            done = true;

            // While waiting is set, keys and commands cannot advance the splash.
            SplashCanvas.setWaiting(canvas, true);

            // Load/create saved game data.
            if (!GameManager.saveManager.loadGame(SplashCanvas.isLoading(canvas)) && SplashCanvas.isLoading(canvas)) {
                // Report the failed download.
                canvas.returnScreen = 23;
            }

            // Proceed to return screen.
            if (SplashCanvas.isLoading(canvas)) {
                // finish cancels both timers and hands over to the return screen.
                canvas.finish();
            }

            SplashCanvas.setWaiting(canvas, false);
        }
    }
}
