/*
 * Runs the game's screen: the constructor stores screen geometry in GameManager's static fields
 * and builds the shared managers, and resume schedules a RepaintTask every 50 ms that drives
 * paint. Each paint clears to black and, by GameManager.mode, runs one frame: mode 0 updates
 * scripts, actors, pickups and the player, then draws the level, effects, HUD and timed messages.
 * Mode 9 plays the death or result view until the player's endTime, then shows a summary; mode 8
 * hands update and drawing to the hud. Key events become the player's keyDown/keyUp codes, and
 * commands send pause and end-of-game choices to stargate screens. pause and resume work as a
 * pair: pause saves the mode and drops the timer, and resume restores both and rebuilds the
 * commands.
 */
package game;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas
  implements CommandListener
{
  ScriptRunner runner = null;
  String message = null;
  String hint = null;
  /**
   * Deadline on the GameManager.getPausedTime clock until which message is drawn; drawMessages
   * resets it to 0 once it passes.
   */
  long messageUntil = 0L;
  long hintUntil = 0L;
  RepaintTask repaintTask = null;
  Timer repaintTimer = null;
  public boolean[] keyStates = new boolean[5];
  /**
   * Mode saved by pause or setMode; resume restores it only when it is 0, 8 or 9.
   */
  byte prevMode = 0;
  /**
   * While true, paint draws only the loading text and skips all game updates.
   */
  boolean loading = false;
  public int loadingStage = 1;
  public int loadingProgress = 0;
  Timer loadingTimer = null;
  public boolean repaintPending = false;
  
  /**
   * Geometry is stored first because later drawing reads it from GameManager. this.runner and
   * GameManager.scriptRunner are separate ScriptRunner instances, and paint uses only the
   * GameManager one.
   */
  public GameCanvas()
  {
    GameManager.screenWidth = (short)getWidth();
    GameManager.screenHeight = (short)getHeight();
    // Half the width, e.g. a 176-pixel-wide screen gives centerX 88.
    GameManager.centerX = (short)(GameManager.screenWidth / 2);
    GameManager.centerY = (short)(GameManager.screenHeight / 2);
    this.runner = new ScriptRunner();
    GameManager.fxManager = new DrawList();
    GameManager.scriptRunner = new ScriptRunner();
    GameManager.map = new ActorManager();
    GameManager.sprites = new Player2();
    GameManager.sprites.loadSprite();
    GameManager.pickupManager = new PickupManager();
    GameManager.pickupManager.loadSheets();
  }

  /**
   * paint dereferences these fields without null checks, so the repaint timer should be stopped
   * before this runs.
   */
  public final void release() {
    this.runner = null;
    GameManager.fxManager = null;
    GameManager.scriptRunner = null;
    GameManager.map = null;
    GameManager.sprites = null;
    GameManager.pickupManager = null;
    System.gc();
  }

  public final void pause() {
    // Guarded by the timer so a second pause does not overwrite prevMode with the already-paused
    // state.
    if (this.repaintTimer != null) {
      this.repaintTimer.cancel();
      this.repaintTimer = null;
      this.repaintTask = null;
      GameManager.setPaused(true);

      this.prevMode = GameManager.mode;

      GameManager.clearCommands(this);
    }
  }

  public final void resume() {
    // Any other saved mode is dropped and the current GameManager.mode is kept.
    if ((this.prevMode == 0) || (this.prevMode == 8) || (this.prevMode == 9))
      GameManager.mode = this.prevMode;
    GameManager.setPaused(false);

    GameManager.clearCommands(this);
    GameManager.setupCommands(GameManager.mode, this, this);

    this.repaintTask = new RepaintTask(this);
    this.repaintTimer = new Timer();
    // First repaint runs at once, then one every 50 ms.
    this.repaintTimer.schedule(this.repaintTask, 0L, 50L);

    GameManager.paused = false;
    // Releases every movement and fire code so keys held when the pause began do not keep the
    // player moving or firing.
    if (GameManager.mode == 0) {
      GameManager.sprites.keyUp(1);
      GameManager.sprites.keyUp(2);
      GameManager.sprites.keyUp(5);
      GameManager.sprites.keyUp(8);
      GameManager.sprites.keyUp(6);
    }
  }

  public final void setMode(byte mode) {
    this.prevMode = GameManager.mode;
    GameManager.mode = mode;
  }

  /**
   * Resets timers and player state and places the player at the level's start, then loads actors.
   * On a failed load it stops the timer and returns false without switching to play mode.
   */
  public final boolean startLevel()
  {
    GameManager.dirty = false;
    this.messageUntil = 0L;
    this.hintUntil = 0L;

    GameManager.sprites.resetState();
    GameManager.sprites.setPosition(GameManager.level.playerX, GameManager.level.playerY);

    if (!GameManager.map.load())
    {
      // Unlike cancelTimer, stopTimer has no null check and needs a running timer.
      stopTimer();
      return false;
    }

    GameManager.clearCommands(this);
    setMode((byte)0);
    GameManager.setupCommands(0, this, this);

    return true;
  }

  public final void stopTimer() {
    this.repaintTimer.cancel();
    this.repaintTimer = null;
    this.repaintTask = null;
  }

  public final void cancelTimer() {
    if (this.repaintTimer != null) {
      this.repaintTimer.cancel();
      this.repaintTimer = null;
      this.repaintTask = null;
    }
  }

  /**
   * Commands other than these three, and continue or back outside mode 9, are ignored.
   */
  public final void commandAction(Command c, Displayable s) {
    if (c == GameManager.pauseCommand) {
      pause();
      GameManager.stargate.showScreen(22, 0);
      return;
    }

    if ((c == GameManager.continueCommand) && (GameManager.mode == 9)) {
      GameManager.shutdown();
      cancelTimer();
      GameManager.stargate.showScreen(20, 0);
      Music.playTrack(Music.STARGATE);
    }

    if ((c == GameManager.backCommand) && (GameManager.mode == 9)) {
      GameManager.shutdown();
      cancelTimer();
      GameManager.stargate.showScreen(21, 0);
    }
  }

  protected final void keyPressed(int key) {
    // Movement input is accepted only in mode 0 or 9 while the script runner exists and is idle.
    // In mode 8, every key except the four listed codes is passed to the hud.
    if (((GameManager.mode != 0) && (GameManager.mode != 9)) || (GameManager.scriptRunner == null) || (GameManager.scriptRunner.busy)) {
      if ((GameManager.mode == 8) && (key != -21) && (key != -22) && (key != 22) && (key != 21)) {
        GameManager.hud.waitThenFinish(key);
      }
    }
    else if (!GameManager.loadingGame) {
      // Values are MIDP Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), and Player2
      // uses the same numbers as its key codes.
      switch (getGameAction(key)) {
      case 1:
        GameManager.sprites.keyDown(1);
        return;
      case 2:
        GameManager.sprites.keyDown(2);
        return;
      case 5:
        GameManager.sprites.keyDown(5);
        return;
      case 6:
        GameManager.sprites.keyDown(6);
        return;
      case 8:
        GameManager.sprites.keyDown(8);
        return;
      default:
        // numeric keypad: 2 up, 4 left, 5 fire, 6 right, 8 down
        switch (key) {
        // 50 to 56 are the key codes of digits 2 to 8, used when the device reports no game action
        // for the key.
        case 50:
          GameManager.sprites.keyDown(1);
          break;
        case 52:
          GameManager.sprites.keyDown(2);
          break;
        case 53:
          GameManager.sprites.keyDown(8);
          break;
        case 54:
          GameManager.sprites.keyDown(5);
          break;
        case 56:
          GameManager.sprites.keyDown(6);
          break;
        }
      }
    }
  }

  protected final void keyReleased(int key)
  {
    // Releasing any single key releases all five codes, so holding a second key does not keep the
    // player moving.
    if (GameManager.mode == 0) {
      GameManager.sprites.keyUp(1);
      GameManager.sprites.keyUp(6);
      GameManager.sprites.keyUp(2);
      GameManager.sprites.keyUp(5);
      GameManager.sprites.keyUp(8);
    }
  }

  public final void paint(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);

    // Every text drawn below uses this small system font.
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    if (loading)
    {
    	g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
    	g.setColor(0, 0, 0);
    	g.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);
    	g.setColor(255, 0, 0);
    	g.drawString("Loading...", GameManager.centerX, GameManager.centerY,
    			Graphics.HCENTER | Graphics.TOP);

    	// loadingGame blocks movement keys in keyPressed while loading. repaintPending makes the
    	// next normal paint release all keys.
    	repaintPending = true;
    	GameManager.loadingGame = true;
    	return;
    }
    // release all keys once loading is over
    if (repaintPending)
    {
    	GameManager.sprites.keyUp(1);
    	GameManager.sprites.keyUp(2);
    	GameManager.sprites.keyUp(5);
    	GameManager.sprites.keyUp(8);
    	GameManager.sprites.keyUp(6);
    	repaintPending = false;
    }
    // Cleared on each non-loading paint so keyPressed accepts movement again.
    GameManager.loadingGame = false;

    if (GameManager.mode == 0) {
      // While a script is busy, the frame stays blank after the black fill.
      if (!GameManager.scriptRunner.busy)
      {
        // The draw list is emptied first because sprites.update reinserts the player's node each
        // frame; without this the node would pile up.
        GameManager.fxManager.clear();
        GameManager.scriptRunner.update();

        if (GameManager.level != null)
        {
          // Everything is updated before anything is drawn, so the frame shows the current state.
          GameManager.map.update();
          GameManager.pickupManager.updateAll();
          GameManager.sprites.update();

          GameManager.level.drawLevel(g);
          GameManager.fxManager.drawAll(g);
          GameManager.sprites.drawHud(g);
        }

        drawMessages(g);
        
        // advance to the next level when flagged
        if (GameManager.dirty) {
          GameManager.dirty = false;

          // If no further script can run, the game is shut down and stargate screen 2 is shown.
          if (!GameManager.scriptRunner.runScript())
          {
            GameManager.shutdown();
            cancelTimer();

            GameManager.stargate.showScreen(2, 0);

            return;
          }
        }
      }
    }
    else if (GameManager.mode == 9) {
      if (!GameManager.scriptRunner.busy) {
        g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);

        // Until the player's endTime passes, the sprite keeps updating and animating; after that
        // the summary is drawn.
        if (GameManager.sprites.endTime < GameManager.getPausedTime()) {
        	g.setColor(0, 0, 0);
        	g.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);

        	String info = null;

        	g.setColor(255, 255, 255);

        	if (GameManager.sprites.health <= 0) {
        		// Holds the dead sprite at y 170 or above so it stays within the summary layout.
        		if (GameManager.sprites.y > 170) {
        			GameManager.sprites.setPosition(GameManager.sprites.x, (short)170);
        		}
        		GameManager.sprites.draw(g);
        		g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
        		g.drawString("GAME OVER", GameManager.centerX, 30, Graphics.BASELINE
					| Graphics.HCENTER);
        	} else {
        		// For example, save slot 1 with mission 0 shows "Mission 3".
        		g.drawString("Mission "
						+ (GameManager.saveManager.slot * 2
								+ (GameManager.mission + 1)), GameManager.centerX, 40,
								Graphics.BASELINE | Graphics.HCENTER);
        		if (GameManager.sprites.result == 1) {
        			info = "Failed!!!";
        		} else {
        			info = "COMPLETED";
        		}
        		g.drawString(info, GameManager.centerX, 58, Graphics.BASELINE
				| Graphics.HCENTER);
        	}

        	// re-use of info var
        	info = "SCORE: " + GameManager.sprites.score;
        	g.drawString(info, GameManager.centerX, GameManager.screenHeight - 20,
        			Graphics.TOP | Graphics.HCENTER);
        } else {
        GameManager.sprites.update();
        	g.setColor(0, 0, 0);
        	g.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);
        	GameManager.sprites.draw(g);
        }
      }

    }
    else if (GameManager.mode == 8)
    {
      if (!GameManager.scriptRunner.busy) {
        GameManager.hud.update();

        // Checked again because hud.update can change the mode.
        if (GameManager.mode == 8)
          GameManager.hud.drawOverlay(g);
      }
    }
  }

  /**
   * repaint plus serviceRepaints paints the loading text immediately, before the caller starts its
   * slow work.
   */
  public final void showLoading(int id) {
    this.loading = true;
    this.loadingStage = id;
    this.loadingProgress = 0;

    repaint();
    this.serviceRepaints();
    try
    {
      Thread.sleep(50L);
    } catch (Exception e) {
    }
  }

  /**
   * The next normal paint sees repaintPending and releases every held key.
   */
  public final void clearLoading() {
    if (this.loadingTimer != null) {
      this.loadingTimer.cancel();
      this.loadingTimer = null;
    }
    this.loading = false;
    Music.stop();
  }

  public final void drawMessages(Graphics g) {
    g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
    g.setColor(255, 255, 255);

    if (this.messageUntil > GameManager.getPausedTime()) {
      // The message is anchored 20 pixels left of and 50 above the player in world coordinates,
      // then converted to screen coordinates.
      short msgX = (short)(GameManager.sprites.x - 20);
      short msgY = (short)(GameManager.sprites.y - 50);

      int messageWidth = g.getFont().stringWidth(this.message);
      Point screenPos = GameManager.level.toScreenPoint(msgX, msgY);

      if (screenPos.x < 0) {
        screenPos.x = 0;
      }
      // Clamps the right edge. For example, with a 176-pixel screen, a 60-pixel message and screen
      // x 150, x becomes 116.
      if (screenPos.x + messageWidth > GameManager.screenWidth) {
        screenPos.x = (short)(GameManager.screenWidth - messageWidth);
      }
      g.drawString(this.message, screenPos.x, screenPos.y, Graphics.TOP | Graphics.LEFT);
    }
    else {
      this.messageUntil = 0L;
    }

    // The hint has a fixed place at (1, 18), below the health bar.
    if (this.hintUntil > GameManager.getPausedTime()) {
      g.drawString(this.hint, 1, 18, Graphics.TOP | Graphics.LEFT);
    }
    else this.hintUntil = 0L;
  }


  /**
   * Shows the loading screen, resets the player's stats and starts the mission's script. Loading
   * is cleared whether or not the start succeeds.
   */
  public final boolean startMission(byte mission)
  {
    showLoading(0);

    GameManager.updateFrameDelta();

    GameManager.sprites.reset();

    boolean success = GameManager.scriptRunner.start(mission);

    clearLoading();

    return success;
  }

  /**
   * A duration of 0 means 2000 ms; e.g. at paused time 10000 the message lasts until 12000. A new
   * call replaces any message still showing.
   */
  public final void showMessage(String text, int duration)
  {
    this.message = text;
    if (duration == 0) {
      this.messageUntil = (GameManager.getPausedTime() + 2000);
    }
    else this.messageUntil = (GameManager.getPausedTime() + duration);
  }

  public final void showHint(String text, int duration)
  {
    this.hint = text;
    if (duration == 0) {
      this.hintUntil = (GameManager.getPausedTime() + 2000);
    }
    else this.hintUntil = (GameManager.getPausedTime() + duration);
  }
}
