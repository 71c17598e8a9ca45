/*
 * Runs a bomb's life in two states on the shared GameScreen. In state 0 a 3000 ms fuse burns while
 * bombSprites animate into the map buffer. State 1 is a 400 ms blast. explode works out the four
 * arm bounds in pixels, sets off bombs in the way and starts the blast timer; overlaps and hits
 * test creatures against those bounds, and draw paints the cross each frame. setWorld must be
 * called before any bomb is made, since every method reads the static world.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A placed bomb: it counts down, then shows a cross-shaped blast for a short time before it
 * removes itself from the world's bombs.
 */
public class Bomb {
  /**
   * Shared by every bomb; setup uses it at once, so it must be set before the first constructor
   * call.
   */
  private static GameScreen world;

  /**
   * Stays null for an ownerless bomb, so the blast's end then gives no bomb back to anyone.
   */
  public Creature owner = null;
  /**
   * 0 while the fuse burns, 1 during the blast; hits and draw act only in state 1.
   */
  public byte state = 0;
  public int pixelX;
  public int pixelY;
  public int tileX;
  public int tileY;
  /**
   * In state 0 an index into bombSprites; in state 1 it picks the blastSprites row and flips
   * between 0 and 1.
   */
  public byte frame;

  /**
   * Fuse start in state 0; explode resets it, so the same field also times the blast.
   */
  public long startTime;
  public long lastFrameTime;

  public int range;
  /**
   * Pixel bounds of the blast cross in map coordinates: reachUp and reachLeft are the top and left
   * edges, reachDown and reachRight the bottom and right edges.
   */
  public int reachUp = 0;
  public int reachDown = 0;
  public int reachLeft = 0;
  public int reachRight = 0;
  
  /**
   * Ownerless bomb, with no count to take from or give back.
   */
  public Bomb(int tx, int ty, int r) {
    setup(tx, ty, r);
  }

  public Bomb(Creature p, int tx, int ty, int r) {
    // An owner with no bombs left gets a bomb that is never set up: it is not added to the bombs and
    // does not mark the map.
    if (p.bombsLeft <= 0) return;
    owner = p;
    // Taken here and given back in tick when the blast ends.
    owner.bombsLeft--;
    setup(tx, ty, r);
  }
  
  /**
   * Registers the bomb, stamps tile 22 onto the map so that isBomb finds it, and precomputes the
   * blast bounds.
   */
  private void setup(final int tx, final int ty, final int r) {
    range = r;
    tileX = tx;
    tileY = ty;
    pixelX = tx * world.tileWidth;
    pixelY = ty * world.tileHeight;
    frame = 0;
    world.bombs.addElement(this);
    // Tile 22 is what lets isBomb and findBombAt find this bomb from the map.
    world.tileMap[tx][ty] = 22;
    world.bombSprites[frame].drawFrame(world.mapGraphics, pixelX, pixelY);
    
    // Worked example with tileHeight 16: a breakable tile at y 3 gives reachUp 1 + 48 = 49, which
    // still divides back to tile 3; a blocker at y 3 moves y to 4 and gives 64, the top of the
    // tile below it.
    int y = ty - 1;
    // A breakable tile (flag 0) stops the scan on that tile. A walkable tile (flag 1) stops it
    // only once the range is reached. Any other tile that canMoveTo rejects stops it one tile
    // short.
    for (reachUp = 0; y >= 0; y--) {
      if (world.hasTileFlag((byte) 0, tx, y)
          || (world.hasTileFlag((byte) 1, tx, y)
              && (ty - y) >= r)) {
        reachUp++;
        break;
      } else if (!world.canMoveTo(tx, y)) {
        y++;
        break;
      }
    }
    reachUp += (y * world.tileHeight);
    
    y = ty + 1;
    for (reachDown = 0; y < world.mapRows; y++) {
      if (world.hasTileFlag((byte) 0, tx, y)
          || (world.hasTileFlag((byte) 1, tx, y)
              && (y - ty) >= r)) {
        reachUp--;
        y++;
        break;
      } else if (!world.canMoveTo(tx, y)) break;
    }
    // With tileHeight 16, a breakable tile at y 7 leaves y at 8 and reachDown at 128, that tile's
    // bottom edge; a blocker leaves y on itself, giving its top edge.
    reachDown += (y * world.tileHeight);
    
    int x = tx - 1;
    for (reachLeft = 0; x >= 0; x--) {
      if (world.hasTileFlag((byte) 0, x, ty)
          || (world.hasTileFlag((byte) 1, x, ty)
              && (tx - x) >= r)) {
        reachLeft++;
        break;
      } else if (!world.canMoveTo(x, ty)) {
        x++;
        break;
      }
    }
    reachLeft += (x * world.tileWidth);
    
    x = tx + 1;
    for (reachRight = 0; x < world.mapCols; x++) {
      if (world.hasTileFlag((byte) 0, x, ty)
          || (world.hasTileFlag((byte) 1, x, ty)
              && (x - tx) >= r)) {
        reachRight--;
        x++;
        break;
      } else if (!world.canMoveTo(x, ty)) break;
    }
    reachRight += (x * world.tileWidth);
    
    // explode overwrites all four bounds, so tick's blast branch and hits read explode's values
    // rather than these.
    startTime = GameScreen.clock;
    lastFrameTime = startTime;
  }

