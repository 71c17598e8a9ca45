/*
 * Models one game entity on a tile grid, the player when type is 0 and an enemy otherwise, with
 * every instance sharing one static GameScreen. An enemy's think() scores staying, dropping a bomb
 * and the four moves by bomb threat and player position, then passes the winner to handleInput().
 * handleInput() advances finePos in tenths of a pixel, derives pos from it, places bombs, picks
 * animation frames, pans the camera for the player and runs the dying and dead states.
 * takeBlastDamage() moves the state machine between alive, invincible and dying, and draw()
 * renders the sprite plus an enemy health bar.
 */
import javax.microedition.lcdui.Graphics;

public class Creature {

    // =========================================================================
    // Static world reference
    // =========================================================================

    public static GameScreen world;

    /**
     * All creatures share this one static world, and most methods here dereference it, so it must
     * be set before think(), handleInput(), draw() or the bomb helpers run.
     */
    public static void setWorld(GameScreen newWorld) {
        world = newWorld;
    }

    // =========================================================================
    // Instance state
    // =========================================================================

    /** Entity type identifier (0 = player). */
    public byte type;

    /** Position in pixels (x, y). */
    public int[] pos = new int[2];

    /** Animation / sprite frame. */
    public byte frame;

    /** Facing direction: 1=up, 2=down, 4=left, 8=right. */
    public byte dir;

    /** State machine: 0=alive, 1=invincible, 2=dying, 3=dead. */
    public byte state;

    /** Timer for state transitions. */
    public long stateTime;

    /** Timer for animation. */
    public long animTimer;

    /** Whether the entity is currently drawn. */
    public boolean visible = true;

    /** Set by the pressure plate pickup (tile 43); cleared by init() and when the exit opens. */
    public boolean hasPlate = false;

    /** Current health. */
    public byte health;

    /** Maximum health. */
    public byte maxHealth;

    /** Position in tenths of a pixel, used for movement. */
    public int[] finePos = new int[2];

    /** Movement step per tick, in tenths of a pixel. */
    public byte speed = 1;

    /** Blast range in tiles, passed to new bombs. */
    public byte range = 1;

    /** Bomb allowance; bomb placement is only considered while it is positive. */
    public byte bombsLeft = 1;

    // =========================================================================
    // Constructor / reset / init
    // =========================================================================

    /** Create a new creature with the given type. */
    public Creature(byte entityType) {
        // The type selects this creature's sprite row in world.creatureSprites and switches on
        // player-only behaviour (type 0) or the type-3 variant of the AI penalties; everything
        // else keeps field defaults until init() or respawn() runs.
        this.type = entityType;
    }

    /** Set spawn position and default animation values. */
    public void respawn(int x, int y) {
        pos[0] = x;
        pos[1] = y;
        // finePos holds tenths of a pixel, so pixel 48 becomes 480; the two pairs must agree,
        // because the next moving handleInput() call snaps pos to finePos / 10.
        finePos[0] = x * 10;
        finePos[1] = y * 10;
        state = 0;
        // Frame 3 with dir 2 is the idle image for facing down, matching the standing-still table
        // in handleInput().
        frame = 3;
        dir = 2;
        visible = true;
        // The final state is 1, so a respawned creature starts invincible, blinking and ignored by
        // takeBlastDamage() until handleInput() sees 2500 ms pass since stateTime; health, speed,
        // range and the plate flag keep their old values.
        state = 1;
        stateTime = GameScreen.clock;
    }

    /** Initialize position, health, bomb allowance, range and speed. */
    public void init(int x, int y, byte hp, byte bombs, byte blastRange, byte speedUnits) {
        pos[0] = x;
        pos[1] = y;
        finePos[0] = x * 10;
        finePos[1] = y * 10;
        // takeBlastDamage() only kills when health drops below zero, so hp 1 survives the first
        // blast at 0 and dies on the second, giving hp + 1 hits in all.
        maxHealth = hp;
        health = hp;
        bombsLeft = bombs;
        range = blastRange;
        // Speed is stored as a byte, so speed units above 6 wrap (7 * 20 = 140 becomes -116).
        speed = (byte) (speedUnits * 20);
        hasPlate = false;
        frame = 3;
        dir = 2;
        // As in respawn(), the creature starts in the invincible state with stateTime set to now,
        // giving a 2500 ms grace period.
        state = 1;
        visible = true;
        stateTime = GameScreen.clock;
    }

    /** Reset the state timer and transition to invincible (state 1). */
    public void resetTimer() {
        // Restarts the invincibility window from the current clock; visible is left as it is, so
        // the blinking continues from whichever phase it was in.
        state = 1;
        stateTime = GameScreen.clock;
    }

