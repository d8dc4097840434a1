import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 16 object slots with 13 shared tile sheets indexed by object type; slots are
 * reused, not freed, once created.
 */
public final class ObjectManager {
    // Object image/tile sprites
    public TileSheet[] sprites = new TileSheet[13];
    // Game object list
    public Sprite[] objects = new Sprite[16];

    // Current number of projectiles
    public byte projectileCount = 0;
    // Current number of other objects
    public byte effectCount = 0;

    // Time of the next fade step for hit objects
    public long nextSpawnTime = 0;

    // Load the sprite sheets
    public final boolean loadSprites() {
        // Ensure old sprites have been released
        clear();

        // Load all sprites
        for (int i = 0; i < 13; i++) {
            sprites[i] = new TileSheet();

            // Sheets are loaded from /misc/0.png to /misc/12.png, so the array index equals the
            // file name.
            sprites[i].loadImage("/misc/" + i + ".png");
        }

        // Give each tilesheet its proper grid
        sprites[7].setGrid((byte) 4, (byte) 1);
        sprites[8].setGrid((byte) 5, (byte) 1);
        sprites[9].setGrid((byte) 2, (byte) 1);
        sprites[10].setGrid((byte) 4, (byte) 1);

        return true;
    }

    // Update the object manager
    public final void update() {
        // Horizontal and vertical movement steps for this frame
        short scaledX  = (short) (Game.m_frameDelta / 4L);
        short scaledY = (short) (Game.m_frameDelta / 8L);

        for (int i = 0; i < 16; i++) {
            if (objects[i] != null) {
                // Check flying projectiles for hits
                if (objects[i].state == 1) {
                    if (objects[i].width == 0) {
                        // Index of the hit target, or -1
                        short radius;

                        if ((radius = Game.m_enemyManager.findActorNear(objects[i].x, objects[i].y,
                                (short) 16)) != -1) {
                            // Projectile hit a target
                            objects[i].state = 2;
                            Game.m_enemyManager.damageActor(radius,
                                    damageForType(objects[i].flags));

                            if (objects[i].flags == 9) {
                                // This projectile turns into object type 12
                                objects[i].flags = 12;
                                objects[i].direction = 0;
                                objects[i].health = 0;
                                projectileCount--;
                                effectCount++;

                                objects[i].speed = 0;
                                objects[i].image = sprites[objects[i].flags];
                            }
                        } else if (!Game.m_level.isPassable(objects[i].x,
                                objects[i].y)) {
                            // A projectile reaching a closed cell stops as a hit, without damage.
                            objects[i].state = 2;
                        }
                    } else if (objects[i].width == 1) {
                        // Projectiles aimed at the player
                        if (Game.m_playerCharacter.isNear(objects[i].x, objects[i].y,
                                (short) 16)) {
                            objects[i].state = 2;
                            // The damage table is shared, so the player loses the same amount a
                            // target would.
                            Game.m_playerCharacter.takeDamage(
                                    -damageForType(objects[i].flags));
                        }
                    }
                }

                // If object is an animation, perform animation
                if (objects[i].speed != 0) {
                    advanceFrame(objects[i]);
                }

                if (objects[i].state == 3) {
                    // Queue the object for drawing
                    objects[i].node.amount = objects[i].y;

                    Game.m_drawQueue.insert(objects[i].node);

                    // Objects the player can pick up or use
                    if (objects[i].flags != 16
                            && Game.m_playerCharacter.isNear(objects[i].x, objects[i].y,
                                (short) 16)) {
                        switch (objects[i].flags) {
                        case 4:
                            ((GameCanvas) Game.m_canvas).showMessage("Got Health", 0);
                            Game.m_playerCharacter.takeDamage(5);
                            Game.playSound(16);
                            break;
                        case 6:
                            // Depends on the type of Naquadria
                            switch (objects[i].type) {
                            case 0:
                                ((GameCanvas) Game.m_canvas).showMessage("Got Naquadria", 0);
                                Game.playSound(16);
                                Game.m_enemyManager.addScore(3000);
                                break;
                            case 1:
                                Game.m_enemyManager.addScore(20);
                                break;
                            default:
                                break;
                            }
                            // Naquadria frees its slot here and skips the shared pickup sound
                            // below.
                            releaseSlot(i);
                            continue;
                        case 11:
                            Game.m_playerCharacter.reload();
                            ((GameCanvas) Game.m_canvas).showMessage("Got Ammo", 0);
                            break;
                        case 14:
                            // Make sure the Stargate isn't locked
                            if (Game.m_playerCharacter.gateUnlocked) {
                                ((GameCanvas) Game.m_canvas).showMessage("Press OK to enter",
                                        32000);
                                // The gate keeps its slot; the long duration keeps the prompt up
                                // while touching.
                                continue;
                            }
                            ((GameCanvas) Game.m_canvas).showMessage("It's locked!", 0);
                            continue;
                        case 15:
                            // Skip while the current goal has status 1
                            if (Game.m_level.specialTileIndex != -1
                                    && Game.m_level.tiles[Game.m_level.specialTileIndex].hitCount == 1) {
                                continue;
                            }

                            Game.m_scriptRunner.fastForward();
                            continue;
                        default:
                            break;
                        }

                        // Picked up: play a sound and free the slot
                        Game.playSound(16);
                        releaseSlot(i);
                    }
                } else {
                    if (objects[i].state == 1) {
                        // Move the projectile in its direction
                        switch (objects[i].animFrame) {
                        case 0:
                            // Left
                            objects[i].x -= scaledX;
                            break;
                        case 1:
                            // Right
                            objects[i].x += scaledX;
                            break;
                        case 2:
                            // Up
                            objects[i].y -= scaledY;
                            break;
                        case 3:
                            // Down
                            objects[i].y += scaledY;
                            break;
                        case 4:
                            // Up right
                            objects[i].x += scaledX;
                            objects[i].y -= scaledY;
                            break;
                        case 5:
                            // Down right
                            objects[i].x += scaledX;
                            objects[i].y += scaledY;
                            break;
                        case 6:
                            // Up left
                            objects[i].x -= scaledX;
                            objects[i].y -= scaledY;
                            break;
                        case 7:
                            // Down left
                            objects[i].x -= scaledX;
                            objects[i].y += scaledY;
                            break;
                        }

                        // Free the slot once the projectile leaves the area
                        if (!Game.m_level.overlapsBox(objects[i].x, objects[i].y,
                                (byte) 20)) {
                            releaseSlot(i);
                            continue;
                        }
                    } else if (objects[i].state == 2) {
                        // Five-column sheets skip frame 0 of the hit animation.
                        if (sprites[objects[i].flags].cols == 5
                                && objects[i].direction == 0) {
                            objects[i].direction++;
                        }

                        // All fading objects step together on one shared 110 ms clock; after frame
                        // 3 the slot is freed.
                        if (nextSpawnTime < Game.getElapsedMillis()) {
                            // Step the frame, free the slot after the last one
                            objects[i].direction++;

                            if (objects[i].direction > 3) {
                                releaseSlot(i);
                            }
                        }

                        if (objects[i].speed != 0) {
                            advanceFrame(objects[i]);
                        }
                    }

                    // A slot freed just above is not queued for drawing.
                    if (objects[i].state != 0) {
                        objects[i].node.amount = objects[i].y;
                        Game.m_drawQueue.insert(objects[i].node);
                    }
                }
            }
        }

        // The timer is advanced only after every slot was processed, so each fade step applies to
        // the whole pass.
        if (nextSpawnTime < Game.getElapsedMillis()) {
            nextSpawnTime = Game.getElapsedMillis()
                    + 110L;
        }
    }

