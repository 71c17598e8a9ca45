/*
 * Moves a sprite one pixel per update and animates it from deedeeSprites. Kind 0 heads right until
 * it reaches the map's pixel width, then stands. Kind 1 steers toward exitPos at each tile
 * boundary by scoring open neighbours, calls openExit on the tile left of it, and walks off right
 * once exitOpen is set. update picks a heading first, then moves and switches or advances the
 * animation; reset restores the spawn state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Walker whose kind is 0 walks right off the map. Any other kind pathfinds toward exitPos.
 */
public class Monster {
  /**
   * Each array lists indices into deedeeSprites; walking arrays hold two frames, standing ones a
   * single frame.
   */
  public static final byte[] walkLeft = { 10, 11 };
  public static final byte[] walkRight = { 7, 8 };
  public static final byte[] walkUp = { 4, 5 };
  public static final byte[] walkDown = { 1, 2 };
  public static final byte[] standUp = { 3 };
  public static final byte[] standDown = { 0 };
  public static final byte[] standLeft = { 9 };
  public static final byte[] standRight = { 6 };

  /**
   * Compared by reference in update to choose the matching stand frame.
   */
  private byte[] frames;

  private GameScreen world;
  private byte kind;
  public short posX;
  public short posY;
  // movement: 1 up, 6 down, 2 left, 5 right, -1 standing
  private int heading;
  private byte frameIndex;
  private byte frame;
  private long lastFrameTime;
  private boolean stopped = false;
  private short spawnX;
  private short spawnY;

  public Monster(GameScreen w, byte k, int px, int py) {
    world = w;
    kind = k;
    spawnX = (short) px;
    spawnY = (short) py;
    reset();
  }

  /**
   * Puts the walker back where it was made, walking as it did then.
   */
  public void reset() {
    posX = spawnX;
    posY = spawnY;
    // Kind 0 starts facing up, but its first update replaces this heading before any move.
    if (kind == 0) {
      heading = 1;
      frames = walkUp;
    } else {
      heading = 6;
      frames = walkDown;
    }
    frameIndex = 0;
    frame = frames[frameIndex];
    lastFrameTime = GameScreen.clock;
  }

  public void update() {
    switch (kind) {
    case 0:
      if (posX < world.mapPixelWidth) heading = 5;
      else heading = -1;
      break;

    case 1: {
      // Reaching the tile left of exitPos opens the exit. Once the exit is open, the walker walks
      // off to the right.
      if (posX == world.exitPos[0] - world.tileWidth
          && posY == world.exitPos[1]) {
        // No break follows openExit, so the same call still goes on to choose a direction below.
        world.openExit();
      } else if (world.exitOpen) {
        if (posX < world.mapPixelWidth)
          heading = 5;
        else
          heading = -1;
        break;
      }

      final short targetX = world.exitPos[0];
      final short targetY = world.exitPos[1];
      // only pick a new direction when aligned to the tile grid or standing
      if (!(((heading == 1 || heading == 6) && posY % world.tileHeight == 0)
          || ((heading == 2 || heading == 5) && posX % world.tileWidth == 0)
          || heading == -1))
        break;

      // score each open neighbour: reversing costs 20, moving away costs 10
      int[] choices = new int[5];
      // choices starts as the single option -1, so with no open neighbour the walker stands; best
      // starts at 0, so the first open neighbour always replaces it.
      int count = 1;
      choices[0] = -1;
      int best = 0;
      final int tx = posX / world.tileWidth;
      final int ty = posY / world.tileHeight;
      // Scores are 30 for a step toward the target, 20 for a step away or level with it, since the
      // <= 0 test counts equal as away, and 10 for reversing. Example: heading up with the target
      // below, down scores 10 and up scores 20.
      if (world.hasTileFlag((byte) 1, tx, ty - 1)) {
        int score = 30;
        if (heading == 6) score -= 20;
        else if (posY - targetY <= 0) score -= 10;
        // A higher score restarts the tie list; an equal one is appended to it.
        if (score > best) {
          best = score;
          choices[0] = 1;
          count = 1;
        } else if (score == best) {
          choices[count] = 1;
          count++;
        }
      }
      if (world.hasTileFlag((byte) 1, tx, ty + 1)) {
        int score = 30;
        if (heading == 1) score -= 20;
        else if (targetY - posY <= 0) score -= 10;
        if (score > best) {
          best = score;
          choices[0] = 6;
          count = 1;
        } else if (score == best) {
          choices[count] = 6;
          count++;
        }
      }
      if (world.hasTileFlag((byte) 1, tx - 1, ty)) {
        int score = 30;
        if (heading == 5) score -= 20;
        else if (posX - targetX <= 0) score -= 10;
        if (score > best) {
          best = score;
          choices[0] = 2;
          count = 1;
        } else if (score == best) {
          choices[count] = 2;
          count++;
        }
      }
      if (world.hasTileFlag((byte) 1, tx + 1, ty)) {
        int score = 30;
        if (heading == 2) score -= 20;
        else if (targetX - posX <= 0) score -= 10;
        if (score > best) {
          best = score;
          choices[0] = 5;
          count = 1;
        } else if (score == best) {
          choices[count] = 5;
          count++;
        }
      }
      // Ties are broken at random through world.random.
      if (count == 1)
        heading = choices[0];
      else
        heading = choices[Math.abs(world.random.nextInt()) % count];
      break;
    }
    }

    // Moves one pixel along the heading; when standing, walk frames swap for the matching stand
    // frame, and a stand frame is kept as it is.
    byte[] newAnim = frames;
    switch (heading) {
    case 1:
      posY--;
      newAnim = walkUp;
      break;
    case 6:
      posY++;
      newAnim = walkDown;
      break;
    case 2:
      posX--;
      newAnim = walkLeft;
      break;
    case 5:
      posX++;
      newAnim = walkRight;
      break;
    case -1:
      if (frames == walkUp) newAnim = standUp;
      else if (frames == walkDown) newAnim = standDown;
      else if (frames == walkLeft) newAnim = standLeft;
      else if (frames == walkRight) newAnim = standRight;
      break;
    }
    // A new animation restarts at its first frame; otherwise frames advance every 200 ms and wrap.
    if (newAnim != frames) {
      frameIndex = 0;
      frames = newAnim;
      frame = frames[frameIndex];
      lastFrameTime = GameScreen.clock;
    } else if ((GameScreen.clock - lastFrameTime) >= 200) {
      frameIndex++;
      if (frameIndex >= frames.length) frameIndex = 0;
      frame = frames[frameIndex];
      lastFrameTime = GameScreen.clock;
    }
  }

  public void draw(final Graphics g) {
    // Drawn 16 pixels above posY and shifted by the map's draw offset.
    world.deedeeSprites[frame].drawFrame(g, posX + world.mapDrawX,
        posY + world.mapDrawY - 32 + 16);
  }
}
