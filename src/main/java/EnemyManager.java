/*
 * Spawns and runs the enemies and civilians of a level from a pool of eight Actor slots. initLevel
 * reads unit types, odds and the pause length from Game.m_scriptRunner, applies difficulty and
 * loads sprite sheets, and setSpawnRate sets the wave size. Each frame, update refreshes the
 * shared now, playerLane and playerY fields and may spawn one actor. It then hands each live slot
 * to updateCivilian (team 2) or updateActor and queues its stats for drawing; drawActor renders a
 * slot on request. An actor's onGround field carries its lifecycle: 0 free, 8 just spawned, 5 or 6
 * active, 2 dying. damageActor moves an actor to dying, and fadeDead with registerKill counts the
 * death toward spawnRate and frees the slot.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyManager {
    /**
     * Number of actors spawned in the current wave. initLevel and setSpawnRate reset it to 0, and
     * update increments it on each successful spawn. damageActor decrements it when a civilian
     * dies, so the wave can spawn a replacement.
     */
    private byte spawnCount = 0;
        /**
         * Upper bound that update checks spawnCount against before spawning; setSpawnRate sets it
         * and spawnRate to the same scaled value.
         */
        private byte baseSpawnRate = 0;
        /**
         * Wave size as seen by the kill and last-spawn checks: registerKill compares reachedCount
         * with it, and update treats spawnCount == spawnRate - 1 as the final spawn.
         */
        private byte spawnRate = 0;
        /**
         * Time, in Game.getElapsedMillis terms, when update may next try to spawn; initLevel does
         * not reset it.
         */
        private long nextSpawnTime;
        /**
         * Minimum gap between spawn attempts in ms; update adds a random extra of up to the same
         * amount.
         */
        private short spawnInterval;
        /**
         * Fixed pool of eight slots. A slot whose onGround is 0 is free; spawnActor creates its
         * Actor lazily and stores the slot number in stats.level.
         */
        private Actor[] actors = new Actor[8];
        /**
         * Per-frame snapshot taken at the top of update: now is the elapsed time, playerLane the
         * player's screen X and playerY the player's world Y. The helpers read these fields, so
         * they see current values only when called from update.
         */
        private long now;
        private short playerLane;
        private short playerY;
        /**
         * Per-type data indexed by actor.team; the constructor fills all eleven entries, while
         * sprites holds only seven sheets.
         */
        private UnitType[] unitTypes = new UnitType[11];
        /**
         * Unit type used for most spawns; secondaryType, which is 127 when unused, is mixed in
         * according to triggerCondition.
         */
        private byte primaryType;
        private byte secondaryType;
        /**
         * Either -2, which reserves the last spawn of a wave for secondaryType, or the range
         * passed to Game.randomInt, where a result of 0 picks secondaryType.
         */
        private byte triggerCondition;
        /**
         * Count of deaths registered in this wave; registerKill compares it with spawnRate.
         */
        private byte reachedCount;
        /**
         * Cap on actors alive at once, derived from difficulty in initLevel.
         */
        private byte maxActive;
        /**
         * Live actor count: spawnActor increments it, and fadeDead decrements it when a slot is
         * freed.
         */
        private byte activeCount;
        /**
         * Copied into each spawned actor's combo. The value -2 switches attacks to the close-range
         * path in updateActor and suppresses the effect spawn; other values are passed to
         * Game.m_effectsManager.spawn.
         */
        private byte attackStance;
        /**
         * Position saved before a move, so updateActor and updateCivilian can step back when the
         * new position is out of bounds.
         */
        private short targetX;
        private short targetY;
        /**
         * 0 while spawning normally, 1 while paused until phaseEnd, 2 after the pause ran out and
         * Game.m_fGameOver was set.
         */
        private byte phase;
        private long phaseEnd;
        /**
         * Sheets indexed by unit type 0 to 6, loaded by loadSpriteSheet and shared by every actor
         * of that type.
         */
        private TileSheet[] sprites = new TileSheet[7];

    public EnemyManager() {
        // Every index from 0 to 10 gets a UnitType, so unitTypes[team] lookups never see null for
        // teams in that range.
        for (byte unitIndex = 0; unitIndex < 11; ++unitIndex) {
            unitTypes[unitIndex] = new UnitType(unitIndex);
        }
    }

    /**
     * Prepares a level. It frees the previous actors and sheets, resets the wave counters, applies
     * difficulty, reads types and odds from the script and loads both sheets. It returns false if
     * either load reports failure.
     */
    public final boolean initLevel() {
        this.releaseResources();
        this.reachedCount = 0;
        this.spawnCount = 0;
        this.activeCount = 0;
        this.phase = 0;
        // The level opens paused for the script's pauseDuration, and no spawning happens while
        // phase is 1.
        this.pausePhase(Game.m_scriptRunner.pauseDuration);
        // Difficulty raises the live cap from 4: levels 0 to 4 give 4, 5, 5, 6 and 7.
        this.maxActive = (byte) applyDifficultyBonus(4);
        // Difficulty shortens the spawn gap from 2100 ms: levels 0 to 4 give 2100, 1400, 1050, 700
        // and 525 ms.
        this.spawnInterval = (short) applyDifficultyDivisor(2100);
        this.attackStance = 7;
        // Byte.MAX_VALUE means "no secondary type"; it is overwritten on the next line by the
        // script value.
        this.secondaryType = Byte.MAX_VALUE;
        this.primaryType = Game.m_scriptRunner.monsterCounts[0];
        this.secondaryType = Game.m_scriptRunner.monsterCounts[1];
        this.triggerCondition = Game.m_scriptRunner.spawnOdds;
        // A primary type of 3 switches every spawn to stance -2, the close-range attack with no
        // effect spawn.
        switch (Game.m_scriptRunner.monsterCounts[0]) {
    	case 3: {
    		this.attackStance = (byte) -2;
    		break;
    	}
        default: {
        }
        }
        // A secondary value of 127 matches no case in loadSpriteSheet, so no sheet is loaded for
        // it.
        if (!this.loadSpriteSheet(this.primaryType)) {
            return false;
        }
        if (!this.loadSpriteSheet(this.secondaryType)) {
            return false;
        }
        return true;
    }

    /**
     * Frees every slot and sheet. The Actor objects stay in place so spawnActor can reuse them.
     */
    public final void releaseResources() {
        // Only onGround and sprite are cleared here; spawnActor rewrites the rest of an actor's
        // state when the slot is reused.
        for (int slot = 0; slot < 8; ++slot) {
            if (this.actors[slot] != null) {
                this.actors[slot].onGround = 0;
                if (this.actors[slot].sprite != null) {
                    this.actors[slot].sprite.release();
                }
                this.actors[slot].sprite = null;
            }
        }
        for (int index = 0; index < 7; ++index) {
            if (this.sprites[index] != null) {
                this.sprites[index].release();
            }
            this.sprites[index] = null;
        }
        // Requests a garbage collection so the memory of the released sheets can be reclaimed
        // before initLevel loads new ones.
        System.gc();
    }

    /**
     * Reuses the first free slot (onGround 0), creating an Actor the first time. It returns false
     * when all eight slots are live.
     */
    private boolean spawnActor(byte team, byte stance, short x, short y, TileSheet sprite) {
        // Slots are scanned in order, so the lowest free index is always taken.
        for (int slot = 0; slot < 8; ++slot) {
            if (this.actors[slot] == null) {
                this.actors[slot] = new Actor();
                // The slot number rides along in stats, which update puts into the draw queue each
                // frame.
                this.actors[slot].stats.level = (byte) slot;
            }
            if (this.actors[slot].onGround != 0) continue;
            Actor actor = this.actors[slot];
            actor.team = team;
            actor.x = x;
            actor.y = y;
            // Hit points and the step divisor come from the type table, so a type with stepSize 0
            // later makes the movement division throw.
            actor.hitPoints = this.unitTypes[team].hitPoints;
            actor.hitTimer = 0;
            // 8 marks a fresh actor; updateActor and updateCivilian move it on to 5 or 6 at its
            // first decision.
            actor.onGround = 8;
            // positionY serves as the actor's next decision time; 0 makes the first update decide
            // at once.
            actor.positionY = 0L;
            actor.nextFrameTime = 0L;
            actor.stepDivisor = this.unitTypes[team].stepSize;
            actor.invulnerable = 0;
            actor.facing = 0;
            actor.frame = 0;
            actor.combo = stance;
            actor.keys = 0;
            actor.animSpeed = 200;
            // timer 0 guarantees that the first hit the actor survives gets the extra reaction in
            // damageActor.
            actor.timer = 0L;
            // With no sheet given, types 0 to 6 share the matching entry of sprites, and higher
            // types keep whatever sprite the slot already had.
            if (sprite == null) {
                if (team < 7) {
                    actor.sprite = this.sprites[actor.team];
                }
            } else {
                actor.sprite = sprite;
            }
            ++this.activeCount;
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame: it refreshes the snapshot fields, may spawn one actor, then updates
     * every live slot and queues it for drawing. Spawning sits in a labeled block, so a held-back
     * final spawn can jump straight to the actor updates.
     */
    public final void update() {
        this.now = Game.getElapsedMillis();
        this.playerLane = Game.m_level.toScreenX(Game.m_playerCharacter.posX);
        this.playerY = Game.m_playerCharacter.posY;
        spawning: {
            if (this.phase == 1) {
                if (this.phaseEnd < this.now) {
                    this.phase = 2;
                    Game.m_fGameOver = true;
                }
            } else if (this.nextSpawnTime < this.now) {
                // Worked: with spawnInterval 1400, the next attempt comes 1400 ms plus
                // Game.randomInt(1400) later. The time is pushed forward before the checks, so a
                // blocked attempt also waits a full interval.
                this.nextSpawnTime = this.now + (long) this.spawnInterval + (long) Game.randomInt(this.spawnInterval);
                // Both the wave size and the live cap must have room.
                if (this.spawnCount < this.baseSpawnRate && this.activeCount < this.maxActive) {
                    boolean found = false;
                    short spawnX = Game.m_scriptRunner.forceSpawnX;
                    short spawnY = Game.m_scriptRunner.forceSpawnY;
                    // A nonzero spawn point from the script overrides random placement and skips
                    // the bounds check.
                    if (spawnX != 0 || spawnY != 0) {
                        found = true;
                    } else {
                        // Random placement starts one screen width right of the player plus up to
                        // 20 more, within 25 above or below the player's Y.
                        spawnX = (short) (Game.m_playerCharacter.posX + Game.m_screenWidth + Game.randomInt(20));
                        spawnY = (short) (Game.m_playerCharacter.posY + Game.randomInt(50) - 25);
                        // When Game.randomInt(3) returns 0, the right-side point is never checked
                        // and only the mirrored left point is tried.
                        if (Game.randomInt(3) != 0) {
                            found = Game.m_level.isInBounds(spawnX, spawnY);
                        }
                        if (!found) {
                            // The left point mirrors the right one at the same Y; if it is also
                            // out of bounds, nothing spawns until the next attempt.
                            spawnX = (short) (Game.m_playerCharacter.posX - Game.m_screenWidth - Game.randomInt(20));
                            found = Game.m_level.isInBounds(spawnX, spawnY);
                        }
                    }
                    if (found) {
                        byte type = this.primaryType;
                        byte stance = this.attackStance;
                        if (this.secondaryType != Byte.MAX_VALUE) {
                            if (this.triggerCondition == -2) {
                                // the last spawn of the wave is held back until the closing phase has begun
                                if (this.spawnCount == this.spawnRate - 1) {
                                    if (this.phase != 0) {
                                        type = this.secondaryType;
                                        stance = this.attackStance;
                                    } else {
                                        // spawnCount stays unchanged, so the final spawn is tried
                                        // again at later attempts.
                                        break spawning;
                                    }
                                }
                            } else if (Game.randomInt(this.triggerCondition) == 0) {
                                type = this.secondaryType;
                                stance = this.attackStance;
                            }
                        }
                        if (this.spawnActor(type, stance, spawnX, spawnY, null)) {
                            ++this.spawnCount;
                        } else {
                            // All eight slots are live, so spawnCount is not advanced and the next
                            // attempt waits 3500 ms.
                            this.nextSpawnTime = this.now + 3500L;
                        }
                    }
                }
            }
        }
        if (this.actors != null) {
            for (byte index = 0; index < 8; ++index) {
                if (this.actors[index] == null || this.actors[index].onGround == 0) continue;
                // Team 2 runs the civilian logic; every other team runs updateActor.
                switch (this.actors[index].team) {
                    case 2: {
                        this.updateCivilian(this.actors[index]);
                        break;
                    }
                    default: {
                        this.updateActor(this.actors[index]);
                    }
                }
                // stats.amount takes the actor's Y after this frame's movement, and stats is
                // queued again every frame the actor is live.
                this.actors[index].stats.amount = this.actors[index].y;
                Game.m_drawQueue.insert(this.actors[index].stats);
            }
        }
    }

    /**
     * Draws the slot at its screen position with its current frame and facing. Only onGround is
     * checked, so the slot must already hold an Actor with a sprite.
     */
    public final void drawActor(Graphics g2, byte index) {
        if (this.actors[index].onGround == 0) {
            return;
        }
        Offset offset = Game.m_level.toScreenPoint(this.actors[index].x, this.actors[index].y);
        this.actors[index].sprite.drawFrame(g2, offset.offsetX, offset.offsetY, this.actors[index].frame, this.actors[index].facing, true);
    }

    /**
     * Returns the lowest slot of a live, non-dying actor whose horizontal screen gap and vertical
     * gap are both below range, or -1. Example: with range 20, gaps of 15 and 25 are rejected
     * because the vertical gap is too large.
     */
    public final short findActorNear(short worldX, short worldY, short range) {
        short screenX = Game.m_level.toScreenX(worldX);
        for (short slot = 0; slot < 8; ++slot) {
            // Dying actors (onGround 2) are skipped, so they cannot be found for further hits.
            if (this.actors[slot] == null || this.actors[slot].onGround == 0 || this.actors[slot].onGround == 2) continue;
            short dx = (short) Math.abs(screenX - Game.m_level.toScreenX(this.actors[slot].x));
            short dy = (short) Math.abs(worldY - this.actors[slot].y);
            if (dx >= range || dy >= range) continue;
            return slot;
        }
        return -1;
    }

    /**
     * Subtracts damage from hitPoints. Below 1 the actor enters the dying state (onGround 2),
     * its bonus is counted, and a 5 s fade timer starts. A surviving actor plays a hurt animation
     * instead, and at most once per 2 * respawnTime gets an extra reaction.
     */
    public final void damageActor(short slot, byte damage) {
        // countHit is called for every hit, and countMiss as well when the hit kills.
        Game.m_playerCharacter.countHit();
        Actor victim = this.actors[slot];
        victim.hitPoints -= damage;
        if (victim.hitPoints < 1) {
            // wanderRange sets the per-frame delay of the death animation.
            victim.animSpeed = this.unitTypes[victim.team].wanderRange;
            Game.m_playerCharacter.countMiss();
            victim.onGround = 2;
            this.addBonus(victim);
            victim.positionY = Game.getElapsedMillis() + 5000L;
            // ammo records the last horizontal heading (0 after moving left, 1 after moving
            // right), so death and hurt poses match the side the actor faced.
            if (victim.ammo == 0) {
                victim.facing = this.unitTypes[victim.team].speedY;
                victim.frame = this.unitTypes[victim.team].fireRange;
            } else {
                victim.facing = this.unitTypes[victim.team].speedX;
                victim.frame = this.unitTypes[victim.team].fireDelay;
            }
            // The death animation loops from its first frame over frameCount frames; fadeDead
            // treats its last frame as the end.
            victim.jumpTimer = this.unitTypes[victim.team].frameCount;
            victim.attackTimer = victim.frame;
            victim.nextFrameTime = Game.getElapsedMillis() + (long)victim.animSpeed;
            if (victim.team == 2) {
                ((GameCanvas) Game.m_canvas).showHint("Civilian Killed!", 0);
                // Decrementing spawnCount lets update spawn a replacement for the killed civilian.
                --this.spawnCount;
                ++Game.m_playerCharacter.fireCount;
                // On the tenth civilian killed, the game ends and the method returns at once.
                if (Game.m_playerCharacter.fireCount >= 10) {
                    Game.m_fGameOver = true;
                    return;
                }
            }
        } else {
            // A surviving actor drops any pursued target and stops moving, and its next decision
            // waits respawnTime ms.
            victim.direction = 0;
            victim.positionY = Game.getElapsedMillis() + (long)this.unitTypes[victim.team].respawnTime;
            victim.hitTimer = 0;
            if (victim.ammo == 0) {
                victim.facing = this.unitTypes[victim.team].enabled;
                victim.frame = this.unitTypes[victim.team].weaponType;
            } else {
                victim.facing = this.unitTypes[victim.team].firstStrike;
                victim.frame = this.unitTypes[victim.team].secondStrike;
            }
            // Worked: with respawnTime 300, a hit at time 1000 sets timer to 1600, so hits before
            // then get only the hurt pose.
            if (victim.timer < this.now) {
                victim.timer = this.now + (long)(this.unitTypes[victim.team].respawnTime * 2);
                // maxAmmo 127 disables the reaction; any other value is the reaction's frame
                // count.
                if (this.unitTypes[victim.team].maxAmmo != Byte.MAX_VALUE) {
                    if (victim.ammo == 0) {
                        victim.facing = this.unitTypes[victim.team].aggroFlag;
                        victim.frame = this.unitTypes[victim.team].dropChance;
                    } else {
                        victim.facing = this.unitTypes[victim.team].alertFlag;
                        victim.frame = this.unitTypes[victim.team].dropAmount;
                    }
                    victim.jumpTimer = this.unitTypes[victim.team].maxAmmo;
                    victim.attackTimer = victim.frame;
                    victim.nextFrameTime = Game.getElapsedMillis() + 200L;
                    // A fresh actor that is hit starts chasing the player instead of choosing a
                    // target.
                    if (victim.onGround == 8) {
                        victim.onGround = 5;
                    }
                }
            }
        }
    }

    /**
     * Returns the signed screen-X and world-Y offset from the point to the live, non-dying actor
     * of a tier other than 3 with the smallest horizontal gap, among those whose vertical gap is
     * below range. offsetX stays 10000 when none qualifies, and ties keep the lower slot.
     */
    public final Offset nearestActorOffset(short worldX, short worldY, short range) {
        Offset result;
        (result = new Offset()).offsetX = 10000;
        short playerX = Game.m_level.toScreenX(worldX);
        for (int slot = 0; slot < 8; ++slot) {
            short otherX;
            // A signed offset is stored, so the filter compares the absolute gaps.
            if (this.actors[slot] == null || this.actors[slot].onGround == 0 || this.actors[slot].onGround == 2 || this.unitTypes[this.actors[slot].team].tier == 3 || Math.abs((otherX = Game.m_level.toScreenX(this.actors[slot].x)) - playerX) >= Math.abs(result.offsetX) || Math.abs(this.actors[slot].y - worldY) >= range) continue;
            result.offsetX = (short) (otherX - playerX);
            result.offsetY = (short) (this.actors[slot].y - worldY);
        }
        return result;
    }

    /**
     * Starts a pause of duration ms from the current time; update ends it by entering phase 2 and
     * setting Game.m_fGameOver.
     */
    public final void pausePhase(int duration) {
        this.phaseEnd = Game.getElapsedMillis() + duration;
        this.phase = 1;
    }

    /**
     * Starts a new wave: spawnCount returns to 0, and the scaled rate becomes both spawn cap and
     * kill target. Example: rate 3 gives a wave of 7.
     */
    public final void setSpawnRate(byte rate) {
        this.spawnCount = 0;
        this.baseSpawnRate = EnemyManager.scaleSpeed(rate);
        this.spawnRate = this.baseSpawnRate;
    }

    /**
     * Civilians never drop. Other actors spawn effect 4 at their position when Game.randomInt(5)
     * returns 1.
     */
    private static void dropHealth(Actor actor) {
        if (actor.team == 2) {
            return;
        }
        if (Game.randomInt(5) == 1) {
            Game.m_effectsManager.spawn((byte) 1, (byte) 1, (byte) 4, actor.x, actor.y, null);
        }
    }

    /**
     * Advances only after nextFrameTime has passed, then schedules the next frame animSpeed ms
     * later, so animation speed does not depend on frame rate.
     */
    private static void advanceAnimation(Actor actor) {
        if (actor.nextFrameTime < Game.getElapsedMillis()) {
            // Loops the frame within [attackTimer, attackTimer + jumpTimer). For example, with
            // attackTimer 8, jumpTimer 2 and frame 9, the next frame is (9 + 1 - 8) % 2 + 8 = 8. A
            // jumpTimer of 0 throws ArithmeticException.
            actor.frame = (byte) (Math.abs((actor.frame + 1 - actor.attackTimer) % actor.jumpTimer) + actor.attackTimer);
            actor.nextFrameTime = Game.getElapsedMillis() + (long)actor.animSpeed;
        }
    }

    /**
     * Per-frame logic for non-civilian actors. The decision block runs only after positionY, the
     * decision time, has passed. hitTimer then picks the mode: 1 walks in actor.state, 2 plays and
     * resolves an attack, 0 stands. onGround 8 means no target is chosen yet, and 5 means chasing
     * the player.
     */
    private void updateActor(Actor actor) {
        // playerX holds this actor's own screen X; the player's is playerLane.
        short playerX = Game.m_level.toScreenX(actor.x);
        if (actor.onGround == 2) {
            this.fadeDead(actor);
            return;
        }
        if (actor.positionY < this.now) {
            if (actor.onGround == 8) {
                Actor target;
                // A fresh actor heads for the nearest tier-3 actor, storing that actor's screen X
                // in speed and its Y in direction; with none found, it chases the player.
                if ((target = this.findClosestTarget(actor)) != null) {
                    actor.speed = Game.m_level.toScreenX(target.x);
                    actor.direction = target.y;
                    actor.hitTimer = 1;
                } else {
                    actor.onGround = 5;
                }
                // positionY 0 makes the next frame decide again at once.
                actor.positionY = 0L;
            } else if (actor.hitTimer == 2) {
                // keys counts completed attacks: tier 1 walks away after one, and tier 2 after
                // two, only on a coin flip.
                if (this.unitTypes[actor.team].tier == 1 && actor.keys > 0) {
                    this.faceTowardPlayer(actor);
                    actor.positionY = this.now + 2200L + (long) Game.randomInt(2200);
                    actor.keys = 0;
                } else if (this.unitTypes[actor.team].tier == 2 && actor.keys > 1 && Game.randomInt(2) == 1) {
                    this.faceTowardPlayer(actor);
                    actor.positionY = this.now + 2200L + (long) Game.randomInt(2200);
                    actor.keys = 0;
                } else {
                    // Otherwise it strikes any tier-3 actor in reach and walks on for 200 to 599
                    // ms.
                    this.attackNearbyTarget(actor);
                    actor.hitTimer = 1;
                    actor.positionY = this.now + 200L + (long) Game.randomInt(400);
                }
            } else {
                // direction != 0 means a target is being pursued, and the check repeats every 200
                // to 599 ms.
                if (actor.direction != 0) {
                    actor.positionY = this.now + 200L + (long) Game.randomInt(400);
                }
                if (actor.onGround == 5) {
                    this.steerToward(actor, this.playerLane, this.playerY);
                    // chaseFlag is the horizontal range in which the actor attacks. Inside the
                    // smaller wanderFlag it is too close and walks away for 600 to 2599 ms.
                    if (Math.abs(this.playerLane - playerX) < 0 + this.unitTypes[actor.team].chaseFlag) {
                        if (Math.abs(this.playerLane - playerX) < 0 + this.unitTypes[actor.team].wanderFlag) {
                            if (playerX < this.playerLane) {
                                this.setActorDirection(actor, (byte) 0);
                            } else {
                                this.setActorDirection(actor, (byte) 1);
                            }
                            actor.hitTimer = 1;
                            actor.positionY = this.now + 600L + (long) Game.randomInt(2000);
                        } else {
                            // Between the two ranges: outside the player's lane the actor keeps
                            // walking and checks again in 100 ms; in the lane it turns toward the
                            // player and starts an attack.
                            boolean inLane = this.isInLane(actor);
                            actor.hitTimer = 0;
                            if (!inLane) {
                                actor.jumpTimer = this.unitTypes[actor.team].shotDelay;
                                actor.positionY = this.now + 100L;
                                actor.hitTimer = 1;
                            } else {
                                if (playerX - this.playerLane < 0) {
                                    // State 1 faces right when the actor is left of the player,
                                    // and setMoveAnim picks the matching attack animation.
                                    actor.state = 1;
                                } else {
                                    actor.state = 0;
                                }
                                this.setMoveAnim(actor, actor.state);
                                // Stance -2 spawns no effect; its hit is resolved when the
                                // animation ends.
                                if (actor.combo != -2) {
                                    Game.m_effectsManager.spawn(actor.state, (byte) 1, actor.combo, actor.x, actor.y, null);
                                }
                                actor.nextFrameTime = Game.getElapsedMillis() + 200L;
                                actor.hitTimer = 2;
                                // Worked: animStart 3, animSpeed 200 and moveDelay 100 set the
                                // next decision 700 ms from now, after the attack animation. coins
                                // 0 marks the close-range hit as not yet resolved.
                                actor.positionY = this.unitTypes[actor.team].animStart * actor.animSpeed + Game.getElapsedMillis() + (long) this.unitTypes[actor.team].moveDelay;
                                actor.coins = 0;
                            }
                        }
                    } else {
                        // Beyond chaseFlag, it keeps walking in the direction steerToward chose.
                        actor.hitTimer = 1;
                    }
                }
            }
        }
        if (actor.hitTimer == 1) {
            // Pursuit: once within 30 px horizontally and 20 vertically of the target point, the
            // actor stops, starts its attack animation and switches to chasing the player.
            if (actor.direction != 0 && actor.positionY < this.now) {
                this.steerToward(actor, actor.speed, actor.direction);
                if (Math.abs(playerX - actor.speed) < 30 && Math.abs(actor.y - actor.direction) < 20) {
                    actor.direction = 0;
                    this.setMoveAnim(actor, actor.ammo);
                    actor.nextFrameTime = Game.getElapsedMillis() + 200L;
                    actor.onGround = 5;
                    actor.hitTimer = 2;
                    actor.positionY = this.unitTypes[actor.team].animStart * actor.animSpeed + Game.getElapsedMillis() + (long) this.unitTypes[actor.team].moveDelay;
                    actor.coins = 0;
                    return;
                }
            }
            EnemyManager.advanceAnimation(actor);
            // Saving the position first lets the bounds check below undo this frame's move.
            this.targetX = actor.x;
            this.targetY = actor.y;
            // The distance moved scales with elapsed frame time. A stepDivisor of 0
            // throws ArithmeticException, and a large one rounds the step down to 0.
            int step = (int) (Game.m_frameDelta / (long) actor.stepDivisor);
            // States: 0 left, 1 right, 2 Y decreasing, 3 Y increasing, 4 right with Y decreasing,
            // 5 right with Y increasing, 6 left with Y decreasing, 7 left with Y increasing.
            // Horizontal states set ammo and score; vertical ones reuse score, so the facing is
            // kept.
            switch (actor.state) {
                case 0: {
                    actor.facing = this.unitTypes[actor.team].enabled;
                    actor.score = actor.facing;
                    actor.ammo = 0;
                    actor.x -= (short) step;
                    break;
                }
                case 1: {
                    actor.facing = this.unitTypes[actor.team].firstStrike;
                    actor.score = actor.facing;
                    actor.ammo = 1;
                    actor.x += (short) step;
                    break;
                }
                case 2: {
                    actor.facing = actor.score;
                    actor.y -= step;
                    break;
                }
                case 3: {
                    actor.facing = actor.score;
                    actor.y += (short) step;
                    break;
                }
                case 4: {
                    actor.facing = this.unitTypes[actor.team].firstStrike;
                    actor.score = actor.facing;
                    actor.ammo = 1;
                    actor.x += (short) step;
                    actor.y -= step;
                    break;
                }
                case 5: {
                    actor.facing = this.unitTypes[actor.team].firstStrike;
                    actor.score = actor.facing;
                    actor.ammo = 1;
                    actor.x += (short) step;
                    actor.y += (short) step;
                    break;
                }
                case 6: {
                    actor.facing = this.unitTypes[actor.team].enabled;
                    actor.score = actor.facing;
                    actor.ammo = 0;
                    actor.x -= (short) step;
                    actor.y -= step;
                    break;
                }
                case 7: {
                    actor.facing = this.unitTypes[actor.team].enabled;
                    actor.score = actor.facing;
                    actor.ammo = 0;
                    actor.x -= (short) step;
                    actor.y += (short) step;
                }
            }
            // On level 0, past x 664, Y is forced to 120 unless it is already within 115 to 122;
            // for example, Y 110 becomes 120.
            if (Game.m_level.levelId == 0 && actor.x > 664 && (actor.y <= 114 || actor.y >= 123)) {
                actor.y = 120;
            }
            // An out-of-bounds move is undone, and the actor walks vertically, up or down at
            // random, for 1000 to 1999 ms before deciding again.
            if (!Game.m_level.isInBounds(actor.x, actor.y)) {
                actor.x = this.targetX;
                actor.y = this.targetY;
                if (Game.randomInt(2) == 1) {
                    actor.state = 3;
                } else {
                    actor.state = 2;
                }
                actor.positionY = this.now + 1000L + (long) Game.randomInt(1000);
            }
            return;
        }
        if (actor.hitTimer == 2) {
            // The attack animation runs animStart frames, starting at animSpeed for ammo 0 and at
            // animEnd for ammo 1; until its last frame, only the animation advances.
            if (actor.ammo == 0 && actor.frame + 1 < this.unitTypes[actor.team].animSpeed + this.unitTypes[actor.team].animStart || actor.ammo == 1 && actor.frame + 1 < this.unitTypes[actor.team].animEnd + this.unitTypes[actor.team].animStart) {
                EnemyManager.advanceAnimation(actor);
                return;
            }
            // For stance -2 the hit is resolved once the animation ends. The player takes damage,
            // passed as -sightRange, only when between wanderFlag and chaseFlag horizontally and
            // in the lane. If the player is beyond chaseFlag, coins stays 0, so this block repeats
            // every frame, hitting nearby tier-3 actors and raising keys each time.
            if (actor.combo == -2 && actor.coins == 0) {
                if (Math.abs(playerX - this.playerLane) < 0 + this.unitTypes[actor.team].chaseFlag) {
                    if (0 == (Math.abs(playerX - this.playerLane) < 0 + this.unitTypes[actor.team].wanderFlag ? 1 : 0) && this.isInLane(actor)) {
                        Game.m_playerCharacter.takeDamage(-this.unitTypes[actor.team].sightRange);
                    }
                    actor.coins = 1;
                }
                this.attackNearbyTarget(actor);
                ++actor.keys;
            }
        }
    }

    /**
     * Sets the walk state and walk loop: jumpTimer takes shotDelay frames, starting at weaponType
     * for leftward states and secondStrike for rightward ones; states 2 and 3 keep the previous
     * start. frame is not set here, because advanceAnimation's modulo brings it into range; start
     * 4, length 3 and frame 12 give 4.
     */
    private void setActorDirection(Actor actor, byte newState) {
        actor.state = newState;
        actor.jumpTimer = this.unitTypes[actor.team].shotDelay;
        switch (newState) {
            case 0:
            case 6:
            case 7: {
                actor.attackTimer = this.unitTypes[actor.team].weaponType;
                break;
            }
            case 1:
            case 4:
            case 5: {
                actor.attackTimer = this.unitTypes[actor.team].secondStrike;
            }
        }
    }

    /**
     * Loads the sheet for types 0 to 6 into the matching sprites entry, reusing an existing
     * TileSheet object. Types 0 and 4, 1 and 5, and 3 and 6 load the same image, and any other
     * value loads nothing. It returns true in every case.
     */
    private boolean loadSpriteSheet(byte sheetType) {
        switch (sheetType) {
            case 0: {
                if (this.sprites[0] == null) {
                    this.sprites[0] = new TileSheet();
                }
                this.sprites[0].loadFrames("/chars/snake.png", 20, 1);
                break;
            }
            case 1: {
                if (this.sprites[1] == null) {
                    this.sprites[1] = new TileSheet();
                }
                this.sprites[1].loadFrames("/chars/apophis.png", 22, 1);
                break;
            }
            case 2: {
                if (this.sprites[2] == null) {
                    this.sprites[2] = new TileSheet();
                }
                this.sprites[2].loadFrames("/chars/abydon.png", 20, 1);
                break;
            }
            case 3: {
                if (this.sprites[3] == null) {
                    this.sprites[3] = new TileSheet();
                }
                this.sprites[3].loadFrames("/chars/taran.png", 10, 1);
                break;
            }
            case 4: {
                if (this.sprites[4] == null) {
                    this.sprites[4] = new TileSheet();
                }
                this.sprites[4].loadFrames("/chars/snake.png", 20, 1);
                break;
            }
            case 5: {
                if (this.sprites[5] == null) {
                    this.sprites[5] = new TileSheet();
                }
                this.sprites[5].loadFrames("/chars/apophis.png", 22, 1);
                break;
            }
            case 6: {
                if (this.sprites[6] == null) {
                    this.sprites[6] = new TileSheet();
                }
                this.sprites[6].loadFrames("/chars/taran.png", 10, 1);
            }
        }
        return true;
    }

    /**
     * Values up to 2, including negatives, come back unchanged. 3 becomes 3 + 3 + 1 = 7, 4 becomes
     * 12, and anything above 4 is unchanged.
     */
    private static byte scaleSpeed(byte speed) {
        if (speed <= 2) {
            return speed;
        }
        switch (speed) {
            case 0: {
                return speed;
            }
            case 1: {
                return (byte) (speed + speed / 2);
            }
            case 2: {
                return (byte) (speed + speed);
            }
            case 3: {
                return (byte) (speed + speed + speed / 3);
            }
            case 4: {
                return (byte) (speed * 3);
            }
        }
        return speed;
    }

    /**
     * Counts a death toward the wave once per actor, with invulnerable marking it as counted,
     * since fadeDead calls this on every frame of a death. When reachedCount reaches spawnRate,
     * killAllCount 0 spawns effect 6 at the actor and 2 starts a 3000 ms pause; the final kill
     * never drops.
     */
    private void registerKill(Actor actor) {
        if (actor.invulnerable == 0) {
            actor.invulnerable = 1;
            ++this.reachedCount;
            if (this.reachedCount == this.spawnRate) {
                switch (Game.m_scriptRunner.killAllCount) {
                    case 0: {
                        Game.m_effectsManager.spawn((byte) 1, (byte) 1, (byte) 6, actor.x, actor.y, null);
                        break;
                    }
                    case 2: {
                        this.pausePhase(3000);
                        break;
                    }
                }
                return;
            }
            // With the held-back final spawn (triggerCondition -2) and killAllCount 2, the
            // next-to-last kill also starts the 3000 ms pause.
            if (this.reachedCount == this.spawnRate - 1 && this.triggerCondition == -2 && Game.m_scriptRunner.killAllCount == 2) {
                this.pausePhase(3000);
            }
            EnemyManager.dropHealth(actor);
        }
    }

    /**
     * Same lane means actor.y within 16 of playerY, bounds included; for example, playerY 100
     * accepts 84 to 116.
     */
    private boolean isInLane(Actor actor) {
        boolean inLane = true;
        if (actor.y < this.playerY - 16) {
            inLane = false;
        } else if (actor.y > this.playerY + 16) {
            inLane = false;
        }
        return inLane;
    }

    /**
     * Adds the type's scoreValue to the player's shotsFired counter, the same counter addScore
     * adds to.
     */
    private void addBonus(Actor actor) {
        Game.m_playerCharacter.shotsFired += this.unitTypes[actor.team].scoreValue;
    }

    public final void addScore(int points) {
        Game.m_playerCharacter.shotsFired += points;
    }

    /**
     * Walks the actor away from the player: an actor left of the player gets state 0 (x
     * decreasing), otherwise state 1, and hitTimer 1 starts the walk.
     */
    private void faceTowardPlayer(Actor actor) {
        if (Game.m_level.toScreenX(actor.x) < this.playerLane) {
            this.setActorDirection(actor, (byte) 0);
        } else {
            this.setActorDirection(actor, (byte) 1);
        }
        actor.hitTimer = 1;
    }

    /**
     * Starts the attack animation for direction 1 (facing canFly, first frame animEnd) or 0
     * (facing jumpable, first frame animSpeed), spanning animStart frames. Other directions keep
     * the current frame and facing.
     */
    private void setMoveAnim(Actor actor, byte direction) {
        if (direction == 1) {
            actor.facing = this.unitTypes[actor.team].canFly;
            actor.frame = this.unitTypes[actor.team].animEnd;
        } else if (direction == 0) {
            actor.facing = this.unitTypes[actor.team].jumpable;
            actor.frame = this.unitTypes[actor.team].animSpeed;
        }
        actor.attackTimer = actor.frame;
        actor.jumpTimer = this.unitTypes[actor.team].animStart;
    }

    /**
     * Plays the death animation to its last frame and then registers the kill, while team 1
     * registers from the first frame. The slot is freed once the 5 s set by damageActor have
     * passed, whether or not the animation has finished.
     */
    private void fadeDead(Actor actor) {
        if (actor.frame + 1 < actor.jumpTimer + actor.attackTimer) {
            if (actor.team == 1) {
                this.registerKill(actor);
            }
            EnemyManager.advanceAnimation(actor);
        } else {
            this.registerKill(actor);
        }
        if (actor.positionY < this.now) {
            actor.onGround = 0;
            --this.activeCount;
        }
    }

    /**
     * Picks a move toward the goal: within 10 px vertically it chooses a horizontal state,
     * otherwise a diagonal one. Example: an actor at screen X 50, Y 130 with goal 100, 100 gives
     * dx -50 and dy 30, so state 4 moves right with Y decreasing. dx 0 counts as left.
     */
    private void steerToward(Actor actor, short goalX, short goalY) {
        short dx = (short) (Game.m_level.toScreenX(actor.x) - goalX);
        short dy = (short) (actor.y - goalY);
        if (dy < 10 && dy > -10) {
            if (dx < 0) {
                this.setActorDirection(actor, (byte) 1);
                return;
            }
            this.setActorDirection(actor, (byte) 0);
            return;
        }
        if (dx < 0) {
            if (dy > 0) {
                this.setActorDirection(actor, (byte) 4);
                return;
            }
            this.setActorDirection(actor, (byte) 5);
            return;
        }
        if (dy > 0) {
            this.setActorDirection(actor, (byte) 6);
            return;
        }
        this.setActorDirection(actor, (byte) 7);
    }

    /**
     * Base 1 is returned unchanged. Otherwise difficulty 1 and 2 add 1, 3 adds 2, 4 adds 3, and
     * other values add nothing.
     */
    private static int applyDifficultyBonus(int base) {
        if (base == 1) {
            return 1;
        }
        switch (Game.m_gameDifficulty) {
            case 0: {
                return base;
            }
            case 1: {
                return base + 1;
            }
            case 2: {
                return base + 1;
            }
            case 3: {
                return base + 2;
            }
            case 4: {
                return base + 3;
            }
        }
        return base;
    }

    /**
     * Base 1 is returned unchanged. Otherwise difficulty 1 removes a third, and 2, 3 and 4 divide
     * the base by 2, 3 and 4 with integer division; for example, 2100 / 4 = 525.
     */
    private static int applyDifficultyDivisor(int base) {
        if (base == 1) {
            return 1;
        }
        switch (Game.m_gameDifficulty) {
            case 0: {
                return base;
            }
            case 1: {
                return base - base / 3;
            }
            case 2: {
                return base / 2;
            }
            case 3: {
                return base / 3;
            }
            case 4: {
                return base / 4;
            }
        }
        return base;
    }

    /**
     * Civilian logic: hitTimer 1 walks and 0 stands. Every 1000 to 1799 ms it decides. Beyond 80
     * px horizontally it walks toward the player, and beyond 170 it is removed. Closer than that,
     * a standing civilian may start walking left or right, and a walking one may stop.
     */
    private void updateCivilian(Actor actor) {
        short playerX = Game.m_level.toScreenX(actor.x);
        if (actor.onGround == 2) {
            this.fadeDead(actor);
            return;
        }
        if (actor.positionY < this.now) {
            actor.positionY = this.now + 1000L + (long) Game.randomInt(800);
            if (actor.onGround == 8) {
                actor.onGround = 6;
                actor.hitTimer = 1;
            }
            if (Math.abs(this.playerLane - playerX) > 80) {
                if (Math.abs(this.playerLane - playerX) > 170) {
                    actor.onGround = 0;
                    // onGround 0, frame 127 and positionY 0 let fadeDead register the removal as a
                    // kill and decrement activeCount in one call. 127 is the largest byte, so
                    // unless jumpTimer + attackTimer exceeds 128 the animation branch is skipped.
                    actor.frame = 127;
                    actor.positionY = 0L;
                    this.fadeDead(actor);
                    return;
                }
                if (this.playerLane > playerX) {
                    this.setActorDirection(actor, (byte) 1);
                } else {
                    this.setActorDirection(actor, (byte) 0);
                }
            } else if (actor.hitTimer == 0) {
                // A result of 1 starts a walk at 200 ms per frame, and nextFrameTime 0 lets the
                // walk loop begin at once.
                switch (Game.randomInt(2)) {
                    case 1: {
                        actor.animSpeed = 200;
                        actor.nextFrameTime = 0L;
                        actor.hitTimer = 1;
                        if (Game.randomInt(2) == 0) {
                            this.setActorDirection(actor, (byte) 0);
                        } else {
                            this.setActorDirection(actor, (byte) 1);
                        }
                    }
                }
            } else if (Game.randomInt(2) == 0) {
                actor.hitTimer = 0;
                actor.nextFrameTime = 0L;
                // Stopping switches to the slow standing loop for the current heading.
                EnemyManager.setFleeDirection(actor, actor.state);
            }
        }
        // The animation runs even while standing; movement happens only with hitTimer 1.
        EnemyManager.advanceAnimation(actor);
        if (actor.hitTimer == 0) {
            return;
        }
        this.targetX = actor.x;
        this.targetY = actor.y;
        int step = (int) (Game.m_frameDelta / (long) actor.stepDivisor);
        if (actor.state == 1) {
            actor.facing = this.unitTypes[actor.team].firstStrike;
            actor.score = actor.facing;
            actor.ammo = 1;
            actor.x += (short) step;
        } else if (actor.state == 0) {
            actor.facing = this.unitTypes[actor.team].enabled;
            actor.x -= (short) step;
            actor.score = actor.facing;
            actor.ammo = 0;
        } else if (actor.state == 2) {
            actor.facing = actor.score;
            actor.y -= step;
        } else if (actor.state == 3) {
            actor.facing = actor.score;
            actor.y += step;
        }
        // Out of bounds, the move is undone and the civilian turns left or right at random.
        if (!Game.m_level.isInBounds(actor.x, actor.y)) {
            actor.x = this.targetX;
            actor.y = this.targetY;
            if (Game.randomInt(2) == 0) {
                this.setActorDirection(actor, (byte) 0);
            } else {
                this.setActorDirection(actor, (byte) 1);
            }
        }
    }

    /**
     * Standing loop of two frames at 600 ms each, starting at frame 8 for state 1 and at frame 10
     * for state 0; other states keep the previous start.
     */
    private static void setFleeDirection(Actor actor, byte newState) {
        actor.state = newState;
        actor.jumpTimer = 2;
        actor.animSpeed = 600;
        if (actor.state == 1) {
            actor.attackTimer = 8;
            return;
        }
        if (actor.state == 0) {
            actor.attackTimer = 10;
        }
    }

    /**
     * Hits every live tier-3 actor with hit points left within 30 px horizontally and 20
     * vertically, using the attacker's sightRange as damage, and returns whether any was hit.
     */
    private boolean attackNearbyTarget(Actor actor) {
        short playerX = Game.m_level.toScreenX(actor.x);
        boolean hit = false;
        for (short slot = 0; slot < 8; ++slot) {
            if (this.actors[slot] == null || this.actors[slot].onGround == 0 || this.unitTypes[this.actors[slot].team].tier != 3 || this.actors[slot].hitPoints <= 0 || Math.abs(Game.m_level.toScreenX(this.actors[slot].x) - playerX) >= 30 || Math.abs(actor.y - this.actors[slot].y) >= 20) continue;
            this.damageActor(slot, this.unitTypes[actor.team].sightRange);
            hit = true;
        }
        return hit;
    }

    /**
     * Returns the live, non-dying tier-3 actor with the smallest horizontal screen gap, ignoring
     * Y, or null; gaps of 10000 or more are never chosen.
     */
    private Actor findClosestTarget(Actor actor) {
        int bestDistance = 10000;
        short playerX = Game.m_level.toScreenX(actor.x);
        Actor closest = null;
        for (int index = 0; index < 8; ++index) {
            short otherX;
            if (this.actors[index] == null || this.actors[index].onGround == 0 || this.actors[index].onGround == 2 || this.unitTypes[this.actors[index].team].tier != 3 || Math.abs((otherX = Game.m_level.toScreenX(this.actors[index].x)) - playerX) >= bestDistance) continue;
            closest = this.actors[index];
            // bestDistance holds the absolute gap, so the result is the nearest target on either side.
            bestDistance = Math.abs(otherX - playerX);
        }
        return closest;
    }
}
