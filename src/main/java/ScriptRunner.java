/*
 * Runs a mission script read from a text resource, one '|'-separated command per line. readMission
 * splits the resource into lines, and execute passes them to runCommand one at a time until a
 * command pauses the script, stops it, or the lines run out. Commands load levels, drive captions
 * and sprites, set spawn values, register position triggers and start a timed stargate stage
 * machine. update is called repeatedly during play: it advances that machine, which calls execute
 * again once the player enters the gate, and it checks triggers. All effects go through the static
 * Game object and its canvas, level, effects and enemy managers.
 */
import java.io.InputStream;

public final class ScriptRunner {
   /**
    * Stage of the stargate machine run by updateStage. -2 is idle and update skips the machine. -1
    * and 0 start the full sequence, 1 to 7 announce chevrons, and 8 and 9 open the gate and wait
    * for entry. 10 and 11 are the simple variant, and 12 animates the gate built by
    * activate_sg_new.
    */
   private int stage = -2;
   /**
    * Elapsed-time deadline set by fastForward, with 0 meaning none; updateGate raises game over
    * once it has passed and clears it.
    */
   private long waitUntil = 0L;
   /**
    * Elapsed time before which updateStage does nothing, so each stage step waits out the delay
    * set by the step before it.
    */
   private long nextTick = 0L;
   /**
    * Filled by "monster|i|n" with i as the index, so i must be 0 or 1; reset sets both entries to
    * Byte.MAX_VALUE.
    */
   public byte[] monsterCounts = new byte[2];
   /**
    * Set by "monsters|n" and passed to the enemy manager's setSpawnRate; reset stores 8 here
    * without calling setSpawnRate.
    */
   public byte monstersToKill = 0;
   /**
    * Up to 200 script lines built by readMission; lineIndex is the next line to run and lineCount
    * the number of usable lines.
    */
   private String[] lines = null;
   /**
    * Four reusable trigger slots, created on the first addTrigger; only the first triggerCount of
    * them are checked by fireTriggers.
    */
   private Trigger[] triggers = null;
   private int lineIndex = 0;
   private int lineCount = 0;
   private byte triggerCount = 0;
   /**
    * Time of the next trigger check; update moves it 300 ms ahead each time it checks.
    */
   private long nextCheck = 0L;
   /**
    * Set by "setup_screen|return" so the next "activate" pauses without calling Game.resetGame;
    * cleared by activate and by start.
    */
   public boolean returnedFromCutscene = false;
   public byte spawnOdds = 0;
   public byte killAllCount = 0;
   /**
    * Chosen by activate_sg_new. Mode 1 makes updateGate cycle the front and back frames, and
    * buildStargate also adds a type-15 effect.
    */
   public byte gateMode = 0;
   /**
    * Indices into the effects manager's objects array, read by updateGate to animate the gate.
    */
   public int gateFrontId = 0;
   public int gateBackId = 0;
   public short forceSpawnX = 0;
   public short forceSpawnY = 0;
   public int pauseDuration = 0;
   /**
    * Slots 0 to 2 hold the stargate sheets, loaded once and then reused. Slots 3 and 4 are
    * replaced on every set_guy and set_guy2.
    */
   private TileSheet[] sprites = new TileSheet[5];

   /**
    * The Trigger objects are kept for reuse by addTrigger. Zeroing triggerCount is what takes them
    * out of fireTriggers.
    */
   private void clearTriggers() {
      if(this.triggers != null) {
         for(int i = 0; i < 4; ++i) {
            if(this.triggers[i] != null) {
               this.triggers[i].reset();
            }
         }
      }
      
      this.triggerCount = 0;
   }

   /**
    * Fills the next slot, reusing its object when one exists, and arms it with flag = true. Each
    * call uses one of the four slots until clearTriggers runs again, which happens through reset,
    * "load" and "setup_screen|return".
    */
   private void addTrigger(byte code, int count, String text) {
      if(this.triggers == null) {
         this.triggers = new Trigger[4];
      }

      if(this.triggers[this.triggerCount] == null) {
         this.triggers[this.triggerCount] = new Trigger();
      }

      this.triggers[this.triggerCount].code = code;
      this.triggers[this.triggerCount].count = count;
      this.triggers[this.triggerCount].text = text;
      this.triggers[this.triggerCount].flag = true;
      ++this.triggerCount;
   }

