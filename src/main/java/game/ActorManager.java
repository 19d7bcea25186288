/*
 * Runs the enemy and civilian wave for the current level. load() clears the slots, sizes the wave
 * and spawn caps from the wave index and difficulty, and loads the sheet for the first spawn type.
 * update() is the per-frame entry point. It first stores the paused time and the player's position
 * in fields that every AI helper reads, then runs the spawn or pause timer, and then sends each
 * live slot to updateRunner or updateWalker. Hits go through damageActor into the dying state.
 * updateDead then plays the death frames, counts the kill through registerKill, and frees the slot
 * once its linger time ends.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Owns up to 8 enemy and civilian actors in fixed, reused slots. It spawns them on a timer for
 * each wave, runs their AI each frame, and applies damage and death. A slot is free when its status
 * is 0, status 8 marks a fresh spawn, and status 2 marks a dying actor.
 */
class ActorManager {
   /**
    * Actors spawned so far this wave, checked against spawnLimit. A civilian death decrements it,
    * so that death does not use up the spawn quota.
    */
   private byte spawnedCount = 0;
   /**
    * Spawn quota for the wave, computed by scaleSpawnLimit from the wave index.
    */
   private byte spawnLimit = 0;
   /**
    * Set equal to spawnLimit in resetWave. registerKill grants the wave reward only when killCount
    * equals it exactly.
    */
   private byte killTarget = 0;
   /**
    * Paused-time moment in ms after which update may try the next timed spawn.
    */
   private long nextSpawnTime = 0;
   /**
    * Base gap between spawn attempts. load replaces it with a difficulty-scaled value, and each
    * attempt waits this gap plus a random extra of up to the same size.
    */
   private short spawnInterval = 2100;
   /**
    * Fixed pool of slots. spawnActor creates entries lazily, and after that they are only reused
    * through their status, never set back to null.
    */
   private Entity[] actors = new Entity[8];
   /**
    * Paused time captured at the top of update. The helpers compare actor timers against it, so
    * they must run only from within update.
    */
   private long now;
   /**
    * Player x converted to screen coordinates. Actor distances are measured in screen x, so both
    * sides use the same space.
    */
   private short playerScreenX;
   private short playerY;
   /**
    * One stats record per type 0..10, indexed by an actor's flags.
    */
   private UnitStats[] actorTypes = new UnitStats[11];
   private byte spawnType;
   private byte nearestDistance;
   private byte dangerLevel;
   private byte killCount;
   /**
    * Cap on activeCount for timed spawns, scaled by difficulty in load.
    */
   private byte maxActive;
   /**
    * Incremented by spawnActor and decremented by updateDead when a slot returns to status 0.
    */
   private byte activeCount;
   /**
    * Mode handed to spawnActor and stored in the actor's cooldown. A value of -2 marks a melee
    * actor that fires no bullet.
    */
   private byte defaultMode;
   /**
    * Position before the current move, restored when the move leaves the level bounds.
    */
   private short prevX;
   private short prevY;
   private byte defaultDirection;
   /**
    * While this is 1, timed spawning is suspended until phaseUntil. It then becomes 2 and the game
    * is marked dirty, and spawning runs for any value other than 1.
    */
   private byte phase;
   private long phaseUntil;
   /**
    * Per-type sheets indexed by type. Actors spawned without an explicit sheet share the entry for
    * their type.
    */
   private SpriteSheet[] sprites = new SpriteSheet[7];

   public ActorManager() {
      // Builds a stats record for each of the 11 types up front, so that actorTypes[flags] is
      // never null.
      for (byte type = 0; type < 11; type++) {
         this.actorTypes[type] = new UnitStats(type);
      }

   }

