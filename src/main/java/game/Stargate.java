package game;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Stargate extends MIDlet implements CommandListener {
    /*
     * Reference to the currently selected menu form.
     */
    private List menuList;

    /*
     * Reference to the currently selected information form.
     */
    private Form infoForm;

    /*
     * Screen to return to when the exit dialog is cancelled.
     */
    private int returnState = 0;

    /*
     * Set once the midlet has been resumed after a pause.
     */
    private boolean started = false;

    /**
     * Registers the display, the midlet and a time-seeded random source in GameManager before anything
     * else reads them.
     */
    public Stargate() {
        // Initialize globals.
        GameManager.display = Display.getDisplay(this);
        GameManager.paused = false;
        GameManager.stargate = this;
        GameManager.random = new Random();
        GameManager.random.setSeed(System.currentTimeMillis());

        try {
            // Initialize game data.
            initData();
            // When the stores could not be opened, exitApp has already ended the MIDlet.
            if (GameManager.saveManager == null) {
                return;
            }
            // Runs only after initData has opened the stores. Any exception here ends in
            // fatalError with its message.
            GameManager.saveManager.loadSettings();

            // Load music.
            Music.loadTracks();

            // Forced off after loading, so the settings list has two entries and handleCommand
            // takes the no-vibration branch.
            Music.vibrationEnabled = false;
        } catch (Exception theException) {
            GameManager.fatalError(theException.getMessage());
        }
    }

    /**
     * Closes any previous SaveManager's stores before replacing it, so two instances never hold
     * the stores at once.
     */
    private void initData() {
        // Initialize game data.
        if (GameManager.saveManager != null) {
            GameManager.saveManager.closeStores();
            GameManager.saveManager = null;
            System.gc();
        }
        GameManager.saveManager = new SaveManager();
        if (!GameManager.saveManager.openStores()) {
            // Storage unavailable: quit.
            exitApp();
        }
    }

    /**
     * Launch the game and splash screen sequence.
     */
    public final void startApp() {
        // Start/resume the midlet.
        if (!GameManager.paused) {
            // First launch only: run the splash sequence from stage 1, returning to the main menu
            // (screen 2).
            if (!started) {
                showSplash(1, false, (byte) 2);
            }
        } else {
            // Load from the current play state.
            started = true;
            // paused was set by pauseApp, so this call is a resume rather than a first start.
            GameManager.paused = false;
            if (GameManager.getCanvas() != null) {
                if (GameManager.getSplashScreen() != null) {
                    GameManager.display.setCurrent(GameManager.getCanvas());
                    // The splash repaint timer's task must be replaced to animate again.
                    GameManager.getSplashScreen().restartAnim();
                } else if (GameManager.getGameScreen().repaintTask != null || GameManager.loadingGame) {
                    GameManager.display.setCurrent(GameManager.getCanvas());
                    // Screen state 0 during gameplay: resume into the pause menu instead of
                    // straight into play.
                    if (GameManager.mode == 0 && !GameManager.loadingGame) {
                        GameManager.getGameScreen().pause();
                        GameManager.stargate.showScreen(22, 0);
                    } else {
                        // Gameplay is not restarted on screens 8 and 9.
                        if (!GameManager.loadingGame && GameManager.mode != 9 && GameManager.mode != 8) {
                            GameManager.getGameScreen().resume();
                        }
                    }
                } else {
                    // showScreen always clears noScreenShown, so it is only true if set elsewhere
                    // since the last screen change. In that case resume to the main menu.
                    if (GameManager.noScreenShown) {
                        showScreen(2, 0);
                    } else {
                        showScreen(GameManager.mode, 0);
                    }
                }
            } else {
                if (GameManager.noScreenShown) {
                    showScreen(2, 0);
                } else {
                    showScreen(GameManager.mode, 0);
                }
            }
        }
    }

    /**
     * Show one of the splash screens.
     */
    public final void showSplash(int stage, boolean continuing, byte nextScreen) {
        // Frees the current canvas and collects garbage before the new splash canvas is allocated.
        GameManager.releaseScreen();
        System.gc();
        GameManager.setSplashScreen(new SplashCanvas(stage, continuing, nextScreen));
        GameManager.display.setCurrent(GameManager.getCanvas());
    }

    /**
     * Leave the splash screen for the given menu screen and start the menu music.
     */
    public final void goTo(byte screen) {
        // Called from SplashCanvas.finish with its return screen, once the splash sequence ends.
        GameManager.releaseScreen();
        showScreen(screen, 0);
        Music.playTrack(Music.STARGATE);
        System.gc();
    }

    /**
     * Pause the game and the midlet.
     */
    public final void pauseApp() {
        Music.stop();
        // Tells the next startApp call that it is resuming.
        GameManager.paused = true;
    }

    /**
     * Finish the midlet.
     */
    public final void destroyApp(boolean unconditional) {
        // Destroy the midlet.
        if (GameManager.saveManager != null) {
            // Stores are closed before notifyDestroyed. The unconditional flag is not consulted.
            GameManager.saveManager.closeStores();
            GameManager.saveManager = null;
            System.gc();
        }

        notifyDestroyed();
    }

    /**
     * Finish and cleanup the midlet.
     */
    public final void exitApp() {
        destroyApp(true);
    }

    /**
     * Event for menu and form commands. Forwards to handleCommand.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // GameManager.inputEnabled is the input gate: showScreen(2) sets it, and the loading
        // splash stage clears it. Commands are dropped while it is false.
        if (!GameManager.inputEnabled) {
            return;
        }

        /*
         * A list selection or an OK command picks the selected entry.
         */
        if (command == List.SELECT_COMMAND || command.getCommandType() == Command.OK) {
            if (menuList != null) {
                handleCommand(menuList.getSelectedIndex());
            } else {
                // Forms have no list, so any OK on them counts as entry 0.
                handleCommand(0);
            }
        } else if (command.getCommandType() == Command.BACK) {
            // Back is reported as -1, which every screen handler treats as cancel.
            handleCommand(-1);
        } else if (command.getCommandType() == Command.EXIT) {
            // Ask before exiting.
            if (GameManager.mode != 11) {
                // Already on the exit dialog: opening it again would overwrite returnState with
                // 11.
                showScreen(11, 0);
            }
        }
    }

    /**
     * This is where all the user commands are interpreted for each screen.
     */
    public final void handleCommand(int button) {
        // A "screen" is either a form or a menu list. The command being
        // selected depends on the currently focused window.
        switch (GameManager.mode) {
            // MAIN MENU
            case 2:
                // CHOOSE
                switch (button) {
                    // Indices follow the main menu order: New Game, Settings, Help, Credits, Exit.
                    case 0:
                        showScreen(7, 0);
                        break;
                    case 1:
                        showScreen(4, 0);
                        break;
                    case 2:
                        showScreen(13, 0);
                        break;
                    case 3:
                        showScreen(12, 0);
                        break;
                    case 4:
                    case -1:
                        showScreen(11, 0);
                        break;
                    default:
                        break;
                }
                break;
            // SETTINGS
            case 4:
                // Vibration supported
                if (Music.vibrationEnabled) {
                    // With vibration the list has three entries and Back is index 2. Without it,
                    // Back is index 1.
                    if (button == 2 || button == -1) {
                        // BACK
                        showScreen(2, 0);
                    } else if (button == 0) {
                        showScreen(14, 0);
                    } else {
                        showScreen(6, 0);
                    }
                } else {
                    // No vibration SETTINGS
                    if (button == 1 || button == -1) {
                        // BACK
                        showScreen(2, 0);
                    } else {
                        // SOUND
                        showScreen(6, 0);
                    }
                }
                break;
            // SOUND
            case 6:
                // SET SOUND
                switch (button) {
                // Index 0 is "On", 1 is "Off". Back returns early, so nothing is saved.
                case 0:
                    Music.playTrack(Music.STARGATE);
                    GameManager.soundOn = true;
                    break;
                case 1:
                    Music.stop();
                    GameManager.soundOn = false;
                    break;
                case -1:
                    showScreen(4, 0);
                    return;
                }

                // Report full storage instead of saving.
                if (SaveManager.ready) {
                    showScreen(25, 0);
                } else {
                    GameManager.saveManager.saveSettings();
                    showScreen(4, 0);
                }
                break;
            // Vibration setting. Any choice other than Back is saved before returning to settings.
            case 14:
                if (button == 0) {
                    GameManager.vibrationOn = true;
                } else if (button == 1) {
                    GameManager.vibrationOn = false;
                } else if (button == -1) {
                    showScreen(4, 0);
                    return;
                }

                // Save the changes.
                GameManager.saveManager.saveSettings();
                showScreen(4, 0);
                break;
            // SELECT DIFFICULTY
            case 7:
                // CANCEL
                if (button == -1) {
                    showScreen(2, 0);
                    return;
                }

                // The list index 0..4 ("Super Easy" to "Very Hard") becomes the skill level.
                GameManager.difficulty = (byte) button;
                showScreen(20, 0);
                break;
            // SELECT MISSION
            case 20:
                // CANCEL BUTTON
                if (button == -1) {
                    // GO BACK
                    showScreen(7, 0);
                    return;
                }
                // START SPECIFIED MISSION
                GameManager.mission = (byte) button;
                // The mission index 0..5 is both stored and passed on as the level to start.
                startGameplay((byte) button);
                break;
            // EXIT GAME
            case 11:
                // Back leaves the dialog for the main menu, while "No" returns to the screen
                // recorded in returnState.
                if (button == -1) {
                    showScreen(2, 0);
                    break;
                }
                switch (button) {
                    case 0:
                        // GO BACK
                        showScreen(returnState, 0);
                        break;
                    case 1:
                        // EXIT GAME
                        exitApp();
                        return;
                    default:
                        break;
                }
                break;
            // HELP SCREEN
            case 13:
                // GO TO MAIN SCREEN
                showScreen(2, 0);
                break;
            // CREDITS SCREEN
            case 12:
                // GO TO MAIN SCREEN
                showScreen(2, 0);
                break;
            // PAUSE MENU
            case 22:
                // Continue does not go through showScreen, so the pause list is disposed here.
                clearDisplayables();
                if (button == 0) {
                    GameManager.display.setCurrent(GameManager.getCanvas());
                    GameManager.getGameScreen().resume();
                    return;
                } else if (button == 1) {
                    // Leaving a mission resets the script runner if one exists, otherwise calls
                    // GameManager.shutdown, then restarts menu music.
                    if (GameManager.scriptRunner != null) {
                        GameManager.scriptRunner.reset();
                    } else {
                        GameManager.shutdown();
                    }
                    Music.playTrack(Music.STARGATE);
                    GameManager.setPaused(false);
                    showScreen(2, 0);
                }
                break;
            // DOWNLOAD ERROR
            case 23:
                showScreen(4, 0);
                break;
            // ERROR MESSAGE
            case 24:
                // GO TO MAIN SCREEN
                showScreen(2, 0);
                break;
            case 25:
                // Go back to main menu.
                showScreen(2, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Strips commands from the old form and list and drops them, so only one displayable stays
     * referenced.
     */
    public final void clearDisplayables() {
        // Disposed old forms in case.
        if (infoForm != null) {
            GameManager.clearCommands(infoForm);
            infoForm = null;
        }
        if (menuList != null) {
            GameManager.clearCommands(menuList);
            menuList = null;
        }
        System.gc();
    }

    /**
     * Build and show the given menu or information screen.
     */
    public final void showScreen(int screenState, int screenStack) {
        // Clear the screen and menu items.
        clearDisplayables();

        // startGameplay sets loadingGame, and startApp reads it as "in gameplay"; any menu screen
        // clears it.
        GameManager.loadingGame = false;

        // Create the new screen.
        switch (screenState) {
            case 25:
                StringItem warnItem = new StringItem(null, "Memory is Full\nCannot Save\nInformation\n");
                infoForm = new Form("Message:");
                infoForm.append(warnItem);
                break;
            case 2:
                menuList = new List("Stargate SG-1(TM)", Choice.IMPLICIT, new String[]{"New Game", "Settings", "Help", "Credits", "Exit"}, null);
                // Reaching the main menu reopens input for commandAction.
                GameManager.inputEnabled = true;
                break;
            case 7:
                menuList = new List("Difficulty: ", Choice.IMPLICIT, new String[]{"Super Easy", "Easy", "Normal", "Hard", "Very Hard"}, null);
                break;
            case 4:
                // The entry count here must match the Back indices in handleCommand case 4.
                menuList = new List("Settings Menu: ", Choice.IMPLICIT, (Music.vibrationEnabled ? new String[]{"Sound", "Vibration", "Back"} : new String[]{"Sound", "Back"}), null);
                break;
            case 24:
                StringItem errorItem = new StringItem(null, GameManager.errorMessage);
                infoForm = new Form("Error");
                infoForm.append(errorItem);
                break;
            case 6:
                menuList = new List("Sound: ", Choice.IMPLICIT, new String[]{"On", "Off"}, null);
                break;
            case 14:
                menuList = new List("Sound: ", Choice.IMPLICIT, new String[]{"On", "Off"}, null);
                break;
            case 11:
                // Recorded before screenState is overwritten below, so "No" can return here.
                returnState = GameManager.mode;
                menuList = new List("Exit?", Choice.IMPLICIT, new String[]{"No", "Yes"}, null);
                break;
            case 12:
                {
                    StringBuffer str = new StringBuffer("Stargate SG-1 (TM)");
                    str.append("\n\n");
                    str.append("Version ");
                    // getAppProperty yields null when the attribute is missing, and StringBuffer
                    // appends that as "null".
                    str.append(getAppProperty("MIDlet-Version"));
                    str.append('\n');

                    str.append('\n');

                    str.append("STARGATE SG-1\n");
                    str.append("(TM)& \u00A9\n");
                    str.append("1997-2005 MGM\n");
                    str.append("Television").append("\n");
                    str.append("Entertainment, Inc.\n");
                    str.append("MGM Global Holdings Inc.\n\n");
                    str.append("STARGATE SG-1\u2122 is a").append("\n");
                    str.append("trademark of Metro-").append("\n");
                    str.append("Goldwyn-Mayer Studios,").append("\n");
                    str.append("Inc.\n\n");
                    str.append("All Rights Reserved\n\n");
                    str.append("J2ME Version licensed to Brightfield Games.");
                    str.append('\n');
                    str.append('\n');
                    str.append("www.Brightfield.example");
                    str.append('\n');
                    str.append('\n');
                    str.append("Produced under license from MGM Interactive.");
                    str.append('\n');
                    str.append("-------------").append('\n');
                    str.append("Producer:").append('\n');
                    str.append("Alex Moreland").append('\n');
                    str.append('\n');
                    str.append("ironleaf\nstudios.example").append('\n');
                    str.append('\n');
                    str.append("Project Manager:").append('\n');
                    str.append("Jordan Hale").append('\n');
                    str.append('\n');
                    str.append("Programmer:").append('\n');
                    str.append("Chris Dorran").append('\n');
                    str.append('\n');
                    str.append("BREW Programming:").append('\n');
                    str.append("Sam Whitlow").append('\n');
                    str.append('\n');
                    str.append("Level Editor:").append('\n');
                    str.append("Pat Greeley").append('\n');
                    str.append('\n');
                    str.append("Artists:").append('\n');
                    str.append("Robin Ashby").append('\n');
                    str.append("Taylor Penrose").append('\n');
                    str.append("Casey Lindqvist").append('\n');
                    str.append('\n');
                    str.append("QA:").append('\n');
                    str.append("Jamie Falk").append('\n');
                    str.append('\n');
                    str.append("Ported by:").append('\n');
                    str.append("Drew Okafor");

                    StringItem itemCred = new StringItem(null, str.toString());
                    infoForm = new Form("Credits:");
                    infoForm.append(itemCred);
                }
                break;
            case 23:
                StringItem aboutItem = new StringItem(null, "Required resources failed to download.\n" +
                        "In order to download a mission pack, enable network access when prompted.\n" +
                        "Please exit the game and restart.");
                infoForm = new Form("Download Error");
                infoForm.append(aboutItem);
                break;
            case 13:
                StringItem numberPad = new StringItem(null, "Select/OK - Fire\nControl Pad - Movement\n\n" +
                    "-- Numeric Pad --\n\n" +
                    "2(up) - Move Up\n" +
                    "8(down) - Move Down\n" +
                    "4(left) - Move Left\n" +
                    "6(right) - Move Right\n" +
                    "5 - Fire\n\n" +
                    "Skip cutscenes with the fire button\n\n" +
                    "Help:\n" +
                    "support@Brightfield\n.example");
                // SplashCanvas stores the canvas width in GameManager.screenWidth, so displays wider
                // than 200 pixels get the letter-key layout.
                if (GameManager.screenWidth > 200) {
                    numberPad = new StringItem(null, "Select/OK - Fire\nControl Pad - Movement\n\n\n" +
                        "W(up) - Move Up\n" +
                        "X(down) - Move Down\n" +
                        "A(left) - Move Left\n" +
                        "D(right) - Move Right\n" +
                        "S - Fire\n\n" +
                        "Skip cutscenes with the fire button\n\n" +
                        "Help:\n" +
                        "support@Brightfield.example");
                }
                infoForm = new Form("Help:");
                infoForm.append(numberPad);
                break;
            case 20:
                // Always six missions, matching the 0..5 indices handled in case 20.
                String[] missionList = new String[6];
                String mission = "Mission ";
                for (int i = 0; i < missionList.length; ++i) {
                    missionList[i] = mission + (i + 1);
                }
                menuList = new List("Choose Mission: ", Choice.IMPLICIT, missionList, null);
                GameManager.missionChosen = false;
                break;
            case 21:
                // The inner call already shows the screen and sets screenState, so return before
                // doing it again.
                showScreen(2, 0);
                Music.playTrack(Music.STARGATE);
                return;
            case 22:
                menuList = new List("Paused:", Choice.IMPLICIT, new String[]{"Continue", "End Mission"}, null);
                break;
            default:
                break;
        }

        // After clearDisplayables at most one of these is set. An unknown state shows nothing but
        // is still recorded.
        if (infoForm != null) {
            GameManager.display.setCurrent(infoForm);
            GameManager.setupCommands(screenState, infoForm, this);
        }
        if (menuList != null) {
            GameManager.display.setCurrent(menuList);
            GameManager.setupCommands(screenState, menuList, this);
        }
        // All screen numbers used here fit in a byte.
        GameManager.mode = (byte) screenState;

        GameManager.noScreenShown = false;
    }

    /**
     * The old canvas is released before a new GameCanvas is allocated. loadingGame marks gameplay
     * for startApp.
     */
    public final void startGameplay(byte level) {
        clearDisplayables();
        if (GameManager.getCanvas() != null) {
            GameManager.releaseScreen();
            System.gc();
        }
        GameManager.setGameScreen(new GameCanvas());

        GameCanvas myGame = GameManager.getGameScreen();

        GameManager.loadingGame = true;

        // The canvas is made current before the level is set up and started. A fatal error during
        // the setup has released it, and it stays stopped.
        GameManager.display.setCurrent(myGame);
        myGame.startMission(level);
        if (GameManager.getGameScreen() == myGame) {
            myGame.resume();
        }
    }
}