   /**
    * Restores the script-controlled values and puts the stage machine back to idle. It leaves
    * lines and lineIndex alone, so the "load" command can call it in the middle of a script and
    * execution continues on the next line.
    */
   public final void reset() {
      Game.clearLevel();
      this.clearTriggers();
      this.stage = -2;
      this.nextTick = 0L;
      this.monstersToKill = 8;
      this.spawnOdds = -2;
      this.killAllCount = 0;
      this.waitUntil = 0L;
      this.forceSpawnX = 0;
      this.forceSpawnY = 0;
      if(this.monsterCounts != null) {
         for(int i = 0; i < 2; ++i) {
            this.monsterCounts[i] = Byte.MAX_VALUE;
         }
      }

   }

   /**
    * Returns false when a command stops the script (result 1) and true when one pauses it (result
    * 2). parseLine has already advanced lineIndex, so a later execute resumes on the line after
    * the pausing command.
    */
   public final boolean execute() {
      while(this.lineIndex < this.lineCount && this.lines[this.lineIndex] != null && this.lines[this.lineIndex] != "") {
         switch(this.runCommand()) {
         case 1:
            return false;
         case 2:
            return true;
         }
      }

      // end of script: return to the menu
      GameCanvas gc;
      // The reset here sets stage back to -2, so update stops driving the stage machine once the
      // menu is shown.
      Game.removeCommands((gc = (GameCanvas) Game.m_canvas));
      this.reset();
      Game.setMenuCommands(9, gc, gc);
      ((GameCanvas)Game.m_canvas).setState((byte)9);
      Game.m_playerCharacter.mode = 0;
      Game.playMusic(0, 20);
      return true;
   }

   /**
    * Clears the game-over and cutscene flags before reading, so state left by an earlier mission
    * cannot let "activate" skip resetGame.
    */
   public final boolean start(byte mission) {
      Game.m_fGameOver = false;
      this.returnedFromCutscene = false;
      this.readMission(mission);
      return this.execute();
   }

   /**
    * Unloads the current level and requests garbage collection before building the new one, so two
    * levels are never held at once. If loadLevel throws, the half-built level is unloaded, m_level
    * is left null and false is returned.
    */
   private static boolean loadLevel(byte levelId) {
      if(Game.m_level != null) {
         Game.m_level.unload();
         Game.m_level = null;
         System.gc();
      }

      Game.m_level = new Level();

      try {
         Game.m_level.loadLevel(levelId);
         return true;
      } catch (Exception e) {
         Game.m_level.unload();
         Game.m_level = null;
         System.gc();
         return false;
      }
   }