    // =========================================================================
    // AI
    // =========================================================================

    /**
     * Enemy AI: evaluates surrounding tiles for safety and chooses a direction
     * to move, then calls handleInput() with that direction.
     */
    public void think() {
        // The player's pixel position is read once per call and feeds the bomb bonus and the
        // movement penalties below.
        int px = world.player.pos[0];
        int py = world.player.pos[1];

        // Only alive and invincible creatures make decisions; dying and dead ones fall to the
        // default branch, which forwards the last heading so handleInput() still runs their death
        // animation and walk-off.
        switch (state) {
            case 0:
            case 1:
                // Alignment is checked only on the axis of current travel, in tenths of a pixel,
                // so between tiles the creature keeps its heading and a new choice is made only on
                // reaching a tile boundary along that axis.
                boolean isAtTileCenter =
                    ((dir == 1 || dir == 2) && finePos[1] % world.fineTileHeight == 0)
                    || ((dir == 4 || dir == 8) && finePos[0] % world.fineTileWidth == 0);

                if (!isAtTileCenter) {
                    handleInput(dir);
                    break;
                }

                // Collect best directions (greatest safety score)
                int[] directions = new int[6];
                // Slot 0 starts as the stay option (input 0, which handleInput() treats as
                // standing still), scored by the threat at the current cell; six slots suffice
                // because at most stay, bomb and the four moves can tie.
                directions[0] = 0;
                int dirCount = 1;

                // Every option below is compared with this running best and the higher score wins;
                // threatAt() never returns a positive value, so a cell with no bomb over it gives
                // 0.
                int safety = threatAt(pos[0], pos[1]);
                // col and row come from pixel pos, which handleInput() keeps equal to finePos /
                // 10.
                int col = pos[0] / GameScreen.tileWidth;
                int row = pos[1] / GameScreen.tileHeight;

                // Check: place a bomb
                if (world.hasTileFlag((byte) 1, col, row) && bombsLeft > 0) {
                    // Bombing needs a walkable current tile and a positive allowance; it scores
                    // the current threat less 100, plus 500 if the player lines up, so on a
                    // bomb-free cell it is -100 and loses to staying at 0, or 400 and beats a
                    // plain move's 200.
                    int safetyScore = safety - 100;
                    // The first test is a horizontal line (player within a tile height less 2
                    // pixels vertically, within range tiles plus mapOffsetX horizontally); the
                    // else branch swaps the axes, so at most one 500 bonus applies.
                    if (py >= pos[1] - GameScreen.tileHeight + 2 && py <= pos[1] + GameScreen.tileHeight - 2
                            && Math.abs(px - pos[0]) <= range * GameScreen.tileWidth + world.mapOffsetX) {
                        safetyScore += 500;
                    } else if (px >= pos[0] - GameScreen.tileWidth + 2 && px <= pos[0] + GameScreen.tileWidth - 2
                            && Math.abs(py - pos[1]) <= range * GameScreen.tileHeight + world.mapOffsetY) {
                        safetyScore += 500;
                    }

                    // A strictly higher score replaces the candidate list with this option alone;
                    // an equal score appends it as a tie for the random pick at the end.
                    if (safetyScore > safety) {
                        safety = safetyScore;
                        directions[0] = 16; // DIR_BOMB
                        dirCount = 1;
                    } else if (safetyScore == safety) {
                        directions[dirCount++] = 16;
                    }
                }

                // Check: move up
                if (world.hasTileFlag((byte) 1, col, row - 1)) {
                    // A move scores 200 plus the threat of the cell one tile away, so a ticking
                    // bomb there lowers it and a burning blast's -10000 drops it far below any
                    // safe option.
                    int safetyScore = 200 + threatAt(pos[0], pos[1] - GameScreen.tileHeight);
                    // Reversing the current heading costs 100, so with nothing else in play going
                    // back scores 100 against 200 for an open forward or side move.
                    if (dir == 2) safetyScore -= 100;
                    // The first penalty applies when the player is more than two tiles below, so
                    // this move leads away; otherwise moving up is penalised when the player is at
                    // most two tiles plus mapOffsetY above and within one tile horizontally, with
                    // type 3 using a strict two-tile limit and the narrower mapOffsetX band. Only
                    // one of the two 100 penalties can apply.
                    if (pos[1] - py < -GameScreen.tileHeight * 2) {
                        safetyScore -= 100;
                    } else if (type != 3
                            ? (pos[1] - py <= GameScreen.tileHeight * 2 + world.mapOffsetY
                                && px <= pos[0] + GameScreen.tileWidth
                                && px >= pos[0] - GameScreen.tileWidth)
                            : (pos[1] - py < GameScreen.tileHeight * 2
                                && px <= pos[0] + world.mapOffsetX
                                && px >= pos[0] - world.mapOffsetX)) {
                        safetyScore -= 100;
                    }

                    if (safetyScore > safety) {
                        safety = safetyScore;
                        directions[0] = 1; // DIR_UP
                        dirCount = 1;
                    } else if (safetyScore == safety) {
                        directions[dirCount++] = 1;
                    }
                }

                // Check: move down
                if (world.hasTileFlag((byte) 1, col, row + 1)) {
                    // Mirror of the up case for the tile below: reversing from up costs 100, and
                    // the player tests swap pos[1] and py.
                    int safetyScore = 200 + threatAt(pos[0], pos[1] + GameScreen.tileHeight);
                    if (dir == 1) safetyScore -= 100;
                    if (py - pos[1] < -GameScreen.tileHeight * 2) {
                        safetyScore -= 100;
                    } else if (type != 3
                            ? (py - pos[1] <= GameScreen.tileHeight * 2 + world.mapOffsetY
                                && px <= pos[0] + GameScreen.tileWidth
                                && px >= pos[0] - GameScreen.tileWidth)
                            : (py - pos[1] < GameScreen.tileHeight * 2
                                && px <= pos[0] + world.mapOffsetX
                                && px >= pos[0] - world.mapOffsetX)) {
                        safetyScore -= 100;
                    }

                    if (safetyScore > safety) {
                        safety = safetyScore;
                        directions[0] = 2; // DIR_DOWN
                        dirCount = 1;
                    } else if (safetyScore == safety) {
                        directions[dirCount++] = 2;
                    }
                }

                // Check: move left
                if (world.hasTileFlag((byte) 1, col - 1, row)) {
                    // Left and right use the same scheme on the x axis, with mapOffsetX in the
                    // distance limit and a vertical band one tile wide, or mapOffsetY wide for
                    // type 3.
                    int safetyScore = 200 + threatAt(pos[0] - GameScreen.tileWidth, pos[1]);
                    if (dir == 8) safetyScore -= 100;
                    if (pos[0] - px < -GameScreen.tileWidth * 2) {
                        safetyScore -= 100;
                    } else if (type != 3
                            ? (pos[0] - px <= GameScreen.tileWidth * 2 + world.mapOffsetX
                                && py <= pos[1] + GameScreen.tileHeight
                                && py >= pos[1] - GameScreen.tileHeight)
                            : (pos[0] - px < GameScreen.tileWidth * 2
                                && py <= pos[1] + world.mapOffsetY
                                && py >= pos[1] - world.mapOffsetY)) {
                        safetyScore -= 100;
                    }

                    if (safetyScore > safety) {
                        safety = safetyScore;
                        directions[0] = 4; // DIR_LEFT
                        dirCount = 1;
                    } else if (safetyScore == safety) {
                        directions[dirCount++] = 4;
                    }
                }

                // Check: move right
                if (world.hasTileFlag((byte) 1, col + 1, row)) {
                    // Here reversing from left costs 100, and the player tests swap pos[0] and px
                    // relative to the left case.
                    int safetyScore = 200 + threatAt(pos[0] + GameScreen.tileWidth, pos[1]);
                    if (dir == 4) safetyScore -= 100;
                    if (px - pos[0] < -GameScreen.tileWidth * 2) {
                        safetyScore -= 100;
                    } else if (type != 3
                            ? (px - pos[0] <= GameScreen.tileWidth * 2 + world.mapOffsetX
                                && py <= pos[1] + GameScreen.tileHeight
                                && py >= pos[1] - GameScreen.tileHeight)
                            : (px - pos[0] < GameScreen.tileWidth * 2
                                && py <= pos[1] + world.mapOffsetY
                                && py >= pos[1] - world.mapOffsetY)) {
                        safetyScore -= 100;
                    }

                    if (safetyScore > safety) {
                        safety = safetyScore;
                        directions[0] = 8; // DIR_RIGHT
                        dirCount = 1;
                    } else if (safetyScore == safety) {
                        directions[dirCount++] = 8;
                    }
                }

                // Apply the chosen direction
                if (dirCount == 1) {
                    // A single best option is used directly; tied options are chosen with
                    // world.random, so two equal moves each get picked on roughly half of the
                    // decisions.
                    handleInput(directions[0]);
                } else {
                    int idx = Math.abs(world.random.nextInt()) % dirCount;
                    handleInput(directions[idx]);
                }
                break;

            // Dying and dead creatures skip the scoring and replay their stored heading.
            default:
                handleInput(dir);
                break;
        }
    }

