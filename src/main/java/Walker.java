/*
 * Moves one tile-map enemy and plays its walk and death animations. Each position is kept twice:
 * scaledX and scaledY in tenths of a pixel, which speed changes each update, and posX and posY as
 * their pixel values for tile lookups and collisions. update picks a heading (1 up, 2 left, 5
 * right, 6 down, -1 standing), type 0 wandering over flag-2 tiles and type 1 chasing a target over
 * flag-1 tiles, then moves and animates; die switches to state 1, whose frames end with removal
 * from game.walkers. The touch and blast checks test a 16-pixel box inset by 4 pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Walker {
    /**
     * Per type, the two sprite indexes of a walk cycle; type 0 uses 0 and 1 in every direction,
     * type 1 a separate pair per direction. The constructor indexes these by type, so type must be
     * 0 or 1.
     */
    public static final byte[][] upFrames = {{0,1},{0,1}};
    public static final byte[][] downFrames = {{0,1},{2,3}};
    public static final byte[][] leftFrames = {{0,1},{4,5}};
    public static final byte[][] rightFrames = {{0,1},{6,7}};
    /**
     * First death frame per type; update then advances up to the end of walkerSprites[type].
     */
    public static final byte[][] deathFrames = {{2,3,4},{8,9,10}};
    public static GameScreen game;
    public int posX;
    public int posY;
    public int scaledX;
    public int scaledY;
    public byte type;
    public byte state;
    /**
     * Tenths of a pixel per update: speed 5 moves half a pixel, so posX changes every second
     * update.
     */
    public byte speed = 5;
    public byte frame;
    public int heading;
    public long lastTick = 0L;

    /**
     * Scaled coordinates start at ten times the pixel position; heading -1 makes a type 1 walker
     * decide on its first update and a type 0 walker choose from all four directions.
     */
    public Walker(int x, int y, byte type, byte speed) {
        this.posX = x;
        this.posY = y;
        this.scaledX = x * 10;
        this.scaledY = y * 10;
        this.type = type;
        this.state = 0;
        this.speed = speed;
        this.frame = downFrames[type][0];
        this.heading = -1;
        this.lastTick = GameScreen.clock;
    }

    public void update(int targetX, int targetY) {
        switch(this.state) {
            case 0:
                int col = 0;
                int row = 0;
                int prevDir = this.heading;
                chooseHeading:
                switch(this.type) {
                    case 0:
                        // Wandering walker: at tile boundaries it may pick another open direction at random
                        Vector candidates;
                        switch(this.heading) {
                            case 1:
                                // Turns are considered only when the walker sits exactly on a tile
                                // row; in between it keeps going.
                                if(this.posY % GameScreen.tileHeight != 0) {
                                    break chooseHeading;
                                }

                                col = this.posX / GameScreen.tileWidth;
                                row = this.posY / GameScreen.tileHeight;
                                // Flag 2 marks the tiles a walker can walk on; if the way ahead
                                // has it, the walker keeps going 7 times in 8 and considers a
                                // turn 1 time in 8.
                                if(game.hasTileFlag((byte)2, col, row - 1) && Math.abs(game.random.nextInt()) % 8 != 0) {
                                    break chooseHeading;
                                }

                                // The candidates are every direction but the current one: going
                                // up, they are down (6), left (2) and right (5).
                                candidates = new Vector();
                                candidates.addElement(new Integer(6));
                                candidates.addElement(new Integer(2));
                                candidates.addElement(new Integer(5));
                                break;
                            case 2:
                                // Moving left, the same checks run on column boundaries.
                                if(this.posX % GameScreen.tileWidth != 0) {
                                    break chooseHeading;
                                }

                                col = this.posX / GameScreen.tileWidth;
                                row = this.posY / GameScreen.tileHeight;
                                if(game.hasTileFlag((byte)2, col - 1, row) && Math.abs(game.random.nextInt()) % 8 != 0) {
                                    break chooseHeading;
                                }

                                candidates = new Vector();
                                candidates.addElement(new Integer(1));
                                candidates.addElement(new Integer(6));
                                candidates.addElement(new Integer(5));
                                break;
                            case 3:
                            case 4:
                            default:
                                // A standing walker tries all four directions at once, without
                                // waiting for a boundary.
                                col = this.posX / GameScreen.tileWidth;
                                row = this.posY / GameScreen.tileHeight;
                                candidates = new Vector();
                                candidates.addElement(new Integer(1));
                                candidates.addElement(new Integer(6));
                                candidates.addElement(new Integer(2));
                                candidates.addElement(new Integer(5));
                                break;
                            case 5:
                                if(this.posX % GameScreen.tileWidth != 0) {
                                    break chooseHeading;
                                }

                                col = this.posX / GameScreen.tileWidth;
                                row = this.posY / GameScreen.tileHeight;
                                if(game.hasTileFlag((byte)2, col + 1, row) && Math.abs(game.random.nextInt()) % 8 != 0) {
                                    break chooseHeading;
                                }

                                candidates = new Vector();
                                candidates.addElement(new Integer(1));
                                candidates.addElement(new Integer(6));
                                candidates.addElement(new Integer(2));
                                break;
                            case 6:
                                if(this.posY % GameScreen.tileHeight != 0) {
                                    break chooseHeading;
                                }

                                col = this.posX / GameScreen.tileWidth;
                                row = this.posY / GameScreen.tileHeight;
                                if(game.hasTileFlag((byte)2, col, row + 1) && Math.abs(game.random.nextInt()) % 8 != 0) {
                                    break chooseHeading;
                                }

                                candidates = new Vector();
                                candidates.addElement(new Integer(1));
                                candidates.addElement(new Integer(2));
                                candidates.addElement(new Integer(5));
                        }

                        // Draws random candidates without repeats until one leads onto a flag-2
                        // tile; the reverse direction is among them, so a dead end sends the
                        // walker back.
                        while(candidates.size() > 0) {
                            Integer dir = (Integer)candidates.elementAt(Math.abs(game.random.nextInt()) % candidates.size());
                            switch(dir.intValue()) {
                                case 1:
                                    if(game.hasTileFlag((byte)2, col, row - 1)) {
                                        this.heading = 1;
                                        break chooseHeading;
                                    }
                                    break;
                                case 2:
                                    if(game.hasTileFlag((byte)2, col - 1, row)) {
                                        this.heading = 2;
                                        break chooseHeading;
                                    }
                                    break;
                                case 3:
                                case 4:
                                default:
                                    break;
                                case 5:
                                    if(game.hasTileFlag((byte)2, col + 1, row)) {
                                        this.heading = 5;
                                        break chooseHeading;
                                    }
                                    break;
                                case 6:
                                    if(game.hasTileFlag((byte)2, col, row + 1)) {
                                        this.heading = 6;
                                        break chooseHeading;
                                    }
                            }

                            candidates.removeElement(dir);
                        }

                        // With no open candidate the walker stands, and on the next update the
                        // default case tries all four directions, including the one left out here.
                        this.heading = -1;
                        break;
                    case 1:
                        // Chasing walker: weighs the open directions, preferring those towards the target
                        if(this.heading != 1 && this.heading != 6 || this.scaledY % game.fineTileHeight != 0) {
                            if(this.heading != 2 && this.heading != 5 || this.scaledX % game.fineTileWidth != 0) {
                                if(this.heading != -1) {
                                    break chooseHeading;
                                }
                            }
                        }

                        // choices collects every direction that ties for the best weight; four
                        // directions fit, the fifth slot is spare.
                        int[] choices = new int[5];
                        choices[0] = -1;
                        // Weights are at least 10, so the first open neighbour always replaces the
                        // -1 in choices[0].
                        int bestWeight = 0;
                        int numBest = 1;
                        col = this.posX / GameScreen.tileWidth;
                        row = this.posY / GameScreen.tileHeight;
                        // Each flag-1 neighbour scores 30, less 20 if it reverses the heading,
                        // otherwise less 10 unless the target lies strictly that way. Moving right
                        // at (32, 48) with the target at (80, 16) and all four open, up and right
                        // score 30, down 20, left 10, and one of up and right is picked at random.
                        if(game.hasTileFlag((byte)1, col, row - 1)) {
                            int w = 30;
                            if(this.heading == 6) {
                                w -= 20;
                            } else if(this.posY - targetY <= 0) {
                                w -= 10;
                            }

                            if(w > bestWeight) {
                                bestWeight = w;
                                numBest = 1;
                                choices[0] = 1;
                            } else if(w == bestWeight) {
                                choices[numBest] = 1;
                                ++numBest;
                            }
                        }

                        if(game.hasTileFlag((byte)1, col, row + 1)) {
                            int w = 30;
                            if(this.heading == 1) {
                                w -= 20;
                            } else if(targetY - this.posY <= 0) {
                                w -= 10;
                            }

                            if(w > bestWeight) {
                                bestWeight = w;
                                numBest = 1;
                                choices[0] = 6;
                            } else if(w == bestWeight) {
                                choices[numBest] = 6;
                                ++numBest;
                            }
                        }

                        if(game.hasTileFlag((byte)1, col - 1, row)) {
                            int w = 30;
                            if(this.heading == 5) {
                                w -= 20;
                            } else if(this.posX - targetX <= 0) {
                                w -= 10;
                            }

                            if(w > bestWeight) {
                                bestWeight = w;
                                numBest = 1;
                                choices[0] = 2;
                            } else if(w == bestWeight) {
                                choices[numBest] = 2;
                                ++numBest;
                            }
                        }

                        if(game.hasTileFlag((byte)1, col + 1, row)) {
                            int w = 30;
                            if(this.heading == 2) {
                                w -= 20;
                            } else if(targetX - this.posX <= 0) {
                                w -= 10;
                            }

                            if(w > bestWeight) {
                                bestWeight = w;
                                numBest = 1;
                                choices[0] = 5;
                            } else if(w == bestWeight) {
                                choices[numBest] = 5;
                                ++numBest;
                            }
                        }

                        // With no passable neighbour choices[0] stays -1 and the walker stands still.
                        if(numBest == 1) {
                            this.heading = choices[0];
                        } else {
                            this.heading = choices[Math.abs(game.random.nextInt()) % numBest];
                        }
                        break chooseHeading;
                    case 2:
                    case 3:
                    case 4:
                    default:
                        break chooseHeading;
                }

                // A heading change zeroes lastTick so the walk frame steps on this same update.
                if(prevDir != this.heading) {
                    this.lastTick = 0L;
                }

                switch(this.heading) {
                    case 1:
                        this.scaledY -= this.speed;
                        // posY takes the truncated tenth value: speed 5 from scaledY 100 gives 95
                        // and posY 9.
                        this.posY = this.scaledY / 10;
                        if(GameScreen.clock - this.lastTick > 200L) {
                            // (frame + 1) % 2 flips the frame's parity and adding the pair's first
                            // index lands in the new pair even right after a turn: type 1 at frame
                            // 2 turning right gives 3 % 2 + 6 = 7, then 6, 7 and so on. This needs
                            // each pair to start on an even index, which all do.
                            this.frame = (byte)((this.frame + 1) % upFrames[this.type].length + upFrames[this.type][0]);
                            this.lastTick = GameScreen.clock;
                        }
                        break;
                    case 2:
                        this.scaledX -= this.speed;
                        this.posX = this.scaledX / 10;
                        if(GameScreen.clock - this.lastTick > 200L) {
                            this.frame = (byte)((this.frame + 1) % leftFrames[this.type].length + leftFrames[this.type][0]);
                            this.lastTick = GameScreen.clock;
                        }
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                    case 5:
                        this.scaledX += this.speed;
                        this.posX = this.scaledX / 10;
                        if(GameScreen.clock - this.lastTick > 200L) {
                            this.frame = (byte)((this.frame + 1) % rightFrames[this.type].length + rightFrames[this.type][0]);
                            this.lastTick = GameScreen.clock;
                        }
                        break;
                    case 6:
                        this.scaledY += this.speed;
                        this.posY = this.scaledY / 10;
                        if(GameScreen.clock - this.lastTick > 200L) {
                            this.frame = (byte)((this.frame + 1) % downFrames[this.type].length + downFrames[this.type][0]);
                            this.lastTick = GameScreen.clock;
                        }
                }
                break;
            case 1:
                // Each death frame lasts 400 units; once frame passes the last sprite of this type
                // the walker removes itself.
                if(GameScreen.clock - this.lastTick >= 400L) {
                    ++this.frame;
                    if(this.frame >= game.walkerSprites[this.type].length) {
                        game.walkers.removeElement(this);
                    }

                    this.lastTick = GameScreen.clock;
                }
        }

    }

    /**
     * Only an active walker starts dying, so repeated calls do nothing. It plays track 4 and
     * starts at deathFrames[type][0]: 2 for type 0, 8 for type 1.
     */
    public void die() {
        if(this.state == 0) {
            GameScreen.playMusic(4, 1);
            this.state = 1;
            this.frame = deathFrames[this.type][0];
            this.lastTick = GameScreen.clock;
        }

    }

    /**
     * Overlap of the walker's box inset 4 pixels per side (posX + 4 to posX + 12) with the
     * player's 16 by 16 box at pos, on both axes; strict comparisons make touching edges miss. A
     * walker at posX 0 overlaps a player at x 11 but not at x 12.
     */
    public boolean touchesPlayer() {
        if(this.state != 0) {
            return false;
        } else {
            return this.posY + 4 < game.player.pos[1] + 16 && this.posY + 16 - 4 > game.player.pos[1]
                && this.posX + 4 < game.player.pos[0] + 16 && this.posX + 16 - 4 > game.player.pos[0];
        }
    }

    /**
     * Same inset box against the boss, which spans 16 pixels across and 32 down from posX, posY.
     */
    public boolean touchesBoss() {
        if(this.state != 0) {
            return false;
        } else {
            return this.posY + 4 < game.boss.posY + 32 && this.posY + 16 - 4 > game.boss.posY
                && this.posX + 4 < game.boss.posX + 16 && this.posX + 16 - 4 > game.boss.posX;
        }
    }

    /**
     * An exploding bomb (state 1) hits when the inset box lies within its reach rectangle and also
     * overlaps the bomb's own 16-pixel column or row, so the blast covers a cross rather than the
     * whole rectangle. A dying walker can't be hit again.
     */
    public boolean inBlast() {
        if(this.state != 0) {
            return false;
        } else {
            for(int i = 0; i < game.bombs.size(); ++i) {
                Bomb bomb = (Bomb)game.bombs.elementAt(i);
                if(bomb.state == 1 && this.posX + 4 < bomb.reachRight && this.posX + 16 - 4 > bomb.reachLeft && this.posY + 4 < bomb.reachDown && this.posY + 16 - 4 > bomb.reachUp) {
                    if(this.posX + 4 < bomb.pixelX + 16 && this.posX + 16 - 4 > bomb.pixelX) {
                        return true;
                    }

                    if(this.posY + 4 < bomb.pixelY + 16 && this.posY + 16 - 4 > bomb.pixelY) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Culled with a 16 by 16 box against the viewport after adding the map scroll offset.
     */
    public void draw(Graphics g) {
        int x = this.posX + game.mapDrawX;
        int y = this.posY + game.mapDrawY;
        if(x < game.viewportWidth && x + 16 > 0 && y < game.viewportHeight && y + 16 > 0) {
            game.walkerSprites[this.type][this.frame].drawFrame(g, x, y);
        }

    }
}
