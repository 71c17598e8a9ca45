/*
 * Runs one map turret: it turns among eight directions, fires projectiles along the direction it
 * faces, blinks while hurt after a hit, and plays a three-frame destruction before removing itself
 * from game.turrets. The static game field gives every turret the player, random source, tile map
 * and sprites. tick updates the turret's bullets and then runs state 0 (active) or state 1
 * (destroying); takeDamage moves it from the first to the second, and draw paints the sprite,
 * bullets and muzzle flash from the frame and animFrame that tick set. All timers compare against
 * GameScreen.clock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Turret {
    private static final byte[][] frameOffsets = {{10,25},{-6,19},{-12,7},{-6,-4},{11,-11},{26,-4},{32,7},{26,19}};
    /**
     * Tile step per direction with y growing downward: 0 down, 2 left, 4 up, 6 right, and the odd
     * indexes the diagonals between them.
     */
    private static final byte[][] directionDeltas = {{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1},{1,0},{1,1}};
    /**
     * turretSprites 0 to 7 show the directions, since state 0 sets frame to dir; these three show
     * the destruction.
     */
    private static final byte[] destroyFrames = {8,9,10};
    public static GameScreen game;
    public int pixelX;
    public int pixelY;
    public short cellX;
    public short cellY;
    public byte state;
    public byte frame;
    public byte animFrame;
    public long stateTimer;
    public long shootTimer;
    public long turnTimer;
    public long blinkTimer;
    public long flashTimer;
    private boolean hurt;
    private boolean firing;
    private boolean visible;
    private boolean turnLeft;
    private boolean opensExit;
    private byte dir;
    public Vector bullets;
    private short shotSpeed;
    private short turnInterval;
    private short shootInterval;
    private short maxRange;
    private short minRange;
    private short health;
    private boolean smart;

    public Turret(int x, int y, int shotSpeed, int turnSpeed, int shootSpeed, int maxRange, int minRange, int health, boolean smart, boolean opensExit) {
        this.stateTimer = 0L;
        this.shootTimer = 0L;
        this.turnTimer = 0L;
        this.blinkTimer = 0L;
        this.flashTimer = 0L;
        this.hurt = false;
        this.firing = false;
        this.visible = true;
        this.turnLeft = true;
        this.opensExit = false;
        this.dir = 0;
        this.bullets = new Vector();
        if(shotSpeed == 0) {
            this.shotSpeed = 1;
        } else {
            // Shot speed doubles per level: 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 8.
            this.shotSpeed = (short)(2 << shotSpeed - 1);
        }

        // Each speed step shortens the wait by 200: turnSpeed 2 turns every 600 clock units, and
        // turnSpeed 5 gives 0, so a turn on every tick.
        this.turnInterval = (short)(1000 - turnSpeed * 200);
        // shootSpeed 3 gives 1500 - 900 = 600 units between shots.
        this.shootInterval = (short)(1500 - shootSpeed * 300);
        this.maxRange = (short)maxRange;
        this.minRange = (short)minRange;
        this.health = (short)health;
        this.smart = smart;
        this.opensExit = opensExit;
        this.cellX = (short)x;
        this.cellY = (short)y;
        this.pixelX = x * GameScreen.tileWidth - 8;
        this.pixelY = y * GameScreen.tileHeight - 8 - 4;
    }

    public void tick() {
        for(int i = 0; i < this.bullets.size(); ++i) {
            Projectile bullet = (Projectile)this.bullets.elementAt(i);
            bullet.update();
        }

        switch(this.state) {
            case 0:
                if(GameScreen.clock - this.turnTimer >= this.turnInterval) {
                    int turn = 0;
                    if(this.smart) {
                        // Rotate towards the player's quadrant
                        int targetX = game.player.pos[0];
                        int targetY = game.player.pos[1];
                        // The four target indexes are the diagonals: down-right 7, up-right 5,
                        // down-left 1, up-left 3, and the turret steps one index per interval,
                        // facing the target index itself still giving a step. Player down-right
                        // with dir 4 gives +1. turn stays 0 only when the player shares the
                        // turret's pixel x or y.
                        if(targetX > this.pixelX && targetY > this.pixelY) {
                            if(this.dir >= 3 && this.dir < 7) {
                                turn = 1;
                            } else {
                                turn = -1;
                            }
                        } else if(targetX > this.pixelX && targetY < this.pixelY) {
                            if(this.dir < 5 && this.dir >= 1) {
                                turn = 1;
                            } else {
                                turn = -1;
                            }
                        } else if(targetX < this.pixelX && targetY > this.pixelY) {
                            if(this.dir <= 5 && this.dir > 1) {
                                turn = -1;
                            } else {
                                turn = 1;
                            }
                        } else if(targetX < this.pixelX && targetY < this.pixelY) {
                            if(this.dir > 3 && this.dir <= 7) {
                                turn = -1;
                            } else {
                                turn = 1;
                            }
                        }
                    } else if(Math.abs(game.random.nextInt()) % 10 < 8) {
                        if(this.turnLeft) {
                            turn = 1;
                        } else {
                            turn = -1;
                        }
                    } else {
                        this.turnLeft = !this.turnLeft;
                    }

                    if(turn != 0) {
                        // Turning stops the current muzzle flash and restarts its frames.
                        this.animFrame = 0;
                        this.firing = false;
                        // Adding 8 keeps the sum non-negative, so 0 - 1 wraps to 7.
                        this.dir = (byte)((this.dir + turn + 8) % 8);
                    }

                    this.turnTimer = GameScreen.clock;
                }

                if(GameScreen.clock - this.shootTimer >= this.shootInterval) {
                    int range = this.maxRange;
                    int floor = this.minRange;
                    // Odd indexes are the diagonals: they reach one tile less and have no minimum
                    // distance.
                    if(this.dir == 1 || this.dir == 7 || this.dir == 3 || this.dir == 5) {
                        range = this.maxRange - 1;
                        floor = 0;
                    }

                    // Walk the line of fire from the far end towards the turret
                    for(; range > floor; --range) {
                        // Each pass tests the tile range + 1 away, from maxRange + 1 down to floor
                        // + 2, stopping at the first tile with flag 1 whose tileMap value is below
                        // 43 and not 28. With maxRange 4, minRange 1 and dir 0, rows cellY+5, +4
                        // and +3 are tried; a match at +4 leaves range 3.
                        int col = this.cellX;
                        int row = this.cellY;
                        switch(this.dir) {
                            case 0:
                                row += range + 1;
                                break;
                            case 1:
                                col += -range - 1;
                                row += range + 1;
                                break;
                            case 2:
                                col += -range - 1;
                                break;
                            case 3:
                                col += -range - 1;
                                row += -range - 1;
                                break;
                            case 4:
                                row += -range - 1;
                                break;
                            case 5:
                                col += range + 1;
                                row += -range - 1;
                                break;
                            case 6:
                                col += range + 1;
                                break;
                            case 7:
                                col += range + 1;
                                row += range + 1;
                        }

                        if(game.hasTileFlag((byte)1, col, row) && game.tileMap[col][row] < 43 && game.tileMap[col][row] != 28) {
                            break;
                        }
                    }

                    // range above floor means a matching tile was found; otherwise no shot is
                    // made, though the timer below still resets. The projectile starts on the
                    // neighbouring tile in the facing direction and gets range and minRange.
                    // Nothing in this class adds to bullets.
                    if(range > floor) {
                        new Projectile(this, (this.cellX + directionDeltas[this.dir][0]) * GameScreen.tileWidth, (this.cellY + directionDeltas[this.dir][1]) * GameScreen.tileHeight, this.shotSpeed, this.dir, range, this.minRange);
                        this.firing = true;
                        this.flashTimer = GameScreen.clock;
                    }

                    this.shootTimer = GameScreen.clock;
                }

                // While hurt, visible goes false for a single tick every 200 clock units, and hurt
                // ends 2000 units after the hit; takeDamage ignores hits for that whole time.
                if(this.hurt) {
                    if(this.visible) {
                        if(GameScreen.clock - this.blinkTimer >= 200L) {
                            this.visible = !this.visible;
                            this.blinkTimer = GameScreen.clock;
                        }
                    } else {
                        this.visible = true;
                    }

                    if(GameScreen.clock - this.stateTimer >= 2000L) {
                        this.hurt = false;
                        this.visible = true;
                        this.stateTimer = GameScreen.clock;
                    }
                }

                // The flash shows each explosion sprite for 150 units, then stops.
                if(this.firing && GameScreen.clock - this.flashTimer >= 150L) {
                    ++this.animFrame;
                    if(this.animFrame >= game.explosionSprites.length) {
                        this.animFrame = 0;
                        this.firing = false;
                    }

                    this.flashTimer = GameScreen.clock;
                }

                this.frame = this.dir;
                break;
            case 1:
                // Frames 8, 9 and 10 each last 250 units; the step to 11 ends the destruction.
                if(GameScreen.clock - this.stateTimer >= 250L) {
                    ++this.frame;
                    // After the last destruction frame the turret removes itself; one made
                    // with opensExit also opens the exit.
                    if(this.frame > destroyFrames[2]) {
                        if(this.opensExit) {
                            game.openExit();
                        }

                        game.turrets.removeElement(this);
                    }

                    this.stateTimer = GameScreen.clock;
                }
        }

    }

    /**
     * Counts a hit only while active and not hurt. The hit that brings health to 0 or below adds a
     * 100-point popup and starts destruction; earlier hits start the 2000-unit hurt spell, so
     * health 3 needs three hits at least 2000 units apart.
     */
    public void takeDamage() {
        if(this.state == 0 && !this.hurt) {
            --this.health;
            if(this.health <= 0) {
                game.addScorePopup(100, this.pixelX, this.pixelY);
                this.health = 0;
                this.state = 1;
                this.firing = false;
                this.frame = destroyFrames[0];
                this.stateTimer = GameScreen.clock;
            } else {
                this.hurt = true;
                this.stateTimer = GameScreen.clock;
            }
        }

    }

    /**
     * Only the turret sprite is culled, with a 32 by 32 box against the viewport and the visible
     * flag; bullets are drawn at their map position plus the scroll offset, and the flash at
     * frameOffsets for the current dir.
     */
    public void draw(Graphics g) {
        int x = this.pixelX + game.mapDrawX;
        int y = this.pixelY + game.mapDrawY;
        if(this.visible && x < game.viewportWidth && x + 32 > 0 && y < game.viewportHeight && y + 32 > 0) {
            game.turretSprites[this.frame].drawFrame(g, x, y);
        }

        Projectile bullet;
        for(int i = 0; i < this.bullets.size(); ++i) {
            bullet = (Projectile)this.bullets.elementAt(i);
            g.drawImage(game.cannonballImage, bullet.x + game.mapDrawX, bullet.y + game.mapDrawY, Graphics.TOP | Graphics.LEFT);
        }

        if(this.firing) {
            game.explosionSprites[this.animFrame].drawFrame(g, x + frameOffsets[this.dir][0], y + frameOffsets[this.dir][1]);
        }

    }
}