   /**
    * Returns 0 to run the next line, 1 to stop the script and 2 to pause it. parts[0] is the
    * keyword and the rest are arguments parsed with Integer, Byte or Short.parseX. A malformed
    * number therefore throws NumberFormatException, and a missing argument throws
    * ArrayIndexOutOfBoundsException, out through execute.
    */
   private int runCommand() {
      String[] parts = this.parseLine();
      int value;
      if(parts[0].compareTo("load") == 0) {
         ((GameCanvas)Game.m_canvas).showLoading(0);
         ((GameCanvas)Game.m_canvas).setState((byte)0);
         this.reset();
         this.clearTriggers();
         // Example: "load|3" passes level 3; the argument is cast to byte, so only values from
         // -128 to 127 keep their value.
         if(!loadLevel((byte)Integer.parseInt(parts[1]))) {
            ((GameCanvas)Game.m_canvas).endLoading();
            Game.showFailure("Failed to load Level");
            Game.setProgressText("Failed Level Load");
            return 1;
         }

         // Level.loadLevel reports its own failure through Game.showFailure, which drops the
         // canvas: the script pauses there and leaves the Error screen up.
         if(Game.m_canvas == null) return 2;
         ((GameCanvas)Game.m_canvas).endLoading();
         Game.setProgressText("Finished Level Load");
         return 0;
      } 
      if(parts[0].compareTo("activate_sg") == 0) {
         Game.setProgressText("Activating SG");
         // Stage -1 starts the full chevron sequence on the next update whose time has come.
         this.stage = -1;
         return 0;
      } 
      else if(parts[0].compareTo("set_status") == 0) {
         value = Integer.parseInt(parts[1]);
         Game.m_playerCharacter.setActionState(value);
         return 0;
      } 
      else if(parts[0].compareTo("activate_sg_simple") == 0) {
         Game.setProgressText("Activating SG Simple");
         this.stage = 10;
         return 0;
      } 
      else if(parts[0].compareTo("activate_sg_off") == 0) {
         Game.setProgressText("Activating SG OFF");
         // Stage -2 halts the machine; tile state 1 is the same state that stage -1 and "Stargate
         // closed" set.
         this.stage = -2;
         Game.m_level.setTileState((short)Game.m_level.specialTileIndex, (byte)1);
         return 0;
      } 
      else if(parts[0].compareTo("activate_sg_no_touch") == 0) {
         Game.setProgressText("Activating SG NT");
         this.stage = -2;
         // Removes type-15 effects, the kind buildStargate adds in mode 1.
         Game.m_effectsManager.removeByType((byte)15);
         return 0;
      } 
      else if(parts[0].compareTo("activate_sg_new") == 0) {
         Game.setProgressText("Activating SG New");
         // Format is "activate_sg_new|x|y|mode"; stage 12 then sends every update to updateGate.
         if(!this.buildStargate(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]))) {
            return 1;
         }

