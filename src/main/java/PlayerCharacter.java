import javax.microedition.lcdui.Graphics;

/**
 * The player character: movement, shooting, health and animation.
 */
public final class PlayerCharacter {
    // Weapon variables
    public short fireDelay;  // Delay between shots
    public short ammo;
    public short maxAmmo;
    public short reloadAmount;  // reload
    public byte weaponType;

    public short posX;
    public short posY;
    public int health;
    public byte mode;
    public Node sprite;
    public TileSheet animation;
    public short fireCount;
    public boolean[] keysDown;
    public byte facing;
    public byte lastFacing ;
    public byte animState;
    public byte actionState;
    public boolean firing;
    public boolean gateUnlocked;
    
    /**
     * Milliseconds between animation frames. render sets 400 when standing and 150 when walking;
     * takeDamage sets 500 for the death animation.
     */
    private short frameInterval;
    
    // Timing
    public long nextStepTime;
    /**
     * Zero means no reload is pending; showReloading and update both rely on that.
     */
    public long reloadUntil;
    public long nextFrameTime;

    /**
     * Despite its name this counter is drawn as the score; fire() increments shotsTaken instead.
     */
    public int shotsFired;     // Shown as the score
    public int shotsTaken;     // Counts shots fired
    public int hits;           // Hit counter
    public int misses;         // Miss counter
    
    public int frameIndex;
    public int frameStart;
    public int frameCount;
    /**
     * Also the pixel width of the health bar, since health is drawn one pixel per point.
     */
    private static int maxHealth = 50;
    
    /**
     * While this is at or after the current time, key presses on the game-over screen are ignored.
     */
    public long lockUntil; // Input lock timer - prevents input for a period


    /**
     * health is not set here and starts at 0, so takeDamage ignores every call until resetValues
     * sets it to 50.
     */
    public PlayerCharacter() {
    	fireDelay = 0;
    	ammo = 100;
    	maxAmmo = 250;
    	reloadAmount = 100;  // reload
    	weaponType = 7;
    	mode = 0;
    	sprite = new Node();
    	animation = null;
    	fireCount = 0;
    	// Index order: up, down, left, right, fire.
    	keysDown = new boolean[5];
    	facing = 1;
    	lastFacing = 1;
    	animState = 0;
    	actionState = 0;
    	firing = false;
    	frameInterval = 150;
    	// Timing
    	lockUntil = 0;
    	nextStepTime = 0;
    	reloadUntil = 0;
    	nextFrameTime = 0;
    	
    	shotsFired = 0;
    	shotsTaken = 0;
    	hits = 0;
    	misses = 0;
    	
    	frameIndex = 0;
    	frameStart = 0;
    	frameCount = 0;
    	sprite.kind = 0;
    }

    /**
     * Loads the player sprite sheet.
     */
    public final void loadSprite() {
        animation = new TileSheet();

        // The sheet has 22 frames: walk right 0-3, walk left 4-7, death 9-12 or 14-17, stand right
        // 18-19, stand left 20-21.
        animation.loadFrames("/chars/jack.png", 22, 1);

    }

    /**
     * Restores ammo, counters and health for a new attempt. Facing, mode and animation state are
     * left to resetState.
     */
    public final void resetValues() {
    	ammo = 100;
    	reloadAmount = 100;
    	frameInterval = 150;
    	reloadUntil = 0;
    	shotsFired = 0;
    	shotsTaken = 0;
    	hits = 0;
        misses = 0;
        // Matches maxHealth. If the two differ, a fresh player starts below full or with a bar
        // wider than its frame.
        health = 50;
        actionState = 0;
        fireCount = 0;
    	
    }

    /**
     * Resets all directional input flags and forces animation back to idle state.
     */
    public final void resetInput() {
        for(int i = 0; i < keysDown.length; i++) {
            this.keysDown[i] = false;
        }

        this.markFrameDirty();
        this.animState = 0;  // Reset to idle (standing still)
    }