    // Change to the next animation frame
    private static void advanceFrame(Sprite sprite) {
        if (sprite.speed != 0
                && sprite.timeStamp < Game.getElapsedMillis()) {
            sprite.timeStamp = Game.getElapsedMillis() + sprite.speed;

            // Step to the next frame, wrapping around
            sprite.direction = (byte) ((sprite.direction + 1) % sprite.image.cols);
        }
    }

    // Clear the object list
    public final void clear() {
        for (int i = 0; i < 16; i++) {
            if (objects[i] != null) {
                // Mark all slots as inactive so they can be reused
                objects[i].state = 0;

                // Remove image reference, taken from master array
                if (objects[i].image != null) {
                    // Only the reference is dropped; the TileSheet itself stays in the sprites
                    // array or with its owner.
                    objects[i].image = null;
                }
            }
        }

        // No objects are used by default
        projectileCount = 0;
        effectCount = 0;

        // Collect small objects after release
        System.gc();
    }

    // Remove particular types of objects
    public final void removeByType(byte type) {
        for (int i = 0; i < 16; i++) {
            if (objects[i] != null && objects[i].state != 0 && objects[i].flags == type) {
                releaseSlot(i);
            }
        }
    }

    // Mark an object slot as inactive and appropriately update count
    private void releaseSlot(int index) {
        objects[index].state = 0;

        switch (objects[index].flags) {
        case 7:
        case 8:
        case 9:
        case 10:
            projectileCount--;
            return;
        default:
            effectCount--;
            return;
        }
    }