   /**
    * Prepares a new wave and returns false only when loadSheet fails. Any exception thrown during
    * setup also yields true.
    */
   public final boolean load() {
      try {
         // Clearing the slots first frees every slot and drops the old sheets before the new
         // type's image is loaded.
         this.unloadSprites();
         this.killCount = 0;
         this.spawnedCount = 0;
         this.activeCount = 0;
         this.phase = 0;
         byte waveIndex = GameManager.scriptRunner.waveIndex;
         // The wave index is used as the base count. For example, wave index 5 on difficulty 2
         // gives a spawn limit of 10.
         this.resetWave(waveIndex);
         // For example, difficulty 3 turns the base of 4 into 6 concurrent actors.
         this.maxActive = (byte)this.scaleMaxActive(4);
         // For example, difficulty 2 halves 2100 ms to 1050 ms.
         this.spawnInterval = (short)this.scaleSpawnInterval(2100);
         this.defaultMode = 2;
         this.defaultDirection = -2;
         this.nearestDistance = Byte.MAX_VALUE;
         this.spawnType = GameManager.scriptRunner.spawnTypes[0];
         this.nearestDistance = Byte.MAX_VALUE;
         this.dangerLevel = GameManager.scriptRunner.danger;
         // Type 3 first switches the default mode to melee, then falls through so that every type
         // loads its sheet.
         switch(GameManager.scriptRunner.spawnTypes[0]) {
         case 3:
            this.defaultMode = -2;
         case 1:
         default:
            if (!this.loadSheet(this.spawnType)) {
               return false;
            }

            return true;
         }
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * Frees every slot and releases all sheets. activeCount is not touched here, which is why load
    * resets it separately.
    */
   public final void unloadSprites() {
      int i;
      for(i = 0; i < 8; ++i) {
         if (this.actors[i] != null) {
            this.actors[i].status = 0;
            if (this.actors[i].sheet != null) {
               this.actors[i].sheet.release();
            }

            this.actors[i].sheet = null;
         }
      }

      for(i = 0; i < 7; ++i) {
         if (this.sprites[i] != null) {
            this.sprites[i].release();
         }

         this.sprites[i] = null;
      }

      // Asks the VM to reclaim the released image memory before new images are loaded.
      System.gc();
   }

   /**
    * Takes the first slot that is empty or has status 0. Returns false when all 8 slots are busy.
    */
   public final boolean spawnActor(byte type, byte mode, short x, short y, SpriteSheet sheet) {
      for(int slot = 0; slot < 8; ++slot) {
         if (this.actors[slot] == null) {
            // Slots are created on first use. motion.count records the slot index once and is not
            // changed on reuse.
            this.actors[slot] = new Entity();
            this.actors[slot].motion.count = (byte)slot;
         }

         if (this.actors[slot].status == 0) {
            // flags stores the type, which indexes both actorTypes and sprites.
            this.actors[slot].flags = type;
            this.actors[slot].x = x;
            this.actors[slot].y = y;
            this.actors[slot].health = this.actorTypes[type].maxHp;
            this.actors[slot].team = 0;
            // A status of 8 marks the fresh spawn that the AI updaters treat specially on their
            // first decision.
            this.actors[slot].status = 8;
            this.actors[slot].lastTime = 0L;
            this.actors[slot].startTime = 0L;
            // frameCount is the movement divisor. Each frame an actor moves frameDelta /
            // frameCount pixels.
            this.actors[slot].frameCount = this.actorTypes[type].msPerStep;
            this.actors[slot].layer = 0;
            this.actors[slot].ammo = 0;
            this.actors[slot].animFrame = 0;
            // For walkers, cooldown is passed to pickupManager.spawn as the bullet kind. Type 6 is
            // always forced to melee.
            this.actors[slot].cooldown = mode;
            if (type == 6) {
               this.actors[slot].cooldown = -2;
            }

            this.actors[slot].variant = 0;
            this.actors[slot].frameDelay = 200;
            this.actors[slot].elapsed = 0L;
            // Only types below 7 have a per-type sheet, so callers must pass a sheet for higher
            // types because renderActor draws through it.
            if (sheet == null) {
               if (type < 7) {
                  this.actors[slot].sheet = this.sprites[this.actors[slot].flags];
               }
            } else {
               this.actors[slot].sheet = sheet;
            }

            // Every successful spawn counts, including spawns requested by code other than the
            // spawn timer.
            ++this.activeCount;
            return true;
         }
      }

      return false;
   }

   public final void update() {
      this.now = GameManager.getPausedTime();
      this.playerScreenX = GameManager.level.toScreenX(GameManager.sprites.x);
      this.playerY = GameManager.sprites.y;
      // The phase timer replaces the spawn timer, so no timed spawns occur while phase is 1.
      if (this.phase == 1) {
         if (this.phaseUntil < this.now) {
            this.phase = 2;
            GameManager.dirty = true;
         }
      } else if (this.nextSpawnTime < this.now) {
         // The next attempt is scheduled before the caps are checked, so a blocked attempt still
         // waits a full interval.
         this.nextSpawnTime = this.now + (long)this.spawnInterval + (long)GameManager.randomInt(this.spawnInterval);
         if (this.spawnedCount < this.spawnLimit && this.activeCount < this.maxActive) {
            boolean canSpawn = false;
            short spawnX = GameManager.scriptRunner.spawnX;
            short spawnY = GameManager.scriptRunner.spawnY;
            // A zero spawn point means that no fixed point was scripted, so a position is picked
            // around the player instead.
            if (spawnX == 0 && spawnY == 0) {
               // Tries ahead of the player, offset by the screen width plus a random amount up to 20,
               // with y within about ±25.
               short candidateX = (short)(GameManager.sprites.x + GameManager.screenWidth + GameManager.randomInt(20));
               short candidateY = (short)(GameManager.sprites.y + GameManager.randomInt(50) - 25);
               // The ahead position is tried only when randomInt(3) is not 0. Otherwise, or when
               // that position is out of bounds, the mirrored position behind the player is tried.
               if (GameManager.randomInt(3) != 0) {
                  canSpawn = GameManager.level.isInsideBounds(candidateX, candidateY);
               }

               if (!canSpawn) {
                  candidateX = (short)(GameManager.sprites.x - GameManager.screenWidth - GameManager.randomInt(20));
                  canSpawn = GameManager.level.isInsideBounds(candidateX, candidateY);
               }

               // These coordinates are assigned even when both candidates fail, but canSpawn stays
               // false, so nothing spawns on this attempt.
               spawnX = candidateX;
               spawnY = candidateY;
            } else {
               canSpawn = true;
            }

            if (canSpawn) {
               // Passing a null sheet makes spawnActor use the per-type sheet loaded by load.
               if (this.spawnActor(this.spawnType, this.defaultMode, spawnX, spawnY, null)) {
                  ++this.spawnedCount;
               } else {
                  // When all slots are busy, the next attempt waits a flat 3500 ms instead of the
                  // random interval.
                  this.nextSpawnTime = this.now + 3500L;
               }
            }
         }
      }

      if (this.actors != null) {
         for(byte index = 0; index < 8; ++index) {
            if (this.actors[index] != null && this.actors[index].status != 0) {
               // Type 2 (the civilian) uses the runner AI, and every other type uses the walker
               // AI.
               switch(this.actors[index].flags) {
               case 2:
                  this.updateRunner(this.actors[index]);
                  break;
               default:
                  this.updateWalker(this.actors[index]);
               }

               // Copies y into motion before insertion, because fxManager orders the entries it
               // receives by y.
               this.actors[index].motion.y = this.actors[index].y;
               GameManager.fxManager.insertSorted(this.actors[index].motion);
            }
         }

      }
   }

   /**
    * A live actor must have a non-null sheet. Column animFrame and row ammo are drawn anchored at
    * the bottom centre.
    */
   public final void renderActor(Graphics g, byte index) {
      if (this.actors[index] != null && this.actors[index].status != 0) {
         // Actors are stored in world coordinates and converted to screen coordinates only for
         // drawing.
         Point screen = GameManager.level.toScreenPoint(this.actors[index].x, this.actors[index].y);
         this.actors[index].sheet.drawFrame(g, screen.x, screen.y, this.actors[index].animFrame, this.actors[index].ammo, true);
      }
   }

   /**
    * Returns the slot of the first live, non-dying actor in slot order whose screen-x and y gaps
    * are both below range, or -1 when none qualifies. For example, with range 20, an actor 15 px
    * away on x and 25 px away on y is skipped.
    */
   final short findActorNear(short x, short y, short range) {
      short screenX = GameManager.level.toScreenX(x);

      for(short index = 0; index < 8; ++index) {
         if (this.actors[index] != null && this.actors[index].status != 0 && this.actors[index].status != 2) {
            short dx = (short)Math.abs(screenX - GameManager.level.toScreenX(this.actors[index].x));
            short dy = (short)Math.abs(y - this.actors[index].y);
            if (dx < range && dy < range) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * Applies damage to one slot. The player counter from incrementCountR is bumped even when the
    * slot is empty.
    */
   final void damageActor(short index, byte damage) {
      GameManager.sprites.incrementCountR();
      Entity actor = this.actors[index];
      if (actor == null) {
         return;
      }
      actor.health -= damage;

      if (actor.health < 1) { //enemy defeated
         // The death animation plays at the type's chaseDelay speed instead of the walking speed.
         actor.frameDelay = this.actorTypes[actor.flags].chaseDelay;
         GameManager.sprites.incrementCountT();
         actor.status = 2;
         this.addScore(actor);
         // The body lingers for 5000 ms. updateDead frees the slot once this time has passed.
         actor.lastTime = GameManager.getPausedTime() + 5000L;
         // priority holds the facing, with 0 for left and 1 for right, and it selects the left or
         // right death frames.
         if (actor.priority == 0) {
            actor.ammo = this.actorTypes[actor.flags].stepS;
            actor.animFrame = this.actorTypes[actor.flags].rangeM;
         } else {
            actor.ammo = this.actorTypes[actor.flags].stepJ;
            actor.animFrame = this.actorTypes[actor.flags].rangeN;
         }

         actor.frameSpan = this.actorTypes[actor.flags].deathFrames;
         actor.frameStart = actor.animFrame;
         // The first death frame advances only after one full frameDelay.
         actor.startTime = GameManager.getPausedTime() + (long)actor.frameDelay;
         if (actor.flags == 2) { //civilian killed
            GameManager.getGameScreen().showHint("Civilian Killed!", 0);
            // A civilian death hands its spawn back to the quota, so a replacement can still
            // spawn.
            --this.spawnedCount;
            ++GameManager.sprites.civilianDeaths;
            // The unlock request repeats for every civilian death from the tenth onward.
            if (GameManager.sprites.civilianDeaths >= 10) {
               GameManager.scriptRunner.tryUnlock((byte)4);
               GameManager.dirty = true;
            }
         }
      } else {
         // A hit that does not kill stops the actor and staggers it for staggerTime ms.
         actor.targetY = 0;
         actor.lastTime = GameManager.getPausedTime() + (long)this.actorTypes[actor.flags].staggerTime;
         actor.team = 0;
         if (actor.priority == 0) {
            // Hurt frames for the current facing.
            actor.ammo = this.actorTypes[actor.flags].flagC;
            actor.animFrame = this.actorTypes[actor.flags].flagF;
         } else {
            actor.ammo = this.actorTypes[actor.flags].flagB;
            actor.animFrame = this.actorTypes[actor.flags].flagD;
         }

         // The second reaction fires at most once per 2×staggerTime. A hurtFrames of 127 turns it
         // off.
         if (actor.elapsed < this.now) {
            actor.elapsed = this.now + (long)(this.actorTypes[actor.flags].staggerTime * 2);
            if (this.actorTypes[actor.flags].hurtFrames != 127) {
               if (actor.priority == 0) {
                  actor.ammo = this.actorTypes[actor.flags].flagU;
                  actor.animFrame = this.actorTypes[actor.flags].rangeR;
               } else {
                  actor.ammo = this.actorTypes[actor.flags].flagV;
                  actor.animFrame = this.actorTypes[actor.flags].resistance;
               }

               actor.frameSpan = this.actorTypes[actor.flags].hurtFrames;
               actor.frameStart = actor.animFrame;
               actor.startTime = GameManager.getPausedTime() + 200L;
               // Only a fresh spawn is switched to chasing the player when it is hit. An actor
               // that is already heading to a target keeps its status.
               if (actor.status == 8) {
                  actor.status = 5;
               }
            }
         }
      }

   }

   /**
    * Returns the screen-x and y offset from (x, y) to a live actor that is not tier 3 and lies
    * within rangeY vertically. An x of 10000 is the sentinel meaning that no actor matched.
    */
   final Point nearestTarget(short x, short y, short rangeY) {
      Point nearest = new Point();
      nearest.x = 10000;
      short screenX = GameManager.level.toScreenX(x);

      for(int index = 0; index < 8; ++index) {
         if (this.actors[index] != null && this.actors[index].status != 0 && this.actors[index].status != 2 && this.actorTypes[this.actors[index].flags].tier != 3) {
            short actorX = GameManager.level.toScreenX(this.actors[index].x);
            if (Math.abs(actorX - screenX) < nearest.x && Math.abs(this.actors[index].y - y) < rangeY) {
               nearest.x = (short)(actorX - screenX);
               nearest.y = (short)(this.actors[index].y - y);
            }
         }
      }

      return nearest;
   }

   /**
    * Suspends timed spawning for duration ms. update then moves phase on to 2.
    */
   final void startPhase(int duration) {
      this.phaseUntil = GameManager.getPausedTime() + (long)duration;
      this.phase = 1;
   }

   /**
    * The killTarget set here must match spawnLimit for the wave reward in registerKill to fire.
    */
   public final void resetWave(byte count) {
      this.spawnedCount = 0;
      this.killCount = 0;
      this.spawnLimit = this.scaleSpawnLimit(count);
      this.killTarget = this.spawnLimit;
   }

   private void maybeDropHealth(Entity actor) {
      if (actor == null) {
         return;
      } else {
         if (actor.flags == 2) {
            return;
         }

         // Civilians never drop anything. Other kills drop a pickup only when randomInt(5) returns
         // 1.
         if (GameManager.randomInt(5) == 1) {
            GameManager.pickupManager.spawn((byte)1, (byte)1, (byte)0, actor.x, actor.y, null);
         }

      }
   }

   /**
    * Cycles animFrame through [frameStart, frameStart+frameSpan) once frameDelay ms have passed.
    * frameSpan must not be 0. Example: frameStart 8, frameSpan 2, frame 3 gives |(3+1-8)%2|+8 = 8.
    */
   private void advanceAnim(Entity actor) {
      if (actor == null) {
         return;
      }
      if (actor.startTime < GameManager.getPausedTime()) {
         actor.animFrame = (byte)(Math.abs((actor.animFrame + 1 - actor.frameStart) % actor.frameSpan) + actor.frameStart);
         actor.startTime = GameManager.getPausedTime() + (long)actor.frameDelay;
      }
   }

   /**
    * team drives the state: 0 is deciding, 1 is moving, 2 is attacking. status 8 seeks a
    * tier-3 target, and status 5 chases the player.
    */
   private void updateWalker(Entity actor) {
      if (actor == null) {
         return;
      }

      short screenX = GameManager.level.toScreenX(actor.x); //enemy's screen X pos

      int step;
      // Dying actors run only their death animation and timer, with no AI.
      if (actor.status == 2) {
         this.updateDead(actor);
         return;
      }

      // New decisions are made only after the actor's timer has expired. Until then, the current
      // team state keeps running below.
      if (actor.lastTime < this.now) {
         // A fresh spawn first heads toward the nearest tier-3 actor. Without one, it switches to
         // chasing the player.
         if (actor.status == 8) {
            Entity target = this.nearestRunnerTarget(actor);
            if (target != null) {
               actor.targetX = GameManager.level.toScreenX(target.x);
               actor.targetY = target.y;
               actor.team = 1;
            } else {
               actor.status = 5;
            }

            // A lastTime of 0 makes the next frame decide again immediately.
            actor.lastTime = 0L;
         } else if (actor.team == 2) {
            if (this.actorTypes[actor.flags].tier == 1 && actor.variant > 0) {
               this.faceAway(actor);
               actor.lastTime = this.now + 2200L + (long)GameManager.randomInt(2200);
               actor.variant = 0;
            } else if (this.actorTypes[actor.flags].tier == 2 && actor.variant > 1 && GameManager.randomInt(2) == 1) {
               this.faceAway(actor);
               actor.lastTime = this.now + 2200L + (long)GameManager.randomInt(2200);
               actor.variant = 0;
            } else {
               this.strikeNearby(actor);
               actor.team = 1;
               actor.lastTime = this.now + 200L + (long)GameManager.randomInt(400);
            }
         } else {
            // A nonzero targetY means that the actor is heading to a target point. It then
            // re-decides after a short 200 to 600 ms delay.
            if (actor.targetY != 0) {
               actor.lastTime = this.now + 200L + (long)GameManager.randomInt(400);
            }

            if (actor.status == 5) {
               this.steerToward(actor, this.playerScreenX, this.playerY);
               // reach is the outer band and flagi the inner one. Inside flagi the actor backs
               // off, and between the two it attacks.
               if (Math.abs(this.playerScreenX - screenX) < 0 + this.actorTypes[actor.flags].reach) { //within reach of the player
                  if (Math.abs(this.playerScreenX - screenX) < 0 + this.actorTypes[actor.flags].flagi) { //need to get away
                     if (screenX < this.playerScreenX) { //enemy is to the left, run left
                        this.setDirection(actor, (byte)0);
                     } else {
                        this.setDirection(actor, (byte)1);
                     }

                     actor.team = 1;
                     actor.lastTime = this.now + 600L + (long)GameManager.randomInt(2000);
                  } else { //should attack
                     // Being in lane means being within 16 px of the player vertically.
                     boolean inLane = this.isInLane(actor); //check if enemy is in range to attack
                     actor.team = 0;
                     // Out of lane, the actor keeps walking in the direction steerToward just set,
                     // and checks again 100 ms later.
                     if (!inLane) { //move to player in x direction
                        actor.frameSpan = this.actorTypes[actor.flags].walkFrames;
                        actor.lastTime = this.now + 100L;
                        actor.team = 1;
                     } else { //enemy in position to attack
                        // The actor turns to face the player, using direction 1 when it stands
                        // left of the player.
                        if (screenX - this.playerScreenX < 0) {
                           actor.direction = 1;
                        } else {
                           actor.direction = 0;
                        }

                        this.setFrameSet(actor, actor.direction);
                        if (actor.cooldown != -2) { //spawn enemy bullet except for melee attackers
                           GameManager.pickupManager.spawn(actor.direction, (byte)1, actor.cooldown, actor.x, actor.y, null);
                        }

                        actor.startTime = GameManager.getPausedTime() + 200L;
                        actor.team = 2;
                        // The attack lasts flagH frames of frameDelay ms plus cooldown. Example:
                        // 3×200+500 gives 1100 ms.
                        actor.lastTime = (long)this.actorTypes[actor.flags].flagH * (long)actor.frameDelay + GameManager.getPausedTime() + (long)this.actorTypes[actor.flags].cooldown;
                        // A phase of 0 means the melee hit of this attack has not been applied
                        // yet.
                        actor.phase = 0;
                     }
                  }
               } else { //not yet close to anything, move toward player
                  actor.team = 1;
               }
            }
         }
      }

      if (actor.team == 1) { //is moving (default state)
         // targetY doubles as the flag for having a target point, so a target at y 0 cannot be
         // represented.
         if (actor.targetY != 0 && actor.lastTime < this.now) { //heading to a target point; once reached, turn to attack
            this.steerToward(actor, actor.targetX, actor.targetY);
            // Arrival means getting within 30 px on x and 20 px on y. The actor then switches
            // straight into an attack facing its current side.
            if (Math.abs(screenX - actor.targetX) < 30 && Math.abs(actor.y - actor.targetY) < 20) {
               actor.targetY = 0;
               this.setFrameSet(actor, actor.priority);
               actor.startTime = GameManager.getPausedTime() + 200L;
               actor.status = 5;
               actor.team = 2;
               actor.lastTime = (long)this.actorTypes[actor.flags].flagH * (long)actor.frameDelay + GameManager.getPausedTime() + (long)this.actorTypes[actor.flags].cooldown;
               actor.phase = 0;
               // Returning here skips movement, so the actor stays in place while the attack
               // starts.
               return;
            }
         }

         this.advanceAnim(actor);
         this.prevX = actor.x;
         this.prevY = actor.y;
         // Integer division. For example, a frameDelta of 60 with a frameCount of 20 moves 3 px,
         // and a frameDelta below frameCount moves 0 px.
         step = (int)(GameManager.frameDelta / actor.frameCount); //how many steps to take based on frame delta
         // The directions are 0 left, 1 right, 2 up, 3 down, 4 up-right, 5 down-right, 6 up-left
         // and 7 down-left. Horizontal moves set the sprite row and facing and keep that row in
         // weight. Pure vertical moves reuse the kept row. Diagonal moves step on both axes.
         switch(actor.direction) {
         case 0:
            actor.ammo = this.actorTypes[actor.flags].flagC;
            actor.weight = actor.ammo;
            actor.priority = 0;
            actor.x -= step;
            break;
         case 1:
            actor.ammo = this.actorTypes[actor.flags].flagB;
            actor.weight = actor.ammo;
            actor.priority = 1;
            actor.x += step;
            break;
         case 2:
            actor.ammo = actor.weight;
            actor.y -= step;
            break;
         case 3:
            actor.ammo = actor.weight;
            actor.y += step;
            break;
         case 4:
            actor.ammo = this.actorTypes[actor.flags].flagB;
            actor.weight = actor.ammo;
            actor.priority = 1;
            actor.x += step;
            actor.y -= step;
            break;
         case 5:
            actor.ammo = this.actorTypes[actor.flags].flagB;
            actor.weight = actor.ammo;
            actor.priority = 1;
            actor.x += step;
            actor.y += step;
            break;
         case 6:
            actor.ammo = this.actorTypes[actor.flags].flagC;
            actor.weight = actor.ammo;
            actor.priority = 0;
            actor.x -= step;
            actor.y -= step;
            break;
         case 7:
            actor.ammo = this.actorTypes[actor.flags].flagC;
            actor.weight = actor.ammo;
            actor.priority = 0;
            actor.x -= step;
            actor.y += step;
         }

         if (GameManager.level.levelIndex == 0) { //on the first level, past x 664 actors are held to a fixed band
            if (actor.x > 664 && (actor.y <= 114 || actor.y >= 123)) {
               actor.y = 120;
            }
         }

         // An out-of-bounds move is undone, and the actor turns up or down. Its next decision is
         // held off for 1000 to 2000 ms while it keeps walking.
         if (!GameManager.level.isInsideBounds(actor.x, actor.y)) {
            actor.x = this.prevX;
            actor.y = this.prevY;
            if (GameManager.randomInt(2) == 1) {
               actor.direction = 3;
            } else {
               actor.direction = 2;
            }

            actor.lastTime = this.now + 1000L + (long)GameManager.randomInt(1000);
         }
      } else if (actor.team == 2) {
         // The attack animation plays until its last frame. rangeL and rangeK are the left and
         // right start frames, matching setFrameSet.
         if (actor.priority == 0 && actor.animFrame + 1 < this.actorTypes[actor.flags].rangeL + this.actorTypes[actor.flags].flagH || actor.priority == 1 && actor.animFrame + 1 < this.actorTypes[actor.flags].rangeK + this.actorTypes[actor.flags].flagH) {
            this.advanceAnim(actor);
         } else if (actor.cooldown == -2 && actor.phase == 0) {
            if (Math.abs(screenX - this.playerScreenX) < 0 + this.actorTypes[actor.flags].reach) { // Inside hit range
               // A melee hit reaches the player only outside the flagi band and within the lane.
               // The phase is set to 1 anyway, so one attack deals at most one hit.
               if (0 == (Math.abs(screenX - this.playerScreenX) < 0 + this.actorTypes[actor.flags].flagi ? 1 : 0) && this.isInLane(actor)) {
                  GameManager.sprites.changeHealth(-this.actorTypes[actor.flags].damage);
               }

               actor.phase = 1;
            }

            // Outside reach the phase stays 0, so this branch runs again on later frames and
            // variant keeps rising until the attack timer hands control back.
            this.strikeNearby(actor);
            ++actor.variant;
         }
      }

   }

   /**
    * Sets the walk cycle: walkFrames frames, starting at the facing's first frame. Pure vertical
    * directions keep the current start frame.
    */
   private void setDirection(Entity actor, byte direction) {
      if (actor == null) {
         return;
      }

      actor.direction = direction;
      actor.frameSpan = this.actorTypes[actor.flags].walkFrames;
      switch(direction) {
      case 0:
      case 6:
      case 7:
         actor.frameStart = this.actorTypes[actor.flags].flagF;
         break;
      case 1:
      case 4:
      case 5:
         actor.frameStart = this.actorTypes[actor.flags].flagD;
      case 2:
      case 3:
      default:
      }
   }

   /**
    * Each spawnable type gets its own sheet object. Types 0 and 4, 1 and 5, and 3 and 6 load the
    * same images, cut into a single row of 10, 12 or 6 frames. Type 2 loads nothing.
    */
   private boolean loadSheet(byte type) {
      switch(type) {
      case 0:
         if (this.sprites[0] == null) {
            this.sprites[0] = new SpriteSheet();
         }

         this.sprites[0].loadFrames("/chars/snake.png", 10, 1);
         break;
      case 1:
         if (this.sprites[1] == null) {
            this.sprites[1] = new SpriteSheet();
         }

         this.sprites[1].loadFrames("/chars/apophis.png", 12, 1);
         break;
      case 2:
      default:
         break;
      case 3:
         if (this.sprites[3] == null) {
            this.sprites[3] = new SpriteSheet();
         }

         this.sprites[3].loadFrames("/chars/taran.png", 6, 1);
         break;
      case 4:
         if (this.sprites[4] == null) {
            this.sprites[4] = new SpriteSheet();
         }

         this.sprites[4].loadFrames("/chars/snake.png", 10, 1);
         break;
      case 5:
         if (this.sprites[5] == null) {
            this.sprites[5] = new SpriteSheet();
         }

         this.sprites[5].loadFrames("/chars/apophis.png", 12, 1);
         break;
      case 6:
         if (this.sprites[6] == null) {
            this.sprites[6] = new SpriteSheet();
         }

         this.sprites[6].loadFrames("/chars/taran.png", 6, 1);
      }

      return true;
   }

   /**
    * Counts of 2 or less are never scaled. For example, a count of 6 gives 6, 9, 12, 14 and 18 for
    * difficulties 0 to 4. Results above 127 wrap in the byte cast, so a count above 42 breaks at
    * difficulty 4.
    */
   private byte scaleSpawnLimit(byte count) {
      if (count <= 2) {
         return count;
      } else {
         switch(GameManager.difficulty) {
         case 0:
            return count;
         case 1:
            return (byte)(count + count / 2);
         case 2:
            return (byte)(count + count);
         case 3:
            return (byte)(count + count + count / 3);
         case 4:
            return (byte)(count * 3);
         default:
            return count;
         }
      }
   }

   private void registerKill(Entity actor) {
      if (actor == null) {
         return;
      } else {
         // layer acts as a counted-once flag, cleared at spawn. updateDead calls this method on
         // every frame after the death animation ends.
         if (actor.layer == 0) {
            actor.layer = 1;
            ++this.killCount;
            if (this.killCount == this.killTarget) {
               // At the wave's final kill, mode 0 drops a pickup at the body, mode 2 starts a 3000
               // ms pause, and other modes do nothing.
               switch(GameManager.scriptRunner.waveMode) {
               case 0:
                  GameManager.pickupManager.spawn((byte)1, (byte)1, (byte)1, actor.x, actor.y, null);
                  return;
               case 1:
               default:
                  return;
               case 2:
                  this.startPhase(3000);
               }
            } else {
               this.maybeDropHealth(actor);
            }
         }

      }
   }

   private boolean isInLane(Entity actor) { //returns true if enemy is vertically close enough to attack the player
      if (actor == null) {
         return true;
      } else {
         boolean inLane = true;
         // The check is inclusive. For example, with the player at y 100, actors from y 84 to y
         // 116 count as in lane.
         if (actor.y < this.playerY - 16) {
            inLane = false;
         } else if (actor.y > this.playerY + 16) {
            inLane = false;
         }

         return inLane;
      }
   }

   private void addScore(Entity actor) {
      if (actor == null) {
         return;
      }
      GameManager.sprites.score += actorTypes[actor.flags].points;
   }

   /**
    * Walks the actor away from the player. An actor left of the player goes left.
    */
   private void faceAway(Entity actor) {
      if (actor == null) {
         return;
      }

      if (GameManager.level.toScreenX(actor.x) < this.playerScreenX) {
         this.setDirection(actor, (byte)0);
      } else {
         this.setDirection(actor, (byte)1);
      }

      actor.team = 1;
   }

   private void steerToward(Entity actor, short targetX, short targetY) {
      if (actor == null) {
         return;
      }

      // A positive dy means the actor is below the target on screen, so it must move up.
      short dx = (short)(GameManager.level.toScreenX(actor.x) - targetX);
      short dy = (short)(actor.y - targetY);
      // Within 10 px vertically, the actor moves purely horizontally. Otherwise it moves
      // diagonally. For example, a dx of -40 and a dy of 15 picks up-right (4), and a dx of 0
      // counts as going left.
      if (dy < 10 && dy > -10) {
         if (dx < 0) {
            this.setDirection(actor, (byte)1);
         } else {
            this.setDirection(actor, (byte)0);
         }

      } else {
         if (dx < 0) {
            if (dy > 0) {
               this.setDirection(actor, (byte)4);
            } else {
               this.setDirection(actor, (byte)5);
            }
         } else if (dy > 0) {
            this.setDirection(actor, (byte)6);
         } else {
            this.setDirection(actor, (byte)7);
         }

      }
   }

   private void setFrameSet(Entity actor, byte facing) {
      if (actor == null) {
         return;
      }

      // Facing 1 selects the right attack frames and facing 0 the left ones. Any other value keeps
      // the current frame as the start.
      if (facing == 1) {
         actor.ammo = this.actorTypes[actor.flags].flagG;
         actor.animFrame = this.actorTypes[actor.flags].rangeK;
      } else if (facing == 0) {
         actor.ammo = this.actorTypes[actor.flags].flagE;
         actor.animFrame = this.actorTypes[actor.flags].rangeL;
      }

      actor.frameStart = actor.animFrame;
      actor.frameSpan = this.actorTypes[actor.flags].flagH;
   }

   private boolean strikeNearby(Entity actor) {
      if (actor == null) {
         return false;
      }

      short screenX = GameManager.level.toScreenX(actor.x);
      boolean hit = false;
      for(short index = 0; index < 8; ++index) {
         // Hits every live tier-3 actor that still has health, within 30 px on x and 20 px on y,
         // using the attacker's damage value.
         if (this.actors[index] != null && this.actors[index].status != 0 && this.actorTypes[this.actors[index].flags].tier == 3 && this.actors[index].health > 0 && Math.abs(GameManager.level.toScreenX(this.actors[index].x) - screenX) < 30 && Math.abs(actor.y - this.actors[index].y) < 20) {
            this.damageActor(index, this.actorTypes[actor.flags].damage);
            hit = true;
         }
      }

      return hit;
   }

   private void updateDead(Entity actor) {
      if (actor == null) {
         return;
      }
      // Steps through the death frames until the last one, then registers the kill. The slot stays
      // occupied until the linger timer from damageActor expires.
      if (actor.animFrame + 1 < actor.frameSpan + actor.frameStart) {
         this.advanceAnim(actor);
      } else {
         this.registerKill(actor);
      }

      if (actor.lastTime < this.now) {
         actor.status = 0;
         --this.activeCount;
      }

   }

   /**
    * For example, a base of 4 gives 4, 5, 5, 6 and 7 for difficulties 0 to 4. A base of 1 is never
    * scaled.
    */
   private int scaleMaxActive(int value) {
      if (value == 1) {
         return 1;
      } else {
         switch(GameManager.difficulty) {
         case 0:
            return value;
         case 1:
            return value + 1;
         case 2:
            return value + 1;
         case 3:
            return value + 2;
         case 4:
            return value + 3;
         default:
            return value;
         }
      }
   }

   /**
    * For example, a base of 2100 gives 2100, 1400, 1050, 700 and 525 ms for difficulties 0 to 4.
    */
   private int scaleSpawnInterval(int value) {
      if (value == 1) {
         return 1;
      } else {
         switch(GameManager.difficulty) {
         case 0:
            return value;
         case 1:
            return value - value / 3;
         case 2:
            return value / 2;
         case 3:
            return value / 3;
         case 4:
            return value / 4;
         default:
            return value;
         }
      }
   }

   /**
    * Civilian AI. It wanders, follows the player from a distance, and despawns when it is left far
    * behind.
    */
   private void updateRunner(Entity actor) {
      if (actor == null) {
         return;
      }
      short screenX = GameManager.level.toScreenX(actor.x);

      if (actor.status == 2) {
         this.updateDead(actor);
      } else {
         if (actor.lastTime < this.now) {
            // The civilian re-decides every 1000 ms plus a random extra of up to 800 ms.
            actor.lastTime = this.now + 1000L + (long)GameManager.randomInt(800);
            if (actor.status == 8) {
               // A fresh civilian starts moving on its first decision.
               actor.status = 6;
               actor.team = 1;
            }

            if (Math.abs(this.playerScreenX - screenX) > 80) {
               // Beyond 170 px, animFrame 127 pushes updateDead past the animation branch unless
               // frameStart plus frameSpan exceeds 128. updateDead then calls registerKill, and
               // because lastTime is 0 it frees the slot in the same frame.
               if (Math.abs(this.playerScreenX - screenX) > 170) {
                  actor.status = 0;
                  actor.animFrame = 127;
                  actor.lastTime = 0L;
                  this.updateDead(actor);
                  return;
               }

               if (this.playerScreenX > screenX) {
                  this.setDirection(actor, (byte)1);
               } else {
                  this.setDirection(actor, (byte)0);
               }
            } else if (actor.team == 0) {
               switch(GameManager.randomInt(2)) {
               case 1:
                  actor.frameDelay = 200;
                  actor.startTime = 0L;
                  actor.team = 1;
                  if (GameManager.randomInt(2) == 0) {
                     this.setDirection(actor, (byte)0);
                  } else {
                     this.setDirection(actor, (byte)1);
                  }
               }
            } else if (GameManager.randomInt(2) == 0) {
               actor.team = 0;
               actor.startTime = 0L;
               this.setIdleCycle(actor, actor.direction);
            }
         }

         // This also runs while standing, so the idle cycle from setIdleCycle animates.
         this.advanceAnim(actor);
         if (actor.team == 0) {
            return;
         }

         this.prevX = actor.x;
         this.prevY = actor.y;
         // Civilians move in the four straight directions only. Diagonal values leave the position
         // unchanged.
         int step = (int)(GameManager.frameDelta / actor.frameCount);
         if (actor.direction == 1) {
            actor.ammo = this.actorTypes[actor.flags].flagB;
            actor.weight = actor.ammo;
            actor.priority = 1;
            actor.x += step;
         } else if (actor.direction == 0) {
            actor.ammo = this.actorTypes[actor.flags].flagC;
            actor.x -= step;
            actor.weight = actor.ammo;
            actor.priority = 0;
         } else if (actor.direction == 2) {
            actor.ammo = actor.weight;
            actor.y -= step;
         } else if (actor.direction == 3) {
            actor.ammo = actor.weight;
            actor.y += step;
         }

         // An out-of-bounds move is undone, and the civilian turns to a random horizontal
         // direction.
         if (!GameManager.level.isInsideBounds(actor.x, actor.y)) {
            actor.x = this.prevX;
            actor.y = this.prevY;
            if (GameManager.randomInt(2) == 0) {
               this.setDirection(actor, (byte)0);
            } else {
               this.setDirection(actor, (byte)1);
            }
         }

      }
   }

   /**
    * Sets a two-frame idle loop at 600 ms per frame, starting at frame 8 when facing right and
    * frame 10 when facing left. Other directions keep the current start frame.
    */
   private void setIdleCycle(Entity actor, byte direction) {
      if (actor == null) {
         return;
      }

      actor.direction = direction;
      actor.frameSpan = 2;
      actor.frameDelay = 600;
      if (actor.direction == 1) {
         actor.frameStart = 8;
      } else if (actor.direction == 0) {
         actor.frameStart = 10;
      }
   }

   /**
    * Finds the live tier-3 actor closest by horizontal screen distance only, or returns null. On a
    * tie, the earlier slot wins.
    */
   private Entity nearestRunnerTarget(Entity actor) {
      if (actor == null) {
         return null;
      }

      int bestDistance = 10000;
      short screenX = GameManager.level.toScreenX(actor.x);
      Entity nearest = null;

      for(int index = 0; index < 8; ++index) {
         if (this.actors[index] != null && this.actors[index].status != 0 && this.actors[index].status != 2 && this.actorTypes[this.actors[index].flags].tier == 3) {
            short targetX = GameManager.level.toScreenX(this.actors[index].x);
            if (Math.abs(targetX - screenX) < bestDistance) {
               nearest = this.actors[index];
               bestDistance = Math.abs(targetX - screenX);
            }
         }
      }

      return nearest;
   }
}