  public static void setWorld(GameScreen w) {
    world = w;
  }
  
  /**
   * Called each frame; both phases are timed from differences of GameScreen.clock, not from a
   * count of calls.
   */
  public void tick() {
    switch (state) {
    case 0:
      // After 3000 ms the bomb blows with all four arms, hence -1.
      if ((GameScreen.clock - startTime) >= 3000) {
        GameScreen.playMusic(2, 1);
        explode(-1);
      } else if ((GameScreen.clock - lastFrameTime) >= 300) {
        // Every 300 ms the fuse frame moves on, wrapping at bombSprites.length, and is painted
        // into the map buffer.
        frame = (byte) ((frame + 1) % world.bombSprites.length);
        world.bombSprites[frame].drawFrame(world.mapGraphics, pixelX, pixelY);
        lastFrameTime = GameScreen.clock;
      }
      break;
    case 1:
      final long age = GameScreen.clock - startTime;
      // After 400 ms of blast the centre tile is restored, a breakable tile at each arm end is
      // marked, the owner's bomb is returned, and the bomb removes itself.
      if (age >= 400) {
        world.setAndDrawFloor(tileX, tileY);
        if (world.hasTileFlag((byte) 0, tileX,
            reachUp / world.tileHeight))
          world.markTile(tileX, reachUp / world.tileHeight);
        if (world.hasTileFlag((byte) 0, tileX,
            (reachDown / world.tileHeight) - 1))
          world.markTile(tileX, (reachDown / world.tileHeight) - 1);
        if (world.hasTileFlag((byte) 0,
            reachLeft / world.tileWidth, tileY))
          world.markTile(reachLeft / world.tileWidth, tileY);
        if (world.hasTileFlag((byte) 0,
            (reachRight / world.tileWidth) - 1, tileY))
          world.markTile((reachRight / world.tileWidth) - 1, tileY);
        if (owner != null) owner.bombsLeft++;
        world.bombs.removeElement(this);
      } else {
        // The toggle and the crumble frames change only on calls where age is an exact multiple of
        // 100 or 150 ms.
        if ((age % 100) == 0) frame = (byte) (frame == 0 ? 1 : 0);
        if ((age % 150) == 0) {
          // At 0, 150 and 300 ms this gives indices 0, 1 and 2. crumbleSprites needs at
          // least three frames.
          final int xFrame = (int) age / 150;
          // Crumble frames go only on arm ends that are breakable tiles; reachDown and reachRight
          // lie past their last tile, hence the step back of one tile.
          if (world.hasTileFlag((byte) 0, tileX,
                reachUp / world.tileHeight))
            world.crumbleSprites[xFrame].drawFrame(world.mapGraphics,
                pixelX, reachUp);
          if (world.hasTileFlag((byte) 0, tileX,
                (reachDown / world.tileHeight) - 1))
            world.crumbleSprites[xFrame].drawFrame(world.mapGraphics,
                pixelX, reachDown - world.tileHeight);
          if (world.hasTileFlag((byte) 0,
                reachLeft / world.tileWidth, tileY))
            world.crumbleSprites[xFrame].drawFrame(world.mapGraphics,
                reachLeft, pixelY);
          if (world.hasTileFlag((byte) 0,
                (reachRight / world.tileWidth) - 1, tileY))
            world.crumbleSprites[xFrame].drawFrame(world.mapGraphics,
                reachRight - world.tileWidth, pixelY);
        }
      }
      break;
    }
  }