    // Draw the object using its image and coordinates
    public final void draw(Graphics g, byte index) {
        Offset position = Game.m_level.toScreenPoint(objects[index].x, objects[index].y);

        // Object with its own image
        if (objects[index].image != null) {
            // Advance the current frame in animation
            advanceFrame(objects[index]);

            // The health field is used as a vertical draw offset, lifting the image above its
            // sorting y.
            objects[index].image.drawFrame(g, position.offsetX,
                    position.offsetY - objects[index].health,
                    objects[index].direction, 0, true);
            return;
        }

        // Draw an object stored in the master list
        if (objects[index].flags < 13) {
            sprites[objects[index].flags].drawFrame(g, position.offsetX,
                    position.offsetY - objects[index].health,
                    objects[index].direction, 0, true);
        }
    }

    // Move the object and its draw height by the same amount
    public final void shiftPosition(int index, short delta) {
        // Keeps the draw offset and y in step so the image stays put on screen while its depth
        // order changes.
        objects[index].health += delta;
        objects[index].y += delta;
    }

    // Set the current animation frame
    public final void setFrame(int index, byte value) {
        objects[index].direction = value;
    }

    // Set the subtype of an object to be used during its behavior
    public final void setSubtype(int index, byte subtype) {
        objects[index].type = subtype;
    }

    // Create a new object with an optional pre-loaded sprite
    public final int spawn(byte route, byte state, byte id, short x, short y,
            TileSheet sprite) {

        // Working copy of the spawn position
        short originX = x;
        short originY = y;

        for (int i = 0; i < 16; i++) {
            // Create slots on demand
            if (objects[i] == null) {
                objects[i] = new Sprite();
                // The node records its slot index so the draw queue can map back to this object.
                objects[i].node.level = (byte) i;
            }

            // Only reuse inactive slots
            if (objects[i].state == 0) {
                // Set animation defaults
                objects[i].direction = 0;
                objects[i].speed = 0;
                objects[i].timeStamp = 0L;
                objects[i].type = 0;

                switch (id) {
                case 7:
                case 8:
                case 9:
                case 10:
                    // Create a projectile sprite, ensure limit not reached
                    if (projectileCount > 5) {
                        return -1;
                    }
                    projectileCount++;

                    objects[i].state = 1;

                    objects[i].health = 15;
                    if (id == 9) {
                        objects[i].health = 23;
                    }

                    // Use the second frame for these directions
                    if ((id == 9 || id == 8)
                            && (route == 1
                                    || route == 4 || route == 5)) {
                        objects[i].direction = 1;
                    }

                    // Trigger the correct projectile sound effect
                    switch (id) {
                    case 8:
                        Game.playSound(15);
                        break;
                    case 9:
                        Game.playSound(14);
                        break;
                    default:
                        Game.playSound(13);
                        break;
                    }
                    break;
                default:
                    // Limit the number of other objects
                    if (id != 6
                            && id != 16
                            && effectCount > 100) {
                        return -1;
                    }
                    effectCount++;

                    // Standard object
                    objects[i].state = 3;
                    objects[i].health = 0;

                    if (id == 13) {
                        objects[i].health = 20;
                        // Type 13 starts 20 px lower with a 20 px draw lift, so it appears at the
                        // spawn point but sorts deeper.
                        originY += objects[i].health;

                        objects[i].direction = 1;
                    }

                    if (id == 12) {
                        objects[i].state = 2;
                    }
                    break;
                }

                // The state argument is stored in width and read later as the projectile owner.
                objects[i].width = (short) state;
                objects[i].animFrame = route;
                objects[i].x = originX;
                objects[i].y = originY;
                objects[i].node.amount = originY;
                objects[i].flags = id;

                // Point image reference to a preloaded object
                if (sprite != null) {
                    objects[i].image = sprite;
                } else {
                    if (objects[i].flags < 13) {
                        objects[i].image = sprites[objects[i].flags];
                    } else {
                        // No image required
                        objects[i].image = null;
                    }
                }

                switch (objects[i].flags) {
                case 3:
                    // Animation delay in milliseconds
                    objects[i].speed = 900;

                    // The advance sets timeStamp 900 ms ahead; the frame is then reset to 0 so the
                    // first change comes after the delay.
                    advanceFrame(objects[i]);
                    objects[i].direction = 0;
                    // Falls through
                case 16:
                    objects[i].state = 3;
                    break;
                case 5:
                    objects[i].speed = 900;

                    advanceFrame(objects[i]);
                    objects[i].direction = 0;
                    break;
                }
                return i;
            }
        }

        // No slots available
        return -1;
    }

    // Damage dealt by each projectile type
    private static byte damageForType(byte objectType) {
        switch (objectType) {
        case 8:
            return 12;
        case 9:
            return 10;
        case 10:
            return 6;
        default:
            return 5;
        }
    }
}