         this.stage = 12;
         return 0;
      } 
      else if(parts[0].compareTo("ignorekeys") == 0) {
         Game.m_caption.setDisplayTime(700);
         return 0;
      } 
      else if(parts[0].compareTo("activate") == 0) {
         Game.setProgressText("Activate");
         // In display state 8, after a cutscene return, or once resetGame succeeds, the script
         // pauses here for play. Otherwise it stops.
         if(Game.m_displayState != 8 && !this.returnedFromCutscene && !Game.resetGame()) {
            return 1;
         }

         this.returnedFromCutscene = false;
         Game.resetTimer();
         Game.m_playerCharacter.resetInput();
         return 2;
      } else if(parts[0].compareTo("monsters") == 0) {
         Game.setProgressText("Set MonstersToKill");
         this.monstersToKill = Byte.parseByte(parts[1]);
         Game.m_enemyManager.setSpawnRate(this.monstersToKill);
         return 0;
      } 
      else if(parts[0].compareTo("mod_health") == 0) {
         Game.m_playerCharacter.takeDamage(Integer.parseInt(parts[1]));
         return 0;
      } 
      else if(parts[0].compareTo("force_spawn_xy") == 0) {
         this.forceSpawnX = Short.parseShort(parts[1]);
         this.forceSpawnY = Short.parseShort(parts[2]);
         return 0;
      } 
      else if(parts[0].compareTo("monster") == 0) {
         value = Integer.parseInt(parts[1]);
         // Example: "monster|1|20" sets monsterCounts[1] to 20.
         this.monsterCounts[value] = Byte.parseByte(parts[2]);
         return 0;
      } 
      else if(parts[0].compareTo("setup_screen") == 0) {
         // Any other setup_screen argument falls through to the final return 0 and does nothing.
         if(parts[1].compareTo("cutscene") == 0) {
            ((GameCanvas)Game.m_canvas).setState((byte)8);
            return 0;
         }

         if(parts[1].compareTo("return") == 0) {
            Game.setMenuCommands(0, (GameCanvas)Game.m_canvas, (GameCanvas)Game.m_canvas);
            ((GameCanvas)Game.m_canvas).setState((byte)0);
            this.clearTriggers();
            this.returnedFromCutscene = true;
            return 0;
         }
      }
      else if(parts[0].compareTo("set_pic") == 0) {
         if(Game.m_caption == null) {
            Game.m_caption = new Caption();
         }

         Game.m_caption.showImage(Integer.parseInt(parts[1]));
         return 0;
      } 
      else if(parts[0].compareTo("set_text") == 0) {
    	  int delay = 0;
         // The delay is optional: "set_text|Hello|500" passes 500, while "set_text|Hello" passes
         // 0. The text itself cannot contain '|', since parseLine splits on it.
         if(parts.length == 3) {
            delay = Integer.parseInt(parts[2]);
         }

         if(Game.m_caption == null) {
            Game.m_caption = new Caption();
         }

         Game.m_caption.showText(parts[1], delay);
         return 0;
      }
      else if(parts[0].compareTo("set_guy") == 0) {
         // Format is "set_guy|image|x|y|mode|offset" and uses sprite slot 3; a failed spawn stops
         // the script.
         if(!this.setupGuy(3, parts)) {
            return 1;
         }

         return 0;
      } 
      else if(parts[0].compareTo("set_guy2") == 0) {
         if(!this.setupGuy(4, parts)) {
            return 1;
         }

         return 0;
      } 
      else if(parts[0].compareTo("set_kill_all") == 0) {
         this.killAllCount = Byte.parseByte(parts[1]);
         return 0;
      } 
      else if(parts[0].compareTo("set_spawn_odds") == 0) {
         this.spawnOdds = Byte.parseByte(parts[1]);
         return 0;
      } 
      else if(parts[0].compareTo("set_player_xy") == 0) {
         Game.setProgressText("Set Player XY");
         short x = Short.parseShort(parts[1]);
         short y = Short.parseShort(parts[2]);
         // The same point goes to the level spawn and to the player, so the player starts where a
         // respawn would put them.
         Game.m_level.setSpawn(x, y);
         Game.m_playerCharacter.setPosition(x, y);
         return 0;
      } 
      else if(parts[0].compareTo("set_midi") == 0) {
         Game.playMusic(Integer.parseInt(parts[1]), 10);
         return 0;
      }
      else if(parts[0].compareTo("set_type") == 0) {
         if(Game.m_caption == null) {
            Game.m_caption = new Caption();
         }

         Game.m_caption.setPhase(Byte.parseByte(parts[1]));
         return 0;
      } 
      else if(parts[0].compareTo("trigger") == 0) {
         // Format is "trigger|kind|x|text", where x is the player posX at which the trigger fires.
         // Example: "trigger|say|120|Hi" fires once posX reaches 120. parts[2] is parsed before
         // the kind is checked, and an unknown kind falls through to return 0.
         value = Integer.parseInt(parts[2]);
         if(parts[1].compareTo("say") == 0) {
            this.addTrigger((byte)0, value, parts[3]);
            return 0;
         }

         if(parts[1].compareTo("message") == 0) {
            this.addTrigger((byte)1, value, parts[3]);
            return 0;
         }

         if(parts[1].compareTo("sound") == 0) {
            // fireTrigger has no case for code 2, so a sound trigger is only disarmed when it
            // fires.
            this.addTrigger((byte)2, value, parts[3]);
            return 0;
         }

         if(parts[1].compareTo("monsters") == 0) {
            this.addTrigger((byte)3, value, parts[3]);
            return 0;
         }
      } 
      else {
         System.err.println((new StringBuffer()).append("Unknown Command In Script! : ").append(parts[0]).toString());
         return 0;
      }

      return 0;
   }

   // splits the current script line at '|' and advances to the next line
   private String[] parseLine() {
      // The first pass counts the '|' characters to size the array. Example: "set_player_xy|40|96"
      // has 2 pipes and gives 3 parts. Empty fields are kept, so "a||b" gives "a", "" and "b", and
      // a trailing '|' adds an empty last part.
      int count = 0;

      int pipe;
      for(pipe = this.lines[this.lineIndex].indexOf("|", 0); pipe >= 0; pipe = this.lines[this.lineIndex].indexOf("|", pipe)) {
         ++count;
         ++pipe;
      }

      String[] parts = new String[count + 1];
      int start = 0;
      pipe = this.lines[this.lineIndex].indexOf("|", 0);
      int part = 0;

      for(; pipe >= 0; pipe = this.lines[this.lineIndex].indexOf("|", start)) {
         parts[part] = new String(this.lines[this.lineIndex].substring(start, pipe));
         start = pipe + 1;
         ++part;
      }

      pipe = this.lines[this.lineIndex].length();
      parts[part] = new String(this.lines[this.lineIndex].substring(start, pipe));
      // Consuming the line here means every runCommand call uses up exactly one line, whatever its
      // result.
      ++this.lineIndex;
      return parts;
   }

   /**
    * Drops the old sheet in the slot and requests garbage collection before loading
    * "/chars/<imageId>.png". Mode 1 spawns effect kind 6 with subtype 1 and any other mode uses
    * kind 16, the kind used for the gate pieces. A negative id from spawn makes this return false.
    */
   private boolean spawnSprite(int slot, int imageId, int x, int y, byte mode, int offset) {
      this.sprites[slot] = null;
      System.gc();
      this.sprites[slot] = new TileSheet();
      this.sprites[slot].loadImage((new StringBuffer()).append("/chars/").append(imageId).append(".png").toString());
      int id = 0;
      if(mode == 1) {
         if((id = Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)6, (short)x, (short)y, this.sprites[slot])) < 0) {
            return false;
         }

         Game.m_effectsManager.setSubtype(id, (byte)1);
      } 
      else if((id = Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)16, (short)x, (short)y, this.sprites[slot])) < 0) {
         return false;
      }

      Game.m_effectsManager.shiftPosition(id, (short)offset);
      return true;
   }

   private boolean setupGuy(int slot, String[] parts) {
      return this.spawnSprite(slot, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Byte.parseByte(parts[4]), Integer.parseInt(parts[5]));
   }

   /**
    * Example with x=100, y=200: base at (100,200), front at (92,175), back at (107,178), and in
    * mode 1 a type-15 effect at (107,175). It returns true on every path, so activate_sg_new never
    * stops the script because of it.
    */
   private boolean buildStargate(int x, int y, int mode) {
      if(this.sprites[0] == null) {
         this.sprites[0] = new TileSheet();
         this.sprites[0].loadImage("/chars/gate_front.png");
         this.sprites[0].setGrid((byte)5, (byte)1);
      }

      if(this.sprites[1] == null) {
         this.sprites[1] = new TileSheet();
         this.sprites[1].loadImage("/chars/gate_back.png");
         this.sprites[1].setGrid((byte)5, (byte)1);
      }

      if(this.sprites[2] == null) {
         this.sprites[2] = new TileSheet();
         this.sprites[2].loadImage("/chars/gate_base.png");
      }

      this.gateMode = (byte)mode;
      int baseId = Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)16, (short)x, (short)y, this.sprites[2]);
      Game.m_effectsManager.shiftPosition(baseId, (short)-40);
      this.gateFrontId = Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)16, (short)(x - 8), (short)(y - 25), this.sprites[0]);
      Game.m_effectsManager.shiftPosition(this.gateFrontId, (short)-9);
      Game.m_effectsManager.setFrame(this.gateFrontId, (byte)4);
      this.gateBackId = Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)16, (short)(x + 7), (short)(y - 22), this.sprites[1]);
      Game.m_effectsManager.shiftPosition(this.gateBackId, (short)5);
      Game.m_effectsManager.setFrame(this.gateBackId, (byte)4);
      if(mode == 1) {
         Game.m_effectsManager.spawn((byte)1, (byte)1, (byte)15, (short)(x + 7), (short)(y - 25), null);
      }

      return true;
   }

   private boolean updateGate() {
      // Rescheduling 300 ms ahead makes updateStage enter this method at most about three times a
      // second.
      this.nextTick = Game.getElapsedMillis() + 300L;
      if(this.gateMode == 1) {
         Sprite front = Game.m_effectsManager.objects[this.gateFrontId];
         Sprite back = Game.m_effectsManager.objects[this.gateBackId];
         // The value wraps at cols - 1; with an image of 5 columns it cycles 0, 1, 2, 3.
         front.direction = (byte)((front.direction + 1) % (front.image.cols - 1));
         back.direction = (byte)((back.direction + 1) % (back.image.cols - 1));
      }

      // The fastForward deadline is checked only here, so it can raise game over only while stage
      // is 12.
      if(this.waitUntil != 0L && this.waitUntil < Game.getElapsedMillis()) {
         Game.m_fGameOver = true;
         this.waitUntil = 0L;
      }

      return true;
   }

   private boolean updateStage() {
      // Until nextTick passes, the current stage waits; returning true keeps update checking
      // triggers.
      if(this.nextTick > Game.getElapsedMillis()) {
         return true;
      }
      
      if(this.stage == 12) {
         return this.updateGate();
      } 	
      else {
          switch(this.stage) {
          case -1:
             Game.m_level.setTileState((short)Game.m_level.specialTileIndex, (byte)1);
             Game.stopPlayback();
             this.nextTick = Game.getElapsedMillis() + 1500L;
             this.stage = 0;
             return true;
          case 0:
        	 ((GameCanvas)Game.m_canvas).showHint("Proceed to Stargate...", 0);
             this.nextTick = Game.getElapsedMillis() + 4000L;
             Game.playSound(98);
             ++this.stage;
             return true;
          case 8:
             Game.m_level.setTileState((short)Game.m_level.specialTileIndex, (byte)2);
             ((GameCanvas)Game.m_canvas).showHint("Enter Stargate!", 5700);
             this.nextTick = Game.getElapsedMillis() + 6000L;
             this.stage = 9;
             Game.playSound(99);
             return true;
          case 9:
             // Mode 2 is set by fastForward; any other mode at the end of the 6000 ms wait counts
             // as missing the gate.
             if(Game.m_playerCharacter.mode != 2) {
                 ((GameCanvas)Game.m_canvas).showHint("Stargate closed", 0);
                 Game.m_level.setTileState((short)Game.m_level.specialTileIndex, (byte)1);
                 this.nextTick = Game.getElapsedMillis() + 4000L;
                 // Returning to -1 replays the whole sequence, including every chevron, after a
                 // 4000 ms pause.
                 this.stage = -1;
                 return true;
             }

             // Resumes the script on the line after the pausing command; a false result makes
             // update skip triggers on this call.
             return this.execute();
          case 10:
             this.stage = 11;
             this.nextTick = Game.getElapsedMillis() + 5000L;
             Game.m_level.setTileState((short)Game.m_level.specialTileIndex, (byte)2);
             ((GameCanvas)Game.m_canvas).showHint("Enter Stargate!", 5700);
             return true;
          // Stage 11 only leaves through fastForward, which moves it to 9.
          case 11:
        	  return true;
          // Stages 1 to 7 land here. Example: stage 3 shows "Chevron 3 engaged." and plays sound
          // 102; stage 7 shows "locked." with sound 106. Each step waits 2800 ms and then moves to
          // the next stage, so stage 7 leads to 8.
          default:
              try {
                  // "Chevron ".length() is 8, so the label is cut back to that prefix before the
                  // number is added; any exception from the cut is ignored.
                  Game.m_chevronLabel.delete("Chevron ".length(), Game.m_chevronLabel.length()); 
              } catch (Exception e) {}
              
              Game.m_chevronLabel.append(this.stage);
              if(this.stage == 7) {
            	  Game.m_chevronLabel.append(" locked.");
              }
              else {
                  Game.m_chevronLabel.append(" engaged.");
              }
              
              ((GameCanvas)Game.m_canvas).showHint(Game.m_chevronLabel.toString(),2500);
              Game.playSound(100 + (this.stage - 1));
              this.nextTick = Game.getElapsedMillis() + 2800L;
              ++this.stage;
              return true;
          }
      }
      
   }

   /**
    * Example: at stage 11 this jumps to stage 9 with a 6000 ms wait, and since mode is now 2,
    * stage 9 then resumes the script. It always returns true.
    */
   public final boolean fastForward() {
      Game.m_playerCharacter.mode = 2;
      if(this.stage == 11) {
         this.nextTick = Game.getElapsedMillis() + 6000L;
         this.stage = 9;
         Game.playSound(99);
      } 
      else if(Game.m_level.specialTileIndex == -1 && this.waitUntil == 0L) {
         Game.playSound(99);
         this.waitUntil = Game.getElapsedMillis() + 2200L;
      }

      return true;
   }

   /**
    * Clearing flag makes each trigger fire once until addTrigger arms its slot again. The method
    * always returns true.
    */
   private boolean fireTrigger(int index) {
      switch(this.triggers[index].code) {
      case 0:
    	  ((GameCanvas)Game.m_canvas).showMessage(this.triggers[index].text, 0);
    	  break;
      case 1:
    	  ((GameCanvas)Game.m_canvas).showHint(this.triggers[index].text, 0);
    	  break;
      case 3:
          // The trigger text must parse as a byte, for example "trigger|monsters|300|4".
          Game.m_enemyManager.setSpawnRate(Byte.parseByte(this.triggers[index].text));
    	  break;
      }

      this.triggers[index].flag = false;
      return true;
   }

   /**
    * Reads one byte at a time with one byte of lookahead in next, so a line feed can see whether
    * the following line starts with '#'. Carriage returns are dropped and a zero byte ends the
    * read. A '#' on the very first line is not skipped, because the check happens only after a
    * line feed. Read errors are treated as end of input.
    */
   private boolean readMission(byte mission) {
      InputStream stream = SaveStore.openResource((new StringBuffer()).append("/mission_").append(mission).append(".txt").toString());
      this.lines = new String[200];
      this.lines[0] = "";
      int line = 0;

      boolean skipLine = false;
      int current;
      try {
         current = stream.read();
      } catch (Exception e) {
         current = -1;
      }

      int next;
      while(current != -1) {
         try {
            next = stream.read();
         } catch (Exception e) {
            next = -1;
         }

         char ch;
         if((ch = (char)current) == 13 || ch == 10 || ch == 0) {
            if(ch == 10) {
               skipLine = false;
               // A final line feed still opens an empty line; lineCount then leaves that empty
               // line out.
               if(next == -1) {
                  ++line;
                  this.lines[line] = "";
                  break;
               }

               // lines starting with '#' are comments
               if((char)next == 35) {
                  skipLine = true;
               }

               // A skipped comment line does not advance line, so the following line goes into the
               // next free slot. Example: "a\n#c\nb" gives lines "a" and "b".
               if(!skipLine) {
                  ++line;
                  this.lines[line] = "";
               }
            } else if(ch == 0) {
               break;
            }
         } else if(!skipLine) {
            this.lines[line] = (new StringBuffer()).append(this.lines[line]).append(ch).toString();
         }

         current = next;
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      this.lineCount = this.lines[line].length() > 0 ? line + 1 : line;
      this.lineIndex = 0;
      return true;
   }

   /**
    * Every armed trigger whose threshold posX has reached fires, so several can fire in one check.
    * fireTrigger always returns true, so the loop visits all of them.
    */
   private boolean fireTriggers() {
      boolean ok = true;

      for(int i = 0; i < this.triggerCount; ++i) {
         // Triggers fire at most every 300 ms, and only in display state 0.
         if(this.triggers[i].flag && Game.m_playerCharacter.posX >= this.triggers[i].count && !(ok = this.fireTrigger(i))) {
            return false;
         }
      }

      return ok;
   }

   /**
    * The stage machine is skipped while stage is -2. A false result from updateStage can only come
    * from execute at stage 9, and it skips the trigger check for that call.
    */
   public final void update() {
      boolean running = false;
      if(this.stage != -2 && !(running = this.updateStage())) {
         return;
      }
      else if(this.nextCheck < Game.getElapsedMillis()) {
         this.nextCheck = Game.getElapsedMillis() + 300L;
         if(Game.m_displayState == 0) {
            this.fireTriggers();
         }
      }
      
   }
}