    /**
     * Does nothing while a reload is already pending; update finishes the reload once reloadUntil
     * passes.
     */
    private void showReloading() {
    	if(reloadUntil != 0)
    		return;
        ((GameCanvas)Game.m_canvas).showMessage("Reloading...", 2000);
        // The reload takes as long as the message shows, 2000 ms.
        reloadUntil = Game.getElapsedMillis() + 2000;
    }
    
    private void fire() {
    	// nextStepTime enforces fireDelay between shots.
    	if(nextStepTime > Game.getElapsedMillis()) return;
    	// An empty weapon starts a reload instead of firing, so the shot is neither counted nor
    	// delayed.
    	if(ammo < 1) {
    		showReloading();
    		return;
    	}
    	// Checked before any counter changes, so a shot with no level costs no ammo and starts no
    	// delay.
    	if(Game.m_level == null)
    		return;
    	
    	nextStepTime = Game.getElapsedMillis() + (long)fireDelay;
    	shotsTaken += 1;
    	ammo--;
    	
        // Kept so the frame is refreshed at once only if aiming turned the player.
        byte previousFacing = this.facing;

        // An offsetX of 10000 from nearestActorOffset is treated as no actor in range, in both
        // checks below.
        Offset closeRange;
        // Auto-aim at close range
        if((closeRange = Game.m_enemyManager.nearestActorOffset(posX, posY, (short)16)).offsetX != 10000 
        	&& Game.m_level.overlapsBox((short)(posX + closeRange.offsetX), posY, (byte)30)) {
            // Close range only turns the player; the shot is the plain horizontal one spawned at
            // the end.
            if(closeRange.offsetX > 0) {
                facing = 1;    //right
            } else {
                facing = 0;    //left
            }

        } else {
            Offset targetOffset;
            // Auto-aim at longer range
            if((targetOffset = Game.m_enemyManager.nearestActorOffset(posX, posY, (short)80)).offsetX != 10000 
            		&& Game.m_level.overlapsBox((short)(posX + targetOffset.offsetX), posY, (byte)0)) {   
                if(targetOffset.offsetX > 0) {
                    facing = 1;
                    // Four diagonal shot kinds: 4 and 5 aim right, 6 and 7 aim left; the negative
                    // offsetY ones (4 and 6) aim up.
                    if(targetOffset.offsetY < 0) {
                        // Diagonal shots return here and skip the frame refresh at the end, so the
                        // turn shows at the next timed frame step.
                        Game.m_effectsManager.spawn((byte)4, (byte)0, weaponType, posX, posY, null);
                        return;
                    }

                    Game.m_effectsManager.spawn((byte)5, (byte)0, weaponType, posX, posY, null);
                    return;
                }

                facing = 0;
                if(targetOffset.offsetY < 0) {
                    Game.m_effectsManager.spawn((byte)6, (byte)0, weaponType, posX, posY, null);
                    return;
                }

                Game.m_effectsManager.spawn((byte)7, (byte)0, weaponType, posX, posY, null);
                return;
            }
        }

        // Projectiles only travel left or right, so a vertical facing falls back to the last
        // horizontal one.
        if (facing == 2 || facing == 3) {   // Facing up or down: use the last horizontal facing
        	facing = lastFacing;
        }

        // Spawn the projectile
        Game.m_effectsManager.spawn(facing, (byte)0, weaponType, posX, posY, null);
        if(previousFacing != facing) {
        	markFrameDirty();
        }    
    }

    /**
     * Plays a range once and holds its last frame; render uses it only for animState 3.
     */
    private void advanceFrameForward() {
        if (nextFrameTime < Game.getElapsedMillis()) {
        	// Stops on the last frame instead of wrapping, so the death animation holds its final
        	// pose.
        	if (frameIndex + 1 == frameStart + frameCount)
        		return;
        			
            frameIndex = ((frameIndex + 1) - frameStart) % frameCount + frameStart;
            nextFrameTime = Game.getElapsedMillis() + (long)frameInterval;
        }
    }
    /**
     * Looping step for every other animState. When render switches to a new range, abs keeps the
     * result inside it: index 0, start 20, count 2 gives 21.
     */
    private void advanceFrame() {
        if (nextFrameTime < Game.getElapsedMillis()) {
            // Loops within the range frameStart to frameStart + frameCount - 1. Example: start 4,
            // count 4, index 7 gives 4. frameCount must not be 0.
            frameIndex = Math.abs(((frameIndex + 1) - frameStart) % frameCount) + frameStart;	
            nextFrameTime = Game.getElapsedMillis() + (long)frameInterval;
        }
    }

