package game;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Draw the various splash screens.
 */
class SplashCanvas extends Canvas implements CommandListener {
    /**
     * timer drives repaints, and splashTimer runs the single resource check.
     */
    Timer timer;
    Timer splashTimer = null;

    SplashRepaintTask repaintTask;
    ResourceCheckTask checkTask = null;

    /*
     * Timeout until next screen in milliseconds (default is 3 seconds).
     */
    private long timeout = 3000;

    /*
     * Time when first shown.
     */
    private long startTime = 0;

    /*
     * States.
     */
    private boolean finished = false;
    /**
     * Set by ResourceCheckTask during the load to block advancing.
     */
    private boolean waiting = false;
    private boolean loading = false;

    /*
     * This determines which screen to jump to afterward.
     */
    byte returnScreen = 2;

    /*
     * Current splash stage.
     */
    int stage = 1;

    /*
     * Store active image.
     */
    private Image image = null;

    int paintCount = 0;

    /*
     * Text shown when there is no splash image.
     */
    String titleText;
    String subtitle;

    /**
     * returnScreen holds the screen goTo shows at the end; 23 also draws "Failed Download".
     */
    public SplashCanvas(int stage, boolean loading, byte returnScreen) {
        // Start up the first screen.
        this.returnScreen = returnScreen;
        this.loading = loading;
        startStage(stage);
    }

    public SplashCanvas() {
        // Start up the first screen.
        startStage(1);
    }

    private void startStage(int stage) {
        this.stage = stage;
        // Caches the screen size and its centre for paint, e.g. 176x208 gives centre 88,104.
        GameManager.screenWidth = (short) getWidth();
        GameManager.screenHeight = (short) getHeight();
        GameManager.centerX = (short) (GameManager.screenWidth / 2);
        GameManager.centerY = (short) (GameManager.screenHeight / 2);
        setCommandListener(this);

        // Create the repaint timer.
        timer = new Timer();
        repaintTask = new SplashRepaintTask(this);
        // Stage 5 repaints every 20 ms, other stages every 50 ms.
        if (stage == 5) {
            timer.schedule(repaintTask, 0, 20);
        } else {
            timer.schedule(repaintTask, 0, 50);
        }

        advance();
    }

    /**
     * Shows the current stage, then moves stage on to the next one. Returns false once past stage
     * 5.
     */
    private boolean advance() {
        startTime = 0;

        // Has the splash sequence ended?
        if (stage > 5) {
            if (!finished) {
                finish();
            }
            return false;
        }

        // Are we waiting to load data?
        if (stage == 5) {
            // Both null only on the first visit, so the check is scheduled once, 1 ms later.
            if (splashTimer == null && checkTask == null) {
                // Launch the data checks.
                splashTimer = new Timer();
                checkTask = new ResourceCheckTask(this);
                splashTimer.schedule(checkTask, 1);
            }

            // Block input while loading.
            GameManager.inputEnabled = false;
        }

        try {
            // Did we pick an external splash image to show?
            if (stage > 0) {
                // A missing image resource raises IOException and ends in fatalError.
                image = Image.createImage("/splash" + stage + ".png");
            } else {
                // No image: show text instead.
                image = null;
                switch (stage) {
                    case 1:
                        titleText = "Brightfield";
                        subtitle = "Games";
                        break;
                    case 2:
                        titleText = "Ironleaf";
                        subtitle = "Studios";
                        break;
                    case 3:
                        titleText = "";
                        subtitle = "";
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException ex) {
            GameManager.fatalError(ex.getMessage());
        }

        stage++;
        // Example: after showing splash3, stage becomes 5, not 4.
        if (stage == 4) { // Skip stage 4.
            stage++;
        }

        return true;
    }

    public final void cancelTimers() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A TimerTask cannot be scheduled twice, so a fresh one is created.
     */
    public final void restartAnim() {
        repaintTask = new SplashRepaintTask(this);
        timer.schedule(repaintTask, 0, 50);
    }

    /**
     * Setting finished stops painting and input before the timers are cancelled.
     */
    public final void finish() {
        finished = true;

        // Kill the repaint timer.
        timer.cancel();
        timer = null;
        if (splashTimer != null) {
            splashTimer.cancel();
            splashTimer = null;
        }

        // Dispose of the current image.
        image = null;

        // Jump to the next state.
        GameManager.stargate.goTo(returnScreen);
    }

    public final void commandAction(Command c, Displayable d) {
        // Did the system interrupt this?
        if (!finished && !waiting) {
            if (!GameManager.inputEnabled) {
                return;
            }

            advance();
        }
    }

    protected final void keyPressed(int keyCode) {
        // Key code -10 never advances the splash.
        if (keyCode == -10) {
            return;
        }

        // Did the system interrupt this?
        if (!finished && !waiting) {
            if (!GameManager.inputEnabled) {
                return;
            }

            advance();
        }
    }

    public final void paint(Graphics theGraphics) {
        final int BORDER = 9;

        if (!finished) {
            theGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            paintCount++;

            // Erase the background.
            theGraphics.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
            // stage already points past the shown image: splash1 and splash2 sit on white, splash3
            // and splash5 on black.
            if (stage > 3) {
                theGraphics.setColor(0x000000);
            } else {
                theGraphics.setColor(0xFFFFFF);
            }
            theGraphics.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);

            // Font height plus a 9-pixel border, so the title sits one line above the subtitle at
            // the centre.
            int textOffset = theGraphics.getFont().getHeight() + BORDER;
            if (image != null) {
                // Center the splash image.
                theGraphics.drawImage(image, GameManager.screenWidth / 2 - image.getWidth() / 2, GameManager.screenHeight / 2 - image.getHeight() / 2, 0);
            } else {
                // Draw manual text if no image was loaded.
                theGraphics.setColor(0xFF0000);
                theGraphics.drawString(titleText, GameManager.centerX, GameManager.centerY - textOffset, Graphics.HCENTER | Graphics.TOP);
                theGraphics.drawString(subtitle, GameManager.centerX, GameManager.centerY, Graphics.HCENTER | Graphics.TOP);
            }

            theGraphics.setColor(0xFF0000);
            String failedText = "Failed Download";
            theGraphics.drawString(GameManager.errorMessage, GameManager.centerX, GameManager.screenHeight - textOffset, Graphics.HCENTER | Graphics.TOP);
            if (returnScreen == 23) {
                // Drawn 46 pixels above the bottom edge, over the error message.
                theGraphics.drawString(failedText, GameManager.centerX, GameManager.screenHeight - 46, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Static accessors let the timer tasks reach the private state.
     */
    static final long getStartTime(SplashCanvas sc) {
        return sc.startTime;
    }

    static final long setStartTime(SplashCanvas sc, long value) {
        sc.startTime = value;
        return value;
    }

    static final long getTimeout(SplashCanvas sc) {
        return sc.timeout;
    }

    static final boolean tryAdvance(SplashCanvas sc) {
        return sc.advance();
    }

    static final boolean setWaiting(SplashCanvas sc, boolean waiting) {
        sc.waiting = waiting;
        return waiting;
    }

    static final boolean isLoading(SplashCanvas sc) {
        return sc.loading;
    }
}