  /**
   * from is the direction the blast came from, and that arm is skipped: 1 up, 6 down, 2 left, 5
   * right. Passing -1 scans all four arms.
   */
  public void explode(int from) {
    // state becomes 1 before any arm is scanned, so a neighbour set off below sees this bomb as no
    // longer ticking and does not explode it again, which ends the chain.
    frame = 1;
    state = 1;
    world.blastSprites[0][0].drawFrame(world.mapGraphics, pixelX, pixelY);
    
    int py = pixelY;
    int ty = tileY;
    // Each arm walks out a tile at a time until a breakable tile (kept in the arm and drawn
    // crumbling), a bomb or other blocked tile (left out), or the range.
    for (reachUp = 0; from != 1;) {
      if (ty < 0) break;
      ty--;
      py -= world.tileHeight;
      
      if (world.hasTileFlag((byte) 0, tileX, ty)) {
        world.crumbleSprites[0].drawFrame(world.mapGraphics, pixelX, py);
        break;
      } else if (isBomb(tileX, ty)) {
        // chain reaction: set off a neighbouring bomb that is still ticking
        Bomb other = world.findBombAt(tileX, ty);
        // explode(6) tells the bomb above to skip its down arm, the one pointing back here; the
        // other arms pass 1, 5 and 2 the same way.
        if (other.state == 0) other.explode(6);
        py += world.tileHeight;
        break;
      } else if (!world.canMoveTo(tileX, ty)) {
        py += world.tileHeight;
        break;
      }
      
      // Reaching the range on an open tile keeps that tile and sets the bound one pixel inside it.
      if ((tileY - ty) >= range) {
        reachUp++;
        break;
      }
    }
    // Worked example with tileHeight 16, tileY 5, range 2 and open tiles: the loop stops at ty 3
    // with py 48, so reachUp is 49. A skipped arm leaves reachUp at pixelY, the bomb's own top
    // edge.
    reachUp += py;

    py = pixelY;
    ty = tileY;
    for (reachDown = 0; from != 6;) {
      if (ty >= world.mapRows) break;
      ty++;
      py += world.tileHeight;
      
      if (world.hasTileFlag((byte) 0, tileX, ty)) {
        world.crumbleSprites[0].drawFrame(world.mapGraphics, pixelX, py);
        break;
      } else if (isBomb(tileX, ty)) {
        Bomb other = world.findBombAt(tileX, ty);
        if (other.state == 0) other.explode(1);
        py -= world.tileHeight;
        break;
      } else if (!world.canMoveTo(tileX, ty)) {
        py -= world.tileHeight;
        break;
      }
      
      if ((ty - tileY) >= range) {
        reachDown--;
        break;
      }
    }
    // Adding tileHeight turns the last tile's top into its bottom edge; with from 6 this gives
    // pixelY + tileHeight, the bottom of the bomb's own tile.
    reachDown += (py + world.tileHeight);
    
    int px = pixelX;
    int tx = tileX;
    for (reachLeft = 0; from != 2;) {
      if (tx < 0) break;
      tx--;
      px -= world.tileWidth;
      
      if (world.hasTileFlag((byte) 0, tx, tileY)) {
        world.crumbleSprites[0].drawFrame(world.mapGraphics, px, pixelY);
        break;
      } else if (isBomb(tx, tileY)) {
        Bomb other = world.findBombAt(tx, tileY);
        if (other.state == 0) other.explode(5);
        px += world.tileWidth;
        break;
      } else if (!world.canMoveTo(tx, tileY)) {
        px += world.tileWidth;
        break;
      }
      
      if ((tileX - tx) >= range) {
        reachLeft++;
        break;
      }
    }
    reachLeft += px;

    px = pixelX;
    tx = tileX;
    for (reachRight = 0; from != 5;) {
      if (tx >= world.mapCols) break;
      tx++;
      px += world.tileWidth;
      
      if (world.hasTileFlag((byte) 0, tx, tileY)) {
        world.crumbleSprites[0].drawFrame(world.mapGraphics, px, pixelY);
        break;
      } else if (isBomb(tx, tileY)) {
        Bomb other = world.findBombAt(tx, tileY);
        if (other.state == 0) other.explode(2);
        px -= world.tileWidth;
        break;
      } else if (!world.canMoveTo(tx, tileY)) {
        px -= world.tileWidth;
        break;
      }
      
      if ((tx - tileX) >= range) {
        reachRight--;
        break;
      }
    }
    reachRight += (px + world.tileWidth);
    
    // Restarts the clock so tick measures the 400 ms blast from here.
    startTime = GameScreen.clock;
  }