    /**
     * Returns the lowest remaining bomb time, less the 3000 ms fuse, among bombs
     * covering the given position (0 if none), or -10000 if an active blast covers it.
     * A lower value means more danger.
     */
    public int threatAt(int x, int y) {
        // Starts at 0 and is only ever lowered, so positive countdowns are ignored and a cell with
        // no covering bomb returns 0.
        int worstThreat = 0;

        for (int i = 0; i < world.bombs.size(); i++) {
            Bomb bomb = (Bomb) world.bombs.elementAt(i);
            // Each bomb is tested against a box one tile wide and high at (x, y); think() passes
            // its own pixel position or one tile away from it.
            if (bomb.overlaps(x, y, GameScreen.tileWidth, GameScreen.tileHeight)) {
                // Any non-zero state means the blast is already burning, so the cell is returned
                // as lethal without checking other bombs.
                if (bomb.state != 0) {
                    // Blast is active — definitely lethal
                    return -10000;
                }
                // Count down: time remaining less the whole fuse, which is minus the bomb's age, so
                // a ticking bomb scores below an empty cell and lower the nearer it is to going off
                int remaining = (int) (bomb.startTime - GameScreen.clock);
                // Keeps the most negative countdown, so the bomb with the lowest startTime - clock
                // decides the result.
                if (remaining <= worstThreat) {
                    worstThreat = remaining;
                }
            }
        }
        return worstThreat;
    }

