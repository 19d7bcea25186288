/*
 * Acts as a static hub for the whole game: it holds the subsystem objects, the current canvas with
 * a state code, the screen soft-key commands, the error path, random numbers and a frame clock
 * that can be paused. canvasState is 0 for none, 1 for a GameCanvas and 2 for a SplashCanvas. The
 * getters and releaseScreen check it before casting currentCanvas. setPaused feeds pausedTotal,
 * which updateFrameDelta subtracts from the wall clock to produce frameDelta. fatalError chains
 * releaseScreen, shutdown and an error screen.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class GameManager {
    public static boolean inputEnabled;
    public static int stateNone;
    public static int stateGame;
    public static int stateMenu;
    public static int initialState;
    public static boolean noScreenShown;
    public static boolean loading;
    public static boolean loadingGame;
    public static SaveManager saveManager;
    public static Stargate stargate;
    public static Display display;
    private static Canvas currentCanvas;
    /**
     * Must always match the type of currentCanvas. Only setGameScreen, setSplashScreen and
     * releaseScreen change the pair, and always together.
     */
    private static byte canvasState;
    public static Command continueCommand;
    public static Command backCommand;
    public static Command exitCommand;
    public static Command pauseCommand;
    public static Command repaintCommand;
    public static Random random;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static boolean vibrationOn;
    public static boolean soundOn;
    public static byte difficulty;
    public static byte mission;
    public static byte mode;
    public static String lastStatus;
    public static String errorMessage;
    public static boolean paused;
    public static Level level;
    public static Player2 sprites;
    public static ActorManager map;
    public static ScriptRunner scriptRunner;
    public static TextOverlay hud;
    public static PickupManager pickupManager;
    public static DrawList fxManager;
    public static boolean dirty;
    public static boolean missionChosen;
    /**
     * This is in milliseconds and always lies in 1..100 after updateFrameDelta. It starts at 1 so
     * the first frames never get zero.
     */
    public static long frameDelta;
    /**
     * Holds the last clock reading with total paused time subtracted. getPausedTime returns this
     * value.
     */
    private static long frameStamp;
    private static long pausedTotal;
    private static long pauseStart;

    static {
        GameManager.inputEnabled = true;
        GameManager.stateNone = 0;
        GameManager.stateGame = 1;
        GameManager.stateMenu = 2;
        GameManager.initialState = GameManager.stateMenu;
        GameManager.noScreenShown = true;
        GameManager.loading = false;
        GameManager.loadingGame = false;
        GameManager.saveManager = null;
        GameManager.stargate = null;
        GameManager.display = null;
        GameManager.currentCanvas = null;
        GameManager.canvasState = 0;
        GameManager.continueCommand = null;
        GameManager.backCommand = null;
        GameManager.exitCommand = null;
        GameManager.pauseCommand = null;
        GameManager.repaintCommand = null;
        GameManager.random = null;
        GameManager.screenWidth = 0;
        GameManager.screenHeight = 0;
        GameManager.centerX = 0;
        GameManager.centerY = 0;
        GameManager.vibrationOn = false;
        GameManager.soundOn = true;
        GameManager.difficulty = 0;
        GameManager.mission = 0;
        GameManager.lastStatus = "";
        GameManager.errorMessage = "";
        GameManager.paused = false;
        GameManager.level = null;
        GameManager.sprites = null;
        GameManager.map = null;
        GameManager.scriptRunner = null;
        GameManager.hud = null;
        GameManager.pickupManager = null;
        GameManager.fxManager = null;
        GameManager.dirty = false;
        GameManager.missionChosen = false;
        GameManager.frameDelta = 1L;
        GameManager.frameStamp = 0L;
        GameManager.pausedTotal = 0L;
        GameManager.pauseStart = 0L;
    }

    public static final boolean startLevel() {
        // The game screen must be current. The cast is not guarded by canvasState, so a splash
        // screen makes it throw ClassCastException, and no screen at all gives
        // NullPointerException.
        return ((GameCanvas)GameManager.currentCanvas).startLevel();
    }

    public static final void handleKey(final int n) {
    }

    /**
     * Each subsystem is released only if present. Apart from level, the fields keep their
     * references.
     */
    public static final void shutdown() {
        GameManager.level = null;
        if (GameManager.map != null) {
            GameManager.map.unloadSprites();
        }
        if (GameManager.pickupManager != null) {
            GameManager.pickupManager.clearAll();
        }
        if (GameManager.scriptRunner != null) {
            GameManager.scriptRunner.clearTriggers();
        }
        if (GameManager.sprites != null) {
            GameManager.sprites.setX((short)20);
        }
        // Asks the VM to reclaim the subsystems' memory now that their data has been dropped.
        System.gc();
    }

    public static final void setGameScreen(final GameCanvas currentCanvas) {
        GameManager.currentCanvas = currentCanvas;
        GameManager.canvasState = 1;
    }

    public static final void setSplashScreen(final SplashCanvas currentCanvas) {
        GameManager.currentCanvas = currentCanvas;
        GameManager.canvasState = 2;
    }

    public static final GameCanvas getGameScreen() {
        return (GameManager.canvasState == 1) ? ((GameCanvas)GameManager.currentCanvas) : null;
    }

    public static final SplashCanvas getSplashScreen() {
        return (GameManager.canvasState == 2) ? ((SplashCanvas)GameManager.currentCanvas) : null;
    }

    public static final void repaintCurrent() {
        if (GameManager.currentCanvas != null) {
            GameManager.currentCanvas.repaint();
            // serviceRepaints blocks until the queued paint has run, so the frame is on screen
            // before this method returns.
            GameManager.currentCanvas.serviceRepaints();
        }
    }

    public static final Canvas getCanvas() {
        return GameManager.currentCanvas;
    }

    public static final void releaseScreen() {
        // A game screen is paused before its timer is cancelled and its resources released. A
        // splash screen only has its timers cancelled. With state 0 nothing is stopped, and only
        // the fields are reset.
        switch (GameManager.canvasState) {
            case 1: {
                ((GameCanvas)GameManager.currentCanvas).pause();
                ((GameCanvas)GameManager.currentCanvas).cancelTimer();
                ((GameCanvas)GameManager.currentCanvas).release();
                break;
            }
            case 2: {
                ((SplashCanvas)GameManager.currentCanvas).cancelTimers();
                break;
            }
        }
        GameManager.currentCanvas = null;
        GameManager.canvasState = 0;
    }

    public static final int randomInt(final int n) {
        // A zero bound would make the modulo below throw ArithmeticException, so the error screen
        // is raised instead and the caller receives 0.
        if (n == 0) {
            fatalError("RandInt\"0\"");
            return 0;
        }
        // random must have been assigned first, since it starts null. For example, with n 6 and
        // nextInt -17, abs gives 17 and 17 % 6 gives 5, so the result is always in 0..n-1 for a
        // positive n.
        return Math.abs(GameManager.random.nextInt()) % n;
    }

    public static final void clearCommands(final Displayable displayable) {
        displayable.removeCommand(GameManager.backCommand);
        displayable.removeCommand(GameManager.exitCommand);
        displayable.removeCommand(GameManager.continueCommand);
        displayable.removeCommand(GameManager.pauseCommand);
        displayable.removeCommand(GameManager.repaintCommand);
        GameManager.backCommand = null;
        GameManager.exitCommand = null;
        GameManager.continueCommand = null;
        GameManager.pauseCommand = null;
        GameManager.repaintCommand = null;
    }

    /**
     * Only screen id 2 clears the earlier commands first. The other ids add to whatever command
     * fields are still set from a previous call, and all non-null fields are added again. An
     * unknown id creates nothing new but still re-adds the old ones and sets the listener.
     */
    public static final void setupCommands(final int n, final Displayable displayable, final CommandListener commandListener) {
        switch (n) {
            case 2: {
                clearCommands(displayable);
                GameManager.exitCommand = new Command("Exit", 7, 2);
                break;
            }
            // Ids 0 and 8 get a blank-labelled OK command (type 4, priority 1) and a Pause command
            // of type BACK (2). The third Command argument is the priority, where a lower value
            // ranks higher.
            case 0:
            case 8: {
                GameManager.repaintCommand = new Command(" ", 4, 1);
                GameManager.pauseCommand = new Command("Pause", 2, 1);
                break;
            }
            case 9: {
                GameManager.continueCommand = new Command("Continue", 4, 1);
                GameManager.backCommand = new Command("Exit", 2, 2);
                break;
            }
            case 23: {
                GameManager.repaintCommand = new Command(" ", 4, 2);
                GameManager.exitCommand = new Command("Exit", 7, 2);
                break;
            }
            case 24: {
                GameManager.continueCommand = new Command("Continue", 4, 1);
                break;
            }
            case 4:
            case 6:
            case 7:
            case 11:
            case 14:
            case 20: {
                GameManager.backCommand = new Command("Back", 2, 2);
                break;
            }
            case 12:
            case 13: {
                GameManager.backCommand = new Command("Ok", 2, 1);
                break;
            }
            case 25: {
                GameManager.backCommand = new Command("Ok", 4, 1);
                break;
            }
        }
        // Commands are added in a fixed order (back, exit, continue, pause, repaint), and only
        // those that are non-null.
        if (GameManager.backCommand != null) {
            displayable.addCommand(GameManager.backCommand);
        }
        if (GameManager.exitCommand != null) {
            displayable.addCommand(GameManager.exitCommand);
        }
        if (GameManager.continueCommand != null) {
            displayable.addCommand(GameManager.continueCommand);
        }
        if (GameManager.pauseCommand != null) {
            displayable.addCommand(GameManager.pauseCommand);
        }
        if (GameManager.repaintCommand != null) {
            displayable.addCommand(GameManager.repaintCommand);
        }
        // The one listener handles every command on this displayable. It replaces any listener set
        // before.
        displayable.setCommandListener(commandListener);
    }

    public static final void fatalError(final String str) {
        // Does nothing while mode is 24. sprites is nulled and the screen released first (its
        // loop and timer stopped, currentCanvas dropped), so shutdown skips the sprite release and
        // setStatus stops repainting. Example message: RandInt"0" Last Status=loading.
        if (GameManager.mode != 24) {
            GameManager.sprites = null;
            releaseScreen();
            shutdown();
            GameManager.errorMessage = str + " Last Status=" + GameManager.lastStatus;
            GameManager.stargate.showScreen(24, 0);
        }
    }

    public static final void setStatus(final String lastStatus) {
        GameManager.lastStatus = lastStatus;
        // With no canvas the status is only stored. Otherwise each call blocks for about 40 ms
        // after the repaint, and an interrupted sleep is ignored.
        if (GameManager.currentCanvas != null) {
            repaintCurrent();
            try {
                Thread.sleep(40L);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Call this before a new run of updateFrameDelta. With frameStamp back at 0, the next delta is
     * the whole clock value and is clamped to 100.
     */
    public static final void resetTimer() {
        GameManager.pausedTotal = 0L;
        GameManager.pauseStart = 0L;
        GameManager.frameDelta = 1L;
        GameManager.frameStamp = 0L;
        GameManager.paused = false;
    }

    public static final void setPaused(final boolean paused) {
        // Repeated calls with the same value change nothing, so a second pause does not move
        // pauseStart. For example, pausing at 1000 and resuming at 1500 adds 500 to pausedTotal.
        if (paused && !GameManager.paused) {
            GameManager.pauseStart = System.currentTimeMillis();
            GameManager.paused = true;
        }
        else if (!paused && GameManager.paused) {
            GameManager.pausedTotal += System.currentTimeMillis() - GameManager.pauseStart;
            GameManager.pauseStart = 0L;
            GameManager.paused = false;
        }
    }

    // Time since the last call, excluding paused time, clamped to 1..100 ms
    public static final void updateFrameDelta() {
        // For example, with pausedTotal 500, a clock of 2030 and frameStamp 1500, n becomes 1530
        // and the delta is 30.
        final long n = System.currentTimeMillis() - GameManager.pausedTotal;
        GameManager.frameDelta = n - GameManager.frameStamp;
        if (GameManager.frameDelta < 1L) {
            GameManager.frameDelta = 1L;
        }
        if (GameManager.frameDelta > 100L) {
            GameManager.frameDelta = 100L;
        }
        GameManager.frameStamp = n;
    }

    public static final long getPausedTime() {
        // This returns the pause-adjusted clock from the last updateFrameDelta call, not the total
        // paused time.
        return GameManager.frameStamp;
    }
}