    /**
     * Per-frame update: finishes a pending reload, moves the player,
     * checks collision and keeps the camera on the player.
     */
    public final void update() {
    	// Finish a pending reload
    	if(reloadUntil != 0) {
    		// The reload finishes about 2000 ms after showReloading is called.
    		if(reloadUntil < Game.getElapsedMillis()) {
    			reload();
    			reloadUntil = 0;
    		}
    	}
    	
    	// Saved so a blocked move can be undone below.
    	short oldX = posX;
    	short oldY = posY;
    	// Opposite keys cancel out, and two perpendicular keys move on both axes in one update.
    	if(keysDown[0]) {
    		// Speed follows frame time: a delta of 45 ms moves 3 pixels. A delta under 15 ms moves
    		// nothing.
    		posY -= (short)(Game.m_frameDelta / 15);
    	}
    	if(keysDown[1]) {
    		posY += (short)(Game.m_frameDelta / 15);
    	}

    	if(keysDown[2]) {
    		posX -= (short)(Game.m_frameDelta / 15);
    	}
    	if(keysDown[3]) {
    		posX += (short)(Game.m_frameDelta / 15);
    	}

    	// Hard-coded collision on level 0
    	if(Game.m_level.levelId == 0) {
	        // On level 0, beyond x 664 the player is snapped to y 118 unless already between 115
	        // and 122.
	        if(posX > 664) {
	        	if(!(posY > 114 && posY < 123)) {
	        		posY = 118;
	        	}
	        }
    	}

    	// A blocked move reverts both axes, so the player cannot slide along walls.
    	if(!Game.m_level.isPassable(posX, posY)) {
    		posX = oldX;
    		posY = oldY;
    	}

    	// Center screen around player position (posY - 32 offset for character position)
    	Game.m_level.followTarget(posX, (short)(posY - 32), (short)0);
    	// amount is set to posY so the draw queue can order sprites by depth.
    	sprite.amount = posY;
    	// Queued on every update, including the one setPosition runs.
    	Game.m_drawQueue.insert(sprite);
    }

    private void markFrameDirty() {
        // Any value below the current time makes the next advance happen at once.
        nextFrameTime = 1;
    }

    /**
     * Also picks the frame range and advances the animation, so the animation only moves while the
     * player is drawn.
     */
    public final void render(Graphics g) {
        // Mode 2 hides the player entirely; takeDamage also ignores hits in this mode.
        if(mode == 2) return;  

        if((keysDown[0] ||
        	keysDown[1] ||
        	keysDown[2] ||
        	keysDown[3])  && animState != 1) {
        	this.markFrameDirty();
        	animState = 1;
        } 
        // Only states 0 and 1 set a range here; state 3 keeps the one startAnimation chose.
        switch(animState) {
        case 0:    // standing
        	frameInterval = 400;
        	// Up and down have no frames of their own and reuse the range of the last horizontal
        	// facing.
        	switch(facing) {
        	case 0:
        		frameCount = 2;
        		frameStart = 20;
        		break;
        	case 1:
        		frameCount = 2;
        		frameStart = 18;
        		break;
        	case 2:
        	case 3:
        		if(lastFacing == 0) {
        			frameCount = 2;
        			frameStart = 20;
        		} else {
        			frameCount = 2;
        			frameStart = 18;
        		}
        		break;
        	}
        	break;
        case 1:  // walking    
        	frameInterval = 150;
        	switch(facing) {
        	case 0:
        		frameCount = 4;
        		frameStart = 4;
        		break;
        	case 1:
        		frameCount = 4;
        		frameStart = 0;
        		break;
        	case 2:
        	case 3:
        		if(lastFacing == 0) {
        			frameCount = 4;
        			frameStart = 4;
        		} else {
        			frameCount = 4;
        			frameStart = 0;
        		}
        		break;
        	}
        	break;
        }
         
        // Animation state 3 plays once and holds; every other state loops.
        switch(animState) {
        case 3:
        	advanceFrameForward();
        	break;
        default:
        	advanceFrame();
        	break;
        }
        Offset screenPos = Game.m_level.toScreenPoint(posX, posY);
        animation.drawFrame(g, screenPos.offsetX, screenPos.offsetY, frameIndex, 0, true);
    }