    // =========================================================================
    // Input handling: movement & bomb placement
    // =========================================================================

    /**
     * Process a directional input for this entity. Handles movement along the
     * tile grid with corner-cutting logic (roundabout entry), bomb placement,
     * animation frame selection, and camera scrolling for the player entity.
     *
     * @param dirFlags direction bitmask: bit 0 = up, bit 1 = down, bit 2 = left,
     *                 bit 3 = right, bit 4 = bomb
     */
    public void handleInput(int dirFlags) {
        // States 0 and 1 bomb and walk, 2 steps the death animation and 3 runs the walk-off; any
        // other state value does nothing.
        switch (state) {

            case 0:
            case 1: // Alive or invincible
                // Toggling visible on every call makes an invincible creature blink at the call
                // rate; after 2500 ms it shows again and returns to state 0, where
                // takeBlastDamage() can hit it.
                if (state == 1) {
                    // Invincibility flash
                    visible = !visible;
                    if (GameScreen.clock - stateTime >= 2500) {
                        visible = true;
                        state = 0;
                        stateTime = GameScreen.clock;
                    }
                }

                // --- Bomb placement (bit 4) ---
                if ((dirFlags & 0x10) != 0) {
                    // Bomb placement does not return, so one call can both drop a bomb and take a
                    // step; the cell is the current tile or the next one on each axis, chosen by
                    // comparing the pixel offset inside the tile with mapOffsetX and mapOffsetY.
                    int bombCol = pos[0] / GameScreen.tileWidth;
                    int bombRow = pos[1] / GameScreen.tileHeight;

                    // A dir outside 1, 2, 4 and 8 matches no case, so no bomb is placed; the bomb
                    // goes down only if canEnter() accepts the chosen cell.
                    switch (dir) {
                        case 1: // Up
                        case 2: // Down
                            // Facing up or down, the vertical offset is tested first; in each axis
                            // an offset below the map offset keeps the current index and a larger
                            // one takes index + 1.
                            if (pos[1] % GameScreen.tileHeight < world.mapOffsetY) {
                                if (pos[0] % GameScreen.tileWidth < world.mapOffsetX) {
                                    if (canEnter(bombCol, bombRow)) {
                                        new Bomb(this, bombCol, bombRow, range);
                                    }
                                } else {
                                    if (canEnter(bombCol + 1, bombRow)) {
                                        new Bomb(this, bombCol + 1, bombRow, range);
                                    }
                                }
                            } else if (pos[0] % GameScreen.tileWidth < world.mapOffsetX) {
                                if (canEnter(bombCol, bombRow + 1)) {
                                    new Bomb(this, bombCol, bombRow + 1, range);
                                }
                            } else {
                                if (canEnter(bombCol + 1, bombRow + 1)) {
                                    new Bomb(this, bombCol + 1, bombRow + 1, range);
                                }
                            }
                            break;
                        case 4: // Left
                        case 8: // Right
                            // Facing left or right tests the horizontal offset first, but the same
                            // offsets reach the same four cells as the branch above.
                            if (pos[0] % GameScreen.tileWidth < world.mapOffsetX) {
                                if (pos[1] % GameScreen.tileHeight < world.mapOffsetY) {
                                    if (canEnter(bombCol, bombRow)) {
                                        new Bomb(this, bombCol, bombRow, range);
                                    }
                                } else {
                                    if (canEnter(bombCol, bombRow + 1)) {
                                        new Bomb(this, bombCol, bombRow + 1, range);
                                    }
                                }
                            } else if (pos[1] % GameScreen.tileHeight < world.mapOffsetY) {
                                if (canEnter(bombCol + 1, bombRow)) {
                                    new Bomb(this, bombCol + 1, bombRow, range);
                                }
                            } else {
                                if (canEnter(bombCol + 1, bombRow + 1)) {
                                    new Bomb(this, bombCol + 1, bombRow + 1, range);
                                }
                            }
                            break;
                    }
                }

                // --- Movement ---

                if ((dirFlags & 0x1) != 0) { // Move up
                    // Sub-tile offsets are taken in tenths of a pixel, the same units as finePos
                    // and speed.
                    int subX = finePos[0] % world.fineTileWidth;
                    // Aligned on both axes: step only if the tile ahead is inside the map and
                    // hasTileFlag reports it walkable; otherwise stand still.
                    if (subX == 0) {
                        int subY = finePos[1] % world.fineTileHeight;
                        if (subY == 0) {
                            int tileX = pos[0] / GameScreen.tileWidth;
                            int tileY = pos[1] / GameScreen.tileHeight - 1;
                            if (tileY >= 0 && world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[1] -= speed;
                            }
                        } else {
                            // Between tiles vertically, the step goes ahead with no wall check;
                            // when the offset before it equals speed, this step lands on the
                            // boundary and onTileEntered() receives the tile now reached. This
                            // equality is only hit when the tile size in tenths is a multiple of
                            // speed.
                            finePos[1] -= speed;
                            if (subY == speed) {
                                world.onTileEntered(this,
                                    finePos[0] / world.fineTileWidth,
                                    finePos[1] / world.fineTileHeight);
                            }
                        }
                    } else if (finePos[1] % world.fineTileHeight == 0) {
                        // Off-grid horizontally but aligned vertically, the creature cuts corners:
                        // with both tiles above its span open it moves up, with only the left open
                        // it slides left into that column, with only the right open it slides
                        // right, and with neither it stays. A slide that completes the alignment
                        // reports the current row, tileY + 1.
                        int tileX = pos[0] / GameScreen.tileWidth;
                        int tileY = pos[1] / GameScreen.tileHeight - 1;
                        if (tileY >= 0) {
                            if (world.hasTileFlag((byte) 1, tileX, tileY) && world.hasTileFlag((byte) 1, tileX + 1, tileY)) {
                                finePos[1] -= speed;
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[0] -= speed;
                                if (subX == speed) {
                                    world.onTileEntered(this, tileX, tileY + 1);
                                }
                            } else if (world.hasTileFlag((byte) 1, tileX + 1, tileY)) {
                                finePos[0] += speed;
                                if (subX == world.fineTileWidth - speed) {
                                    world.onTileEntered(this, tileX + 1, tileY + 1);
                                }
                            }
                        }
                    } else {
                        // Off-grid on both axes, the step goes ahead with no wall check, since the
                        // creature is already part-way through the move.
                        finePos[1] -= speed;
                    }

                    // Turning to face up resets to walk frame 1 and restarts the timer; while
                    // still facing up, frame % 2 + 1 swaps 1 and 2 once 250 / speed * 10 ms pass,
                    // so speed 20 gives 12 * 10 = 120 ms and speed 40 gives 60 ms.
                    if (dir != 1) {
                        frame = 1;
                        animTimer = GameScreen.clock;
                    } else if (GameScreen.clock - animTimer > 250 / speed * 10) {
                        frame = (byte) (frame % 2 + 1);
                        animTimer = GameScreen.clock;
                    }
                    // dir is set after the frame logic so the comparisons above see the previous
                    // heading.
                    dir = 1;

                } else if ((dirFlags & 0x2) != 0) { // Move down
                    // Moving down mirrors moving up: the bound is mapRows, and a step between
                    // tiles completes one when the offset before it equals fineTileHeight - speed.
                    int subX = finePos[0] % world.fineTileWidth;
                    if (subX == 0) {
                        int subY = finePos[1] % world.fineTileHeight;
                        if (subY == 0) {
                            int tileX = pos[0] / GameScreen.tileWidth;
                            int tileY = pos[1] / GameScreen.tileHeight + 1;
                            if (tileY < world.mapRows && world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[1] += speed;
                            }
                        } else {
                            finePos[1] += speed;
                            if (subY == world.fineTileHeight - speed) {
                                world.onTileEntered(this,
                                    finePos[0] / world.fineTileWidth,
                                    finePos[1] / world.fineTileHeight);
                            }
                        }
                    } else if (finePos[1] % world.fineTileHeight == 0) {
                        int tileX = pos[0] / GameScreen.tileWidth;
                        int tileY = pos[1] / GameScreen.tileHeight + 1;
                        if (tileY < world.mapRows) {
                            if (world.hasTileFlag((byte) 1, tileX, tileY) && world.hasTileFlag((byte) 1, tileX + 1, tileY)) {
                                finePos[1] += speed;
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY)) {
                                // Corner slides report tileY - 1, which is the row the creature is
                                // still standing in.
                                finePos[0] -= speed;
                                if (subX == speed) {
                                    world.onTileEntered(this, tileX, tileY - 1);
                                }
                            } else if (world.hasTileFlag((byte) 1, tileX + 1, tileY)) {
                                finePos[0] += speed;
                                if (subX == world.fineTileWidth - speed) {
                                    world.onTileEntered(this, tileX + 1, tileY - 1);
                                }
                            }
                        }
                    } else {
                        finePos[1] += speed;
                    }

                    // Walking down uses frames 4 and 5; (frame - 3) % 2 + 4 maps 4 to 5 and 5 to
                    // 4.
                    if (dir != 2) {
                        frame = 4;
                        animTimer = GameScreen.clock;
                    }
                    if (GameScreen.clock - animTimer > 250 / speed * 10) {
                        frame = (byte) ((frame - 3) % 2 + 4);
                        animTimer = GameScreen.clock;
                    }
                    dir = 2;

                } else if ((dirFlags & 0x4) != 0) { // Move left
                    // Left and right swap the axes: the vertical offset is checked first, and
                    // corner cutting slides up or down toward whichever of tileY and tileY + 1 is
                    // open in the target column.
                    int subY = finePos[1] % world.fineTileHeight;
                    if (subY == 0) {
                        int subX = finePos[0] % world.fineTileWidth;
                        if (subX == 0) {
                            int tileX = pos[0] / GameScreen.tileWidth - 1;
                            int tileY = pos[1] / GameScreen.tileHeight;
                            if (tileX >= 0 && world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[0] -= speed;
                            }
                        } else {
                            finePos[0] -= speed;
                            if (subX == speed) {
                                world.onTileEntered(this,
                                    finePos[0] / world.fineTileWidth,
                                    finePos[1] / world.fineTileHeight);
                            }
                        }
                    } else if (finePos[0] % world.fineTileWidth == 0) {
                        int tileX = pos[0] / GameScreen.tileWidth - 1;
                        int tileY = pos[1] / GameScreen.tileHeight;
                        if (tileX >= 0) {
                            if (world.hasTileFlag((byte) 1, tileX, tileY) && world.hasTileFlag((byte) 1, tileX, tileY + 1)) {
                                finePos[0] -= speed;
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[1] -= speed;
                                if (subY == speed) {
                                    world.onTileEntered(this, tileX + 1, tileY);
                                }
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY + 1)) {
                                finePos[1] += speed;
                                if (subY == world.fineTileHeight - speed) {
                                    world.onTileEntered(this, tileX + 1, tileY + 1);
                                }
                            }
                        }
                    } else {
                        finePos[0] -= speed;
                    }

                    if (dir != 4) {
                        frame = 7;
                        animTimer = GameScreen.clock;
                    }
                    if (GameScreen.clock - animTimer > 250 / speed * 10) {
                        // Walking left uses frames 7 and 8, swapped the same way as the down pair.
                        frame = (byte) ((frame - 6) % 2 + 7);
                        animTimer = GameScreen.clock;
                    }
                    dir = 4;

                } else if ((dirFlags & 0x8) != 0) { // Move right
                    int subY = finePos[1] % world.fineTileHeight;
                    if (subY == 0) {
                        int subX = finePos[0] % world.fineTileWidth;
                        if (subX == 0) {
                            int tileX = pos[0] / GameScreen.tileWidth + 1;
                            int tileY = pos[1] / GameScreen.tileHeight;
                            if (tileX < world.mapCols && world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[0] += speed;
                            }
                        } else {
                            finePos[0] += speed;
                            if (subX == world.fineTileWidth - speed) {
                                world.onTileEntered(this,
                                    finePos[0] / world.fineTileWidth,
                                    finePos[1] / world.fineTileHeight);
                            }
                        }
                    } else if (finePos[0] % world.fineTileWidth == 0) {
                        int tileX = pos[0] / GameScreen.tileWidth + 1;
                        int tileY = pos[1] / GameScreen.tileHeight;
                        if (tileX < world.mapCols) {
                            if (world.hasTileFlag((byte) 1, tileX, tileY) && world.hasTileFlag((byte) 1, tileX, tileY + 1)) {
                                finePos[0] += speed;
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY)) {
                                finePos[1] -= speed;
                                if (subY == speed) {
                                    world.onTileEntered(this, tileX - 1, tileY);
                                }
                            } else if (world.hasTileFlag((byte) 1, tileX, tileY + 1)) {
                                finePos[1] += speed;
                                if (subY == world.fineTileHeight - speed) {
                                    world.onTileEntered(this, tileX - 1, tileY + 1);
                                }
                            }
                        }
                    } else {
                        finePos[0] += speed;
                    }

