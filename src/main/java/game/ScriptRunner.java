/*
 * Loads a level script resource into a fixed array of lines and runs it one line at a time. Each
 * line is a command word followed by '|'-separated arguments, and the commands drive the level,
 * HUD, map and pickup manager through GameManager. start clears flags, calls loadScript and then
 * runScript, which loops over runLine until a command returns PL_JUMP or PL_RETURN or the lines
 * run out; on running out it switches the canvas to mode 9 and plays the theme. Between runs
 * update is polled: it waits while the phase timer is ahead of the paused clock, and every 300 ms
 * it fires any active position trigger the player has walked past.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

class ScriptRunner {
   /**
    * Any value other than PH_IDLE makes update ask canAdvance before it checks triggers.
    */
   private int ph = ScriptRunner.PH_IDLE; //Uses PH_*
   public boolean busy = false;
   /**
    * Paused-clock deadline for the character freeze; 0 means no freeze is pending. tick sets
    * GameManager.dirty and clears it once the deadline has passed.
    */
   private long pa = 0;
   /**
    * Paused-clock time until which canAdvance reports true; tick moves it 300 ms ahead and
    * holdTimer moves it 6000 ms ahead.
    */
   private long trs = 0;
   public byte danger = 0;
   public byte waveMode = 0;
   public byte[] spawnTypes = new byte[2];
   byte waveIndex = 0;

   /**
    * Filled by loadScript; splitNextLine nulls each line once the line after it is read, so the
    * array is used up as the script runs.
    */
   private String[] ls = null;
   /**
    * Four trigger slots, created on first addTrigger and then reused in place across clears.
    */
   private GameState[] tr = null;
   /**
    * ls_point is the index of the next line to run and ls_max is the count loaded; runScript stops
    * when they meet.
    */
   private int ls_point = 0;
   private int ls_max = 0;
   private byte tr_max = 0;
   /**
    * Next paused-clock time at which update looks at triggers, which limits the checks to one
    * every 300 ms.
    */
   private long nuiLast = 0;

   boolean dialogReturn = false;
   byte charFrame = 0;
   byte colMode = 0;
   byte cutPos = 0;
   int gateFront = 0;
   int gateBack = 0;
   short spawnX = 0;
   short spawnY = 0;
   
   /**
    * Slots 0, 1 and 2 hold the gate front, back and base sheets, and runSpriteCommand always loads
    * into slot 3.
    */
   private SpriteSheet[] cutSheets = new SpriteSheet[5];

   public final void clearTriggers()
   {
      // tr is only allocated by addTrigger, so it can still be null here. Slots are reset rather
      // than dropped, and only tr_max returns to 0.
      if(this.tr != null)
         for(int i = 0; i < 4; ++i)
         {
            if(this.tr[i] == null)
               continue;
            this.tr[i].reset();
         }

      this.tr_max = (byte) 0;
   }

   /**
    * Writes into slot tr_max and then bumps it; the array has four slots, so at most four triggers
    * may be added between clears.
    */
   public final void addTrigger(byte type, int x, String event)
   {
      if(this.tr == null)
         this.tr = new GameState[4];

      if( (this.tr)[this.tr_max] == null)
         (this.tr)[this.tr_max] = new GameState();

      (this.tr)[this.tr_max].type = type;
      (this.tr)[this.tr_max].x = x;
      (this.tr)[this.tr_max].text = event;
      (this.tr)[this.tr_max].active = true;

      ++this.tr_max;
   }

   public final void reset()
   {
      // GameManager is shut down first, then triggers and counters return to their start values:
      // waveIndex 8, cutPos -2, and 127 in each spawnTypes entry.
      GameManager.shutdown();

      this.clearTriggers();

      this.ph = ScriptRunner.PH_IDLE;
      this.trs = 0L;
      this.waveIndex = 8;

      this.cutPos = -2;
      this.charFrame = (byte) 0;
      this.pa = 0;

      this.spawnX = 0;
      this.spawnY = 0;
      if(this.spawnTypes != null)
         for(int i = 0; i < 2; ++i)
            this.spawnTypes[i] = 127;
   }

   final boolean runScript()
   {
      this.busy = true;
      // The loop also ends at the first null or empty line. PL_CONTINUE keeps it going, PL_JUMP
      // returns false, and PL_RETURN returns true with ls_point on the following line, so a later
      // call carries on from there.
      while(this.ls_point < this.ls_max && this.ls[this.ls_point] != null && this.ls[this.ls_point] != "")
         switch(this.runLine())
         {
            case ScriptRunner.PL_JUMP:
               this.busy = false;
               return false;
            case ScriptRunner.PL_RETURN:
               this.busy = false;
               return true;
         }
      {
         // Reached only when the script has no lines left: command set 9 is rebuilt on the canvas,
         // state is reset, and the screen switches to mode 9.
         GameCanvas mc = GameManager.getGameScreen();
         GameManager.clearCommands(mc);
         GameManager.setupCommands(9, mc, mc);

         this.reset();

         mc.setMode((byte) 9);
         Music.playTrack(Music.THEME);
         this.busy = false;
      }
      return true;
   }

   final boolean start(byte level)
   {
      GameManager.dirty = false;
      this.dialogReturn = false;

      //Get level script data
      this.loadScript(level);

      //Run script
      return this.runScript();
   }


   /**
    * Sets the loading flag, forces a repaint and sleeps 50 ms so the loading screen is drawn
    * before the blocking load. The old level is unloaded and dropped before the new Level is
    * built. On an exception the partly loaded level is discarded, the canvas is resumed and
    * fatalError is reported; false makes runLine return PL_JUMP.
    */
   private final boolean loadLevelOrFail(byte levelNum)
   {
      (GameManager.getGameScreen()).loading = true;
      GameManager.getGameScreen().repaint();
      GameManager.getGameScreen().serviceRepaints();
      try
      {
         Thread.sleep(50L);
      } catch(Exception ex) {}

      if(GameManager.level != null)
      {
         GameManager.level.unload();
         GameManager.level = null;
         System.gc();
      }

      GameManager.level = new Level();
      try
      {
         GameManager.level.loadLevel(levelNum);
      }catch(Exception ex)
      {
         GameManager.level.unload();
         GameManager.level = null;
         System.gc();

         GameManager.getGameScreen().resume();
         GameManager.fatalError(ex.getMessage());
         return false;
      }

      // Level.loadLevel reports its own failures through fatalError, which takes the canvas.
      if(GameManager.getGameScreen() == null)
         return false;
      (GameManager.getGameScreen()).loading = false;
      return true;
   }

   /**
    * Return codes of runLine, read by runScript's switch.
    */
   public static final byte PL_CONTINUE = 0; //Parse of this line succeeded.
   public static final byte PL_JUMP = 1; //This line failed; stop the script.
   public static final byte PL_RETURN = 2; //Stop running the script for now.

   public final int runLine()
   {
      // Each branch compares sl[0] with a fixed word, and an unknown word falls through to
      // PL_CONTINUE. Numbers are parsed with parseInt, parseByte or parseShort, so a malformed
      // field throws NumberFormatException. Example: "as|100|60|1" calls showGate(100, 60, 1) and
      // sets ph to PH_GATELOAD.
      String[] sl = this.splitNextLine();

      if(sl[0].compareTo("load") == 0) //Load Level
       {
         GameManager.getGameScreen().showLoading(0);
         GameManager.getGameScreen().setMode((byte) 0);
         this.reset();
         this.clearTriggers();

         if(!this.loadLevelOrFail((byte) Integer.parseInt(sl[1])))
         {
            if(GameManager.getGameScreen() != null)
               GameManager.getGameScreen().clearLoading();
            return ScriptRunner.PL_JUMP;
         }

         GameManager.getGameScreen().clearLoading();
      } else if(sl[0].compareTo("as") == 0) //Activate gate (summon)
      {
         if(!this.showGate(Integer.parseInt(sl[1]), Integer.parseInt(sl[2]), Integer.parseInt(sl[3])))
            return ScriptRunner.PL_JUMP;

         this.ph = ScriptRunner.PH_GATELOAD;
      } else if(sl[0].compareTo("ae") == 0) //Activate gate (exit)
      {
         this.hideGate(Integer.parseInt(sl[1]), Integer.parseInt(sl[2]));
      } else if(sl[0].compareTo("dm") == 0) //Disable monsters
       {
         GameManager.map.unloadSprites();
      } else if(sl[0].compareTo("ik") == 0) //Init Kill Level
       {
         GameManager.hud.holdFor(700);
      } else if(sl[0].compareTo("se") == 0) //Spawn everything
       {
         GameManager.map.load();
      } else if(sl[0].compareTo("ac") == 0) //Activate Camera (Waiting for level lose/win)
       {
         // startLevel is skipped in mode 8 and after "ss|ret" has set dialogReturn; the flag is
         // then cleared, so it affects only one "ac".
         if(GameManager.mode != 8)
            if(this.dialogReturn == false)
               if(!GameManager.startLevel())
               {
                  return ScriptRunner.PL_JUMP;
               }

         this.dialogReturn = false;

         GameManager.resetTimer();

         (GameManager.sprites).activate();
         // Hands control back to the game loop, with the next line kept for a later runScript.
         return ScriptRunner.PL_RETURN;
      } else if(sl[0].compareTo("mc") == 0) //Wave size
       {
         // parseByte accepts only -128 to 127.
         this.waveIndex = Byte.parseByte(sl[1]);
         GameManager.map.resetWave(this.waveIndex);
      } else if(sl[0].compareTo("cm") == 0) //Spawn type
       {
         int sel = Integer.parseInt(sl[1]);
         // Only indices 0 and 1 exist in spawnTypes.
         this.spawnTypes[sel] = Byte.parseByte(sl[2]);
      } else if(sl[0].compareTo("ss") == 0) //Switch Screens
       {
         if(GameManager.pickupManager != null)
            GameManager.pickupManager.removeKind((byte) 2);

         // "cut" switches to mode 8. "ret" switches to mode 0, drops the triggers and sets
         // dialogReturn, so the next "ac" skips startLevel.
         if(sl[1].compareTo("cut") == 0)
            GameManager.getGameScreen().setMode((byte) 8);
         else if(sl[1].compareTo("ret") == 0)
          {
            GameManager.getGameScreen().setMode((byte) 0);

            //Clear the gamestate triggers.
            this.clearTriggers();

            this.dialogReturn = true;
         }
      } else if(sl[0].compareTo("st") == 0) //Show Text
       {
         int dur = 0;
         // The optional third field is the duration; without it 0 is passed.
         if(sl.length == 3)
            dur = Integer.parseInt(sl[2]);
         if(GameManager.hud == null)
            GameManager.hud = new TextOverlay();
         GameManager.hud.setText(sl[1], dur);
      } else if(sl[0].compareTo("sk") == 0) //Set Skin
       {
         this.charFrame = Byte.parseByte(sl[1]);
      } else if(sl[0].compareTo("sp") == 0) //Set Spawnpoint
       {
         short sx = Short.parseShort(sl[1]);
         short sy = Short.parseShort(sl[2]);
         // The same point is set on the level and also applied to the player sprite right away.
         GameManager.level.setSpawnPoint(sx, sy);
         (GameManager.sprites).setPosition(sx, sy);
      } else if(sl[0].compareTo("sy") == 0) //Start Story Text
       {
         if(GameManager.hud == null)
            GameManager.hud = new TextOverlay();
         String storyText = null;
         if(sl.length == 3)
            storyText = sl[2];

         GameManager.hud.start(Byte.parseByte(sl[1]), storyText);
      } else if(sl[0].compareTo("tr") == 0) //Trigger
       {
         // Format "tr|kind|x|payload": the trigger fires once the player's x reaches the third
         // field. A kind other than say, message or monsters adds nothing.
         int hotspotX = Integer.parseInt(sl[2]);
         if(sl[1].compareTo("say") == 0)
            this.addTrigger((byte) ScriptRunner.TR_SAY, hotspotX, sl[3]);
         else if(sl[1].compareTo("message") == 0)
            this.addTrigger((byte) ScriptRunner.TR_MESSAGE, hotspotX, sl[3]);
         else if(sl[1].compareTo("monsters") == 0)
            this.addTrigger((byte) ScriptRunner.TR_MONSTERS, hotspotX, sl[3]);
      } else if(sl[0].compareTo("sg") == 0) //Spawn sprite
       {
         // Format "sg|image|x|y|type|chain", always loaded into sheet slot 3.
         if(!this.runSpriteCommand(3, sl))
            return ScriptRunner.PL_JUMP;
      }
      return ScriptRunner.PL_CONTINUE;
   }

   /**
    * Works in two passes: the first counts separators to size the array, and the second copies the
    * pieces. Example: "as|100|60|1" has three '|', so the array has 4 entries: "as", "100", "60",
    * "1". Adjacent separators give an empty string. The call also nulls the previous line and
    * advances ls_point.
    */
   public final String[] splitNextLine()
   {
      System.out.println(new StringBuffer().append("ParseLine: ").append(this.ls[this.ls_point]).toString());
      //Delete old line.
      if(this.ls_point > 0)
         this.ls[this.ls_point - 1] = null;

      //Count the array size first.
      int i = 0;
      int sep = 0;
      // ++sep steps past the separator just found, so the next indexOf starts after it.
      for(sep = (this.ls[this.ls_point]).indexOf("|", 0); sep >= 0; ++sep
          , sep = (this.ls[this.ls_point]).indexOf("|", sep))
         ++i;

      String[] splitArray = new String[i + 1];

      //Now copy the substrings
      int linebegin = 0;
      sep = (this.ls[this.ls_point]).indexOf("|", 0);

      int part = 0;
      while(sep >= 0)
      {
         splitArray[part] = new String((this.ls[this.ls_point]).substring(linebegin, sep));

         linebegin = sep + 1;
         ++part;
         sep = (this.ls[this.ls_point]).indexOf("|", linebegin);
      }
      sep = (this.ls[this.ls_point]).length();
      // The text after the last separator, or the whole line when there is none.
      splitArray[part] = new String((this.ls[this.ls_point]).substring(linebegin, sep));

      this.ls_point++;

      return splitArray;
   }

   /**
    * Drops the old sheet in slot id and calls gc before loading /chars/<imageID>.png. Type 1
    * spawns with third argument 1 and then sets variant 1; any other type spawns with 16. A
    * negative index from spawn returns false, which makes "sg" return PL_JUMP. chainID is cast to
    * short for offsetPickup.
    */
   public final boolean loadSprite(int id, int imageID, int x, int y, byte type, int chainID)
   {
      this.cutSheets[id] = null;
      System.gc();
      this.cutSheets[id] = new SpriteSheet();
      (this.cutSheets[id]).loadImage(new StringBuffer().append("/chars/").append(imageID).append(".png").toString());

      int sprID = -1;
      if(type == 1)
       {
         sprID = GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 1, (short) x, (short) y, this.cutSheets[id]);
         if(sprID < 0)
            return false;

         GameManager.pickupManager.setVariant(sprID, (byte) 1);
      }else
       {
         sprID = GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 16, (short) x, (short) y, this.cutSheets[id]);
         if(sprID < 0)
            return false;
      }
      GameManager.pickupManager.offsetPickup(sprID, (short) chainID);

      return true;
   }

   private boolean runSpriteCommand(int id, String[] sl)
   {
      return this.loadSprite(id, Integer.parseInt(sl[1]), Integer.parseInt(sl[2])
                             , Integer.parseInt(sl[3]), Byte.parseByte(sl[4])
                             , Integer.parseInt(sl[5]));
   }

   /**
    * The three sheets load on first use and are kept after that. The base, front and back pickups
    * are spawned at fixed offsets from (x, y): front at (x-8, y-25) and back at (x+7, y-22). Their
    * indices stay in gateFront and gateBack for tick to animate. type goes to colMode, and type 1
    * also spawns a kind-15 pickup at (x+7, y-25).
    */
   public final boolean showGate(int x, int y, int type)
   {
      GameManager.loading = true;
      if(this.cutSheets[0] == null)
       {
         this.cutSheets[0] = new SpriteSheet();
         (this.cutSheets[0]).loadImage("/chars/gate_front.png");
         (this.cutSheets[0]).setFrameGrid((byte) 3, (byte) 1);
      }

      if(this.cutSheets[1] == null)
       {
         this.cutSheets[1] = new SpriteSheet();
         (this.cutSheets[1]).loadImage("/chars/gate_back.png");
         (this.cutSheets[1]).setFrameGrid((byte) 3, (byte) 1);
      }

      if(this.cutSheets[2] == null)
       {
         this.cutSheets[2] = new SpriteSheet();
         (this.cutSheets[2]).loadImage("/chars/gate_base.png");
      }

      this.colMode = (byte) type;
      int sprID = 0;
      sprID = GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 16, (short) x, (short) y, this.cutSheets[2]);
      GameManager.pickupManager.offsetPickup(sprID, (short) (-40));

      this.gateFront = GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 16, (short) (x - 8), (short) (y - 25), this.cutSheets[0]);
      GameManager.pickupManager.offsetPickup(this.gateFront, (short) (-9));
      GameManager.pickupManager.setFrame(this.gateFront, (byte) 4);

      this.gateBack = GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 16, (short) (x + 7), (short) (y - 22), this.cutSheets[1]);
      GameManager.pickupManager.offsetPickup(this.gateBack, (short) (5));
      GameManager.pickupManager.setFrame(this.gateBack, (byte) 4);

      if(type == 1)
         GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 15, (short) (x + 7), (short) (y - 25), null);

      return true;
   }

   public final void hideGate(int x, int y)
   {
      // colMode 1 turns on the gate animation in tick; the kind-15 spawn uses the same offset as
      // showGate with type 1.
      this.colMode = (byte) 1;
      GameManager.pickupManager.spawn((byte) 1, (byte) 1, (byte) 15, (short) (x + 7), (short) (y - 25), null);
   }

   public final boolean tick()
   {
      // Pushing trs 300 ms ahead makes canAdvance return true without calling tick again until
      // that time passes, so during PH_GATELOAD tick runs about every 300 ms.
      this.trs = GameManager.getPausedTime() + 300L;

      if(this.colMode == 1)
       {
         //Animate the gate.
         Pickup frontPU = GameManager.pickupManager.pickups[this.gateFront];
         Pickup backPU = GameManager.pickupManager.pickups[this.gateBack];

         // The frame cycles over frameCols - 1 values. With the 3-column grid from showGate that
         // is modulo 2, so after setFrame(4) the frames go (4+1)%2 = 1, then 0, 1, 0.
         frontPU.frame = (byte) ((frontPU.frame + 1) % (frontPU.sheet.frameCols - 1));
         backPU.frame = (byte) ((backPU.frame + 1) % (backPU.sheet.frameCols - 1));
      }

      //Character unfrozen
      if(this.pa != 0)
      {
         if(this.pa < GameManager.getPausedTime())
         {
            GameManager.dirty = true;
            this.pa = 0;
         }
      }

      return true;
   }

   /**
    * While trs is ahead it returns true. Once trs has passed, only PH_GATELOAD goes on to tick,
    * which always returns true; every other phase returns false, and update then returns without
    * checking triggers.
    */
   public final boolean canAdvance()
   {
      if(this.trs > GameManager.getPausedTime())
         return true;
      else if(this.ph == ScriptRunner.PH_GATELOAD)
         return this.tick();

      return false;
   }

   /**
    * Puts the player sprite in mode 2. In PH_DEATH it holds for 6000 ms; otherwise, when
    * markedObject is -1 and no freeze is pending, it starts a freeze.
    */
   public final boolean holdTimer()
   {
      (GameManager.sprites).mode = 2;

      if(this.ph == ScriptRunner.PH_DEATH)
       {
         this.trs = GameManager.getPausedTime() + 6000L;
         // 9 is neither PH_IDLE nor PH_GATELOAD, so once the 6000 ms pass canAdvance returns false
         // and update stops firing triggers.
         this.ph = 9;
      }else if(GameManager.level.markedObject == -1)
      {
         if(this.pa == 0)
            this.pa = GameManager.getPausedTime() + 2200L; //pause for 2.2 secs
      }

      return true;
   }

   /**
    * TR_MESSAGE shows a hint. For TR_MONSTERS the trigger text is parsed as the wave size. The
    * slot is then made inactive, so each trigger fires only once.
    */
   public final boolean fireTrigger(int index)
   {
      switch(this.tr[index].type)
       {
         case ScriptRunner.TR_SAY:
            GameManager.getGameScreen().showMessage(this.tr[index].text, 0);
            break;
         case ScriptRunner.TR_MESSAGE:
            GameManager.getGameScreen().showHint(this.tr[index].text, 0);
            break;
         case ScriptRunner.TR_MONSTERS:
            GameManager.map.resetWave(Byte.parseByte(this.tr[index].text));
            break;
         default:
            break;
      }

      this.tr[index].active = false;
      return true;
   }

   /**
    * Too many civilians died: the mission fails, and the script runs out into the result screen.
    */
   public final void tryUnlock(byte kind)
   {
      (GameManager.sprites).result = 1;
      // Setting ls_point to ls_max ends runScript's loop at its next check, so the end-of-script
      // branch runs.
      this.ls_point = this.ls_max;
   }

   public final boolean loadScript(byte scriptIndex)
   {
      // Example: save slot 1 and script 2 give index 5, so the resource read is /m5.txt.
      int fileIndex = GameManager.saveManager.slot * 3 + scriptIndex;

      //Read the level script.
      DataInputStream dis = new DataInputStream(new Object()
            .getClass()
            .getResourceAsStream(new StringBuffer().append("/m").append(fileIndex).append(".txt").toString()));

      // If the file is shorter than the buffer, readFully throws EOFException, which is caught and
      // printed. The bytes already read stay in place and the rest stay zero, so the '\0' case
      // below marks the end of the data.
      byte[] mscrpt = new byte[32767];

      try
      {
         dis.readFully(mscrpt);
      }catch(IOException e)
      {
         System.err.println(e.getMessage());
      }finally
      {
         try
         {
            dis.close();
         }catch(IOException e) {}
      }

      //Split the file into lines; lines starting with '#' are skipped.
      this.ls = new String[ScriptRunner.SCRIPT_LINECOUNT];
      // Starting with "" gives the first append a string to build on.
      this.ls[0] = "";
      int stringcount = 0;
      int skipline = 0;
      // Example: "load|1\n#x\nac\n" gives ls[0] = "load|1" and ls[1] = "ac", because the '#' after
      // a newline sets skipline and the count does not advance. ls_max counts only lines ended by
      // a newline, and a '#' is checked only after a newline, not at the very start of the file.
      for(int i = 0; i < mscrpt.length; ++i)
         switch((char) mscrpt[i])
          {
            default:
               if(skipline == 0)
                  this.ls[stringcount] = new StringBuffer().append(this.ls[stringcount]).append(((char) mscrpt[i])).toString();
               break;
            case '\n':
               skipline = 0;
               // A newline in the buffer's last byte counts its line without looking past the end.
               if(i + 1 >= mscrpt.length)
               {
                  ++stringcount;
                  this.ls[stringcount] = "";
                  break;
               }

               if(((char) mscrpt[i + 1]) == '#')
                  skipline = 1;

               if(skipline == 0)
               {
                  ++stringcount;
                  this.ls[stringcount] = "";
               }
               break;
            case '\r':
               //Ignore.
               break;
            case '\0':
               // A zero byte ends the scan by pushing i to the end of the buffer.
               i = mscrpt.length;
               break;
          }

      ///// DEBUG
      for(int i = 0; i < this.ls.length; ++i)
         System.out.println(new StringBuffer().append(i).append(":").append(this.ls[i]).toString());
      ///// DEBUG

      this.ls_max = stringcount;
      this.ls_point = 0;

      return true;
   }

   /**
    * A trigger fires once the player's x is at or past its x. fireTrigger returns true in every
    * branch, so each eligible trigger fires in one pass.
    */
   private final boolean fireTriggers()
   {
      boolean result = true;
      for(int i = 0; i < this.tr_max; ++i)
         if(this.tr[i].active && (GameManager.sprites).x >= this.tr[i].x)
         {
            result = this.fireTrigger(i);
            if(!result)
               return false;
         }

      return result;
   }

   final void update()
   {
      if(this.ph != ScriptRunner.PH_IDLE)
      {
         if(this.canAdvance() == false)
            return;
      }

      // Throttles trigger checks to one per 300 ms of paused-clock time, and only while
      // GameManager.mode is 0.
      if(this.nuiLast < GameManager.getPausedTime())
       {
         this.nuiLast = GameManager.getPausedTime() + 300L;
         //update.
         if(GameManager.mode == 0)
            this.fireTriggers();
      }
   }

   /**
    * Size of the line array that loadScript fills.
    */
   private static final int SCRIPT_LINECOUNT = 42;

   public static final byte TR_SAY = 0;
   public static final byte TR_MESSAGE = 1;
   public static final byte TR_MONSTERS = 3;

   /**
    * Phase values held in ph; holdTimer also stores 9, which has no constant.
    */
   public static final byte PH_IDLE = -2;
   public static final byte PH_GATELOAD = 12;
   public static final byte PH_DEATH = 11;
}