    public final void drawHud(Graphics g) {
        g.setClip(0, 0, Game.m_screenWidth, Game.m_screenHeight);
        g.setColor(200, 0, 0);
        // Health is drawn one pixel per point, against a frame maxHealth pixels wide.
        g.fillRect(3, 3, health, 6);
        g.setColor(255, 0, 0);
        g.drawRect(3, 3, maxHealth, 6);    
        if(Game.m_level.levelId == 4) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }

        g.drawString(ammo+"", Game.m_screenWidth - 23, 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Sets the player's action state (mission complete, failed, etc).
     * @param state The action state value
     */
    public final void setActionState(int state) {
    	// Stored as a byte, so only values from -128 to 127 survive unchanged.
    	actionState = (byte)state; 
    }

    /**
     * Inflicts or restores health to the player based on damage parameter.
     * - Non-negative damage: heals up to maxHealth
     * - Negative damage: applies damage; at 0 health starts the death animation and the game-over state
     * 
     * @param damage Positive for healing, negative for damage
     */
    public final void takeDamage(int damage) {
    	if(mode == 2)
            return;

        // Once dead, health changes are ignored, so death is processed only once.
        if(health <= 0) return;
        // Health changes before the sign check; the clamps below correct any overshoot in either
        // direction.
        health += damage;
        if(damage < 0) {
        	// Example: health 5 and damage -8 give -3, which is clamped to 0.
        	if(health < 1) {
        		health = 0;
                // resetInput sets animState to 0, so it must run before startAnimation sets 3, or
                // the death animation is lost.
                this.resetInput();
                startAnimation();

                Game.playSound(22);

                GameCanvas canvasRef;    // Switch the canvas to the game-over state and its commands
                // Commands are swapped before the canvas enters state 9.
                Game.removeCommands(canvasRef = (GameCanvas)Game.m_canvas);
                Game.setMenuCommands(9, canvasRef, canvasRef);
                ((GameCanvas)Game.m_canvas).setState((byte)9);
                // Input stays locked for 2600 ms after death, long enough for the death animation
                // at 500 ms per frame.
                lockUntil = Game.getElapsedMillis() + 2600L; 
                // Overrides the immediate step that startAnimation requested, so the first death
                // frame also holds for 500 ms.
                frameInterval = 500;
                nextFrameTime = Game.getElapsedMillis() + 500;
        	} else {
                // Shows a random pain message
                switch(Game.randomInt(3)) 
        		{ case 0:
        		((GameCanvas)Game.m_canvas).showMessage("Ouch!", 0);
        		break;
        		
        		case 1: 
        			((GameCanvas)Game.m_canvas).showMessage("Ahhh!", 0); 
        			break;	
        		case 2: 
        			((GameCanvas)Game.m_canvas).showMessage("Urgh!", 0); 
        			break;
        		}
                Game.vibrate(200);
        	}
        } else {
            // Damage 0 lands here too. Example: 45 plus 10 gives 55, clamped to 50.
            if(health > maxHealth) {
                health = maxHealth;
            }
        }
    }
    
    public final void countHit() {
        hits++;
    }

    /**
     * Increments the miss counter.
     */
    public final void countMiss() {
        misses++;
    }

    /**
     * Sets the player's position to the specified coordinates
     * and runs an update so the camera follows.
     * @param posX New X position in scene coordinates
     * @param posY New Y position in scene coordinates
     */
    public final void setPosition(short posX, short posY) {
    	this.posX = posX;
    	this.posY = posY;
        this.update();
    }

    /**
     * Checks if player is near a position (within specified range).
     * @param x Target x coordinate
     * @param y Target y coordinate
     * @param range Radius to check within
     * @return true if player is within range
     */
    public final boolean isNear(short x, short y, short range) {
    	short dx, dy;
        // x is compared after conversion to screen coordinates and y in scene coordinates; both
        // differences must be strictly under range.
        if((dx = (short)Math.abs(Game.m_level.toScreenX(x) - Game.m_level.toScreenX(posX))) < 
        		range) {
        	dy = (short)Math.abs(y - posY);
        	if(dy < range)
                return true;
        }

        return false;
    }

    private void startAnimation() {
        animState = 3;
        frameCount = 4;
        // Facing up or down dies toward the last horizontal facing, as render draws it.
        switch(facing > 1 ? lastFacing : facing) {
        case 1:
        case 2:
            frameStart = 9;
            break;
        case 0:
        case 3:
            frameStart = 14;
            break;
        default:
            frameStart = 9;
            break;
        }
        frameIndex = frameStart;
        // takeDamage then replaces this with a 500 ms wait.
        markFrameDirty();
    }

    /**
     * The sum is computed as an int, so it cannot wrap the short before the cap check.
     */
    public final void reload() {
        // Reloads cap at maxAmmo. Example: 200 + 100 gives 250.
        if(ammo + reloadAmount > maxAmmo) {
            ammo = maxAmmo;
            return;
        }

        ammo += reloadAmount;
    }

    /**
     * Restores facing, mode and animation; ammo, health and counters are left to resetValues.
     */
    public final void resetState() {
    	animState = 0;
    	firing = false;
    	lastFacing = 1;
    	facing = 1;
    	nextStepTime = 0;
    	mode = 0;
        resetInput();
    }

    public final void onKeyPressed(int i) {
        if(mode != 0)
            return;
        
        // During game over state, any input returns to main menu (if lock expired)
        if(Game.m_displayState == 9) {
        	// Any key after the lock expires leaves the result screen for the menu.
        	if(lockUntil >= Game.getElapsedMillis())
                return;   // Still waiting out the death lock

    		Game.clearLevel();
    		((GameCanvas)Game.m_canvas).stopGameLoop();
    		Game.m_stargate.ShowMenu(20, Game.m_gameDifficulty);
    		Game.playMusic(0, 10);
    		return;
        } 

        // Key codes: 1 up, 6 down, 2 left, 5 right, 8 fire.
        switch(i) {
        case 1:
        	keysDown[0] = true;
        	facing = 2;
        	break;
        case 6:
        	keysDown[1] = true;
        	facing = 3;
        	break;
        case 2:
        	keysDown[2] = true;
        	facing = 0;
        	// lastFacing records only horizontal facings, so up and down always have one to fall
        	// back to.
        	lastFacing = facing;
        	break;
        case 5:
        	keysDown[3] = true;
        	facing = 1;
        	lastFacing = facing;
        	break;
        case 8:
        	keysDown[4] = true;
        	// Fires once per press; holding the key does not repeat the shot.
        	fire();
        	break;
        }
    }

    /**
     * There is no mode check here, so a key held while the mode changes can still be released.
     */
    public final void onKeyReleased(int i) {
        switch(i) {
        case 1:
        	keysDown[0] = false;
        	updateFacing();
        	break;
        case 6:
        	keysDown[1] = false;
        	updateFacing();
        	break;
        case 2:
        	keysDown[2] = false;
        	updateFacing();
        	break;
        case 5:
        	keysDown[3] = false;
        	updateFacing();
        	break;
        case 8:
        	keysDown[4] = false;
        	break;
        }
    }

    /**
     * Priority when several keys are held: up, down, left, right. With none held the player goes
     * back to standing.
     */
    private void updateFacing() {
        if(keysDown[0]) {
            facing = 2;
            return;
        }
        if(keysDown[1]) {
            facing = 3;
            return;
        }
        if(keysDown[2]) {
            facing = 0;
            return;
        }
        if(keysDown[3]) {
            facing = 1;
            return;
        }
        // Only an actual change back to standing refreshes the frame.
        if(animState != 0) {
        	markFrameDirty();
        	animState = 0;
        }
    }
}