                    if (dir != 8) {
                        frame = 10;
                        animTimer = GameScreen.clock;
                    }
                    if (GameScreen.clock - animTimer > 250 / speed * 10) {
                        // Walking right uses frames 10 and 11; 10 maps to 11 and 11 back to 10.
                        frame = (byte) ((frame - 9) % 2 + 10);
                        animTimer = GameScreen.clock;
                    }
                    dir = 8;

                } else {
                    // Standing still — set idle frame based on last direction
                    switch (dir) {
                        // Idle frames 0, 3, 6 and 9 sit just before each walking pair; any other
                        // dir leaves the frame unchanged.
                        case 1: frame = 0; break;
                        case 2: frame = 3; break;
                        case 4: frame = 6; break;
                        case 8: frame = 9; break;
                    }
                    // Leaves the switch early, so a standing creature never moves the camera or
                    // rewrites pos.
                    break; // No position update needed
                }

                // --- Update position (camera follows the player) ---
                if (type == 0) {
                    // finePos is in tenths, so dividing by 10 truncates to whole pixels; 1234
                    // tenths gives pixel 123.
                    int newX = finePos[0] / 10;
                    int newY = finePos[1] / 10;
                    // Deltas are in whole pixels: with pos[0] at 100 and finePos[0] at 980 after a
                    // 20-tenth step left, newX is 98, deltaX is -2 and the camera pans left by 2;
                    // a step under ten tenths can leave the pixel, and the camera, unchanged.
                    int deltaX = newX - pos[0];
                    int deltaY = newY - pos[1];

                    if (deltaX < 0) {
                        world.panCameraLeft(-deltaX);
                    } else if (deltaX > 0) {
                        world.panCameraRight(deltaX);
                    }
                    if (deltaY < 0) {
                        world.panCameraUp(-deltaY);
                    } else if (deltaY > 0) {
                        world.panCameraDown(deltaY);
                    }
                    // pos is overwritten only after the deltas are taken, since they are measured
                    // from the old pixel position.
                    pos[0] = newX;
                    pos[1] = newY;
                } else {
                    // Enemies only derive their pixel position; the camera is untouched.
                    pos[0] = finePos[0] / 10;
                    pos[1] = finePos[1] / 10;
                }
                break;

            case 2: // Dying
                // Every 500 ms the death frame advances from 12; once it passes the end of this
                // type's sprite row the state becomes 3 and the frame drops back to the last valid
                // index. stateTime restarts after every advance.
                if (GameScreen.clock - stateTime > 500) {
                    frame++;
                    if (frame >= world.creatureSprites[type].length) {
                        state = 3;
                        frame = (byte) (frame - 1);

                        // Level-specific scripted messages on death
                        if (world.gameState != GameScreen.GAME_OVER && type != 0) {
                            // Only non-player deaths outside game over show a scripted message,
                            // and only on levels 3, 7 and 11.
                            switch (world.level) {
                                case 3:
                                    Scene.showMessage(7);
                                    break;
                                case 7:
                                    Scene.showMessage(8);
                                    break;
                                case 11:
                                    Scene.showMessage(10);
                                    break;
                            }
                        }
                    }
                    stateTime = GameScreen.clock;
                }
                break;

            case 3: // Dead — walks off to the right
                // A dead player does nothing here; a dead enemy moves 8 pixels right per call by
                // changing pos directly, bypassing finePos, walls and onTileEntered().
                if (world.gameState != GameScreen.GAME_OVER && type != 0) {
                    if (pos[0] < world.mapPixelWidth) {
                        speed = 8;
                        pos[0] += speed;
                        dir = 8;

                        // speed is forced to 8, so the walk frames swap every 250 / 8 * 10 = 310
                        // ms.
                        if (GameScreen.clock - animTimer > 250 / speed * 10) {
                            frame = (byte) ((frame - 9) % 2 + 10);
                            animTimer = GameScreen.clock;
                        }

                        // Arrival off the map's right edge triggers the level's closing script; on
                        // level 11 gameState becomes CREDITS before the message is shown.
                        if (pos[0] >= world.mapPixelWidth) {
                            if (world.level == 7) {
                                Scene.showMessage(9);
                            } else if (world.level == 11) {
                                world.gameState = GameScreen.CREDITS;
                                Scene.showMessage(11);
                            }
                        }
                        // While the creature is still on the map the call ends here, so the exit
                        // opens only on a later call, once pos[0] is already at or past
                        // mapPixelWidth.
                        break;
                    }

                    // Tested on every call, so once world reports the exit open, openExit() is no
                    // longer called.
                    if (!world.exitOpen) {
                        world.openExit();
                    }
                }
                break;
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    /**
     * Render this creature at its screen position. For non-player entities,
     * also draws the health bar above the sprite.
     */
    public void draw(Graphics g) {
        // pos is in map pixels; mapDrawX and mapDrawY shift it to the screen.
        int screenX = pos[0] + world.mapDrawX;
        int screenY = pos[1] + world.mapDrawY;

        if (type != 0) {
            screenY -= 16; // Non-player sprites are drawn 16 pixels higher
        }

        if (visible) {
            // frame indexes this type's sprite row, which is why the dying branch clamps it to the
            // last index before switching to state 3.
            world.creatureSprites[type][frame].drawFrame(g, screenX, screenY);
        }

        // The bar is drawn for enemies that are alive or invincible, even on the blink phases when
        // the sprite is hidden.
        if (type != 0 && state != 2 && state != 3) {
            int barHeight = 4;
            // The outline is 16 by 4 pixels just above the sprite, and the fill below is inset by
            // one pixel on the left and top.
            g.setColor(-16777216);
            g.drawRect(screenX, screenY - barHeight, 16, barHeight);

            // The + 1 on both sides matches the hit rule where health 0 still lives: health 2 of 4
            // gives 3 * 100 / 5 = 60, the middle band, and a fill of 16 * 60 / 100 - 1 = 8 pixels,
            // while full health gives 100 and 15 pixels.
            int pct = (health + 1) * 100 / (maxHealth + 1);
            if (pct >= 67) {
                g.setColor(-16711936);
            } else if (pct >= 33) {
                g.setColor(-256);
            } else {
                g.setColor(-65536);
            }
            g.fillRect(screenX + 1, screenY - barHeight + 1, 16 * pct / 100 - 1, barHeight - 1);
        }
    }

    // =========================================================================
    // Combat
    // =========================================================================

    /**
     * Apply damage from a blast. If health drops below zero, transitions to the
     * dying state; otherwise transitions to the invincible (flash) state.
     */
    public void takeBlastDamage() {
        // Only state 0 takes damage, so invincible, dying and dead creatures ignore blasts.
        if (state == 0) {
            health--;
            // Going below zero is the death test, so a creature at health 0 dies on its next hit
            // and health is clamped back to 0 for the bar.
            if (health < 0) {
                health = 0;
                GameScreen.playMusic(3, 1);
                state = 2;
                // Frame 12 is the first death image; the dying branch of handleInput() steps on
                // from here.
                frame = 12;

                if (type == 0) {
                    // The player's death and hits vibrate the phone, for 500 and 100 ms; enemies
                    // instead award a 200 score popup at their position.
                    world.vibrate(500);
                } else {
                    world.addScorePopup(200, pos[0], pos[1]);
                }
            } else {
                // A hit that does not kill starts the 2500 ms invincibility window timed from
                // stateTime below.
                state = 1;
                if (type == 0) {
                    world.redrawNeeded = true;
                    world.vibrate(100);
                }
            }
            // Both outcomes time from here: the death animation's 500 ms steps and the
            // invincibility window.
            stateTime = GameScreen.clock;
        }
    }

    // =========================================================================
    // Utility
    // =========================================================================

    /**
     * Count how many active bombs belong to this entity and add this
     * entity's bomb allowance to the total.
     */
    public byte countBombs() {
        // Counts this creature's bombs still in world.bombs by identity of the owner field.
        byte count = 0;
        for (int i = 0; i < world.bombs.size(); i++) {
            if (((Bomb) world.bombs.elementAt(i)).owner == this) {
                count++;
            }
        }
        // The total is cast back to byte, matching the byte fields it is built from.
        return (byte) (count + bombsLeft);
    }

    /**
     * Returns true if the given tile is passable and its tile id is below 43
     * and not 28.
     */
    public boolean canEnter(int col, int row) {
        // The tile must be walkable and have an id below 43 other than 28; tileMap is indexed
        // column first.
        return world.hasTileFlag((byte) 1, col, row) && world.tileMap[col][row] < 43 && world.tileMap[col][row] != 28;
    }
}