  /**
   * True when the rectangle lies inside the cross's bounding box and also crosses the bomb's
   * column strip (pixelX + 1 to pixelX + 15) or its row strip, which rules out the box's empty
   * corners. Example: a box in the bomb's row but two tiles to the side crosses the row strip and
   * counts.
   */
  public boolean overlaps(final int rx, final int ry, final int rw,
      final int rh) {
    return (rx < reachRight && rx + rw > reachLeft
        && ry < reachDown && ry + rh > reachUp
        && ((rx < pixelX + 15
                && rx + rw > pixelX + 1)
             || (ry < pixelY + 15
                 && ry + rh > pixelY + 1)));
  }

  /**
   * Only a creature in state 0 is hit, and only by a blast under way; its box is shrunk to 12 by
   * 12, starting 2 pixels in from pos.
   */
  public boolean hits(final Creature p) {
    return (state == 1 && p.state == 0
        && overlaps(p.pos[0] + 2, p.pos[1] + 2, 12, 12));
  }

  /**
   * Arms walk outward while canMoveTo allows it. Middle tiles use column 1 (vertical) or 2
   * (horizontal), and the tile at full range uses end piece 3 up, 4 down, 5 left or 6 right; an
   * arm cut short gets no end piece. The centre goes into the map buffer, the arms onto g shifted
   * by mapDrawX and mapDrawY.
   */
  public void draw(final Graphics g) {
    if (state != 1) return;
    int y = tileY - 1;
    world.blastSprites[frame][0].drawFrame(world.mapGraphics, pixelX, pixelY);
    while (y >= tileY - range && world.canMoveTo(tileX, y)) {
      if ((tileY - y) < range)
        world.blastSprites[frame][1].drawFrame(g, pixelX + world.mapDrawX,
            (y * world.tileHeight) + world.mapDrawY);
      else {
        world.blastSprites[frame][3].drawFrame(g, pixelX + world.mapDrawX,
            (y * world.tileHeight) + world.mapDrawY);
        break;
      }
      y--;
    }

    y = tileY + 1;
    while (y <= tileY + range && world.canMoveTo(tileX, y)) {
      if ((y - tileY) < range)
        world.blastSprites[frame][1].drawFrame(g, pixelX + world.mapDrawX,
            (y * world.tileHeight) + world.mapDrawY);
      else {
        world.blastSprites[frame][4].drawFrame(g, pixelX + world.mapDrawX,
            (y * world.tileHeight) + world.mapDrawY);
        break;
      }
      y++;
    }

    int x = tileX - 1;
    while (x >= tileX - range && world.canMoveTo(x, tileY)) {
      if ((tileX - x) < range)
        world.blastSprites[frame][2].drawFrame(g,
            (x * world.tileWidth) + world.mapDrawX, pixelY + world.mapDrawY);
      else {
        world.blastSprites[frame][5].drawFrame(g,
            (x * world.tileWidth) + world.mapDrawX, pixelY + world.mapDrawY);
        break;
      }
      x--;
    }

    x = tileX + 1;
    while (x <= tileX + range && world.canMoveTo(x, tileY)) {
      if ((x - tileX) < range)
        world.blastSprites[frame][2].drawFrame(g,
            (x * world.tileWidth) + world.mapDrawX, pixelY + world.mapDrawY);
      else {
        world.blastSprites[frame][6].drawFrame(g,
            (x * world.tileWidth) + world.mapDrawX, pixelY + world.mapDrawY);
        break;
      }
      x++;
    }
  }

  public boolean isBomb(int x, int y) {
    // Tiles 22 to 24 count as bombs, and tile 22 is what setup writes. findBombAt is expected to
    // return a bomb for these tiles.
    return (world.tileMap[x][y] >= 22 && world.tileMap[x][y] <= 24);
  }
}
