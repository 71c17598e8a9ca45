/*
 * Runs the game's single full-screen canvas: it reads assets out of one packed resource file,
 * shows the brand, intro and menu screens, parses level maps and their script records, and runs
 * every tick of play. Key events and menu commands only record state (inputFlags, pendingCommand);
 * update() is the per-tick entry point that handles a queued command, advances the static clock by
 * TICK_LENGTH, steps the state machine held in gameState, moves the entities and repaints. The
 * level lives in tileMap, with hidden pickups kept in pendingTiles, and a cached mapImage is drawn
 * once by buildMap and then patched one cell at a time as tiles change. Progress and audio
 * settings persist in two record stores, "save" and "settings". loadResourcePak must run before
 * any readResource call, and loadAssets before the first startLevel.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements CommandListener {
    /**
     * The values are ordered so that MENU, INTRO and PANNING (0–2) form the pre-game range; update
     * and paint both test gameState <= PANNING to choose the intro path, so any new in-game state
     * needs a value above 2.
     */
    public static final byte MENU = 0;
    public static final byte INTRO = 1;
    public static final byte PANNING = 2;
    public static final byte PLAYING = 3;
    public static final byte PAUSED = 4;
    public static final byte GAME_OVER = 5;
    public static final byte READY = 6;
    public static final byte MESSAGE = 8;
    public static final byte CREDITS = 9;

    /**
     * The clock moves only when update runs, not from a real-time source, so every timer measured
     * against it counts ticks: the 1500 ms READY wait is 1500 / 50 = 30 calls to update.
     */
    public static final int TICK_LENGTH = 50; // ms added to the clock per tick
    /**
     * keyPressed matches typed digits against these while PLAYING; a full match on index 0 moves
     * to the next level and on index 1 to the previous one.
     */
    public static final String[] cheatCodes = {"1234567890", "0987654321"};

    /**
     * Holds the digits typed so far toward a cheat code; keyPressed clears it on a full match or
     * as soon as no code starts with it.
     */
    public String typedDigits = "";

    public boolean[][] tileFlags; // tileFlags[tileCode][flag] - 0 a blast breaks it, 1 creatures walk on it, 2 walkers do

    /**
     * With all three entries false, hasTileFlag reports every cell beyond the border as neither
     * breakable nor walkable.
     */
    private boolean[] edgeFlags = {false, false, false}; // the flags of every cell off the map's edge

    /**
     * musicOn, sfxOn and hintsOn mirror bits 1, 2 and 4 of the single byte in the "settings"
     * record store; loadMenu reads them and the apply command writes them back.
     */
    public static boolean hintsOn = true;
    public static boolean sfxOn = true;
    public static boolean musicOn = true;

    /**
     * The three commands share one label, type and priority, so handleCommand tells them apart
     * only by object identity.
     */
    private Command backCommand   = new Command(Strings.get(52), Command.BACK, 1);
    private Command applyCommand  = new Command(Strings.get(52), Command.BACK, 1);
    private Command resumeCommand = new Command(Strings.get(52), Command.BACK, 1);
    private List menuList;
    /**
     * handleCommand identifies a menu choice by comparing the selected string with these entries:
     * 0 new game, 1 continue, 2 high scores, 3 options, 4 help, 5 credits, 6 exit. Reordering them
     * changes which action each list row runs.
     */
    private String[] menuItems = {Strings.get(44), Strings.get(45), Strings.get(46),
        Strings.get(47), Strings.get(48), Strings.get(49), Strings.get(50)};
    /**
     * While false, the soft keys -6 and -7 set the fire bit in inputFlags instead of opening the
     * menu list; loadMenu clears it and the move to INTRO sets it.
     */
    private boolean menuAllowed = true;

    public HighScoreCanvas highScores;

    public Form optionsForm;
    public Form helpForm;
    public Form creditsForm;

    public ChoiceGroup soundChoice;

    public Image brandLogo;
    public Image splashImage;

    /**
     * Set at the end of loadAssets; the PANNING step checks it so the sprite sheets are decoded
     * only once however many games are started.
     */
    public boolean assetsLoaded = false;

    /**
     * During INTRO the prompt is shown for 800 ms and hidden for 400 ms, and update flips this
     * flag at those marks.
     */
    public boolean blinkOn = true;
    /**
     * Grows by screenWidth / 30 each PANNING tick; once it passes screenWidth the splash is off
     * screen and assets load. With a 176-pixel screen the step is 5, so it passes 176 after 36
     * ticks.
     */
    public int slideOffset = 0;


    public static long clock; // game clock in ms
    public static final int tileWidth = 16; // tile size in pixels
    public static final int tileHeight = 16;
    public short fineTileWidth = 160; // tile size in tenths of a pixel
    public short fineTileHeight = 160;
    public short screenWidth; // screen dimensions
    public short screenHeight;

    public short viewportWidth;
    public short viewportHeight; // playfield size
    public short viewportX;
    public short viewportY; // playfield coordinates
    public short focusX;
    public short focusY; // camera reference point (center of playfield)

    public short hudX;
    public short hudY;
    public short hudWidth;
    public short hudHeight; // strip dimensions and coordinates

    /**
     * loadAssets sets both to 8, half a tile, so the camera follows the middle of the player's
     * 16-pixel cell rather than its top-left corner.
     */
    public short mapOffsetX; // offset added to the player position when placing the camera
    public short mapOffsetY;

    /**
     * loadLevel reads each dimension as an int and narrows it to a byte.
     */
    public byte mapCols; // map dimensions
    public byte mapRows;
    public Random random; // random number generator

    public Font smallFont;

    public Image sheetImage; // temporary sprite sheet while loading
    public Image panelImage; // bottom HUD panel
    public Image portraitsImage;
    public Image readyImage; // "ready" text
    public Image gameOverImage; // "game over" text
    public Image pausedImage; // "paused" text
    public Image cannonballImage;
    public Image skipImage; // "skip" intro label
    public Image exitImage; // exit

    public ImageFrame[] digitSprites; // numbers
    public ImageFrame[] tileSprites; // tiles.png
    public ImageFrame[] crumbleSprites;
    public ImageFrame[] bombSprites;
    public ImageFrame[] turretSprites;
    public ImageFrame[] explosionSprites;
    public ImageFrame[] deedeeSprites;
    public ImageFrame[][] blastSprites;

    public ImageFrame[][] walkerSprites;
    public ImageFrame[][] creatureSprites;
    public Graphics mapGraphics;

    private MainMidlet midlet;

    /**
     * Codes stored here index both tileFlags and tileSprites; codes of 43 and above are pickups,
     * which canMoveTo treats as blocked and paint outlines while flashOn is set.
     */
    public byte[][] tileMap; // tileMap[col][row] - level tilemap
    /**
     * A value of 61 marks a cell with nothing hidden; loadLevel fills every cell with 61 before
     * copying pickup codes in, and markTile resets a cell to 61 once its tile is revealed.
     */
    public byte[][] pendingTiles; // pendingTiles[col][row] - tiles hidden until revealed by a blast

    /**
     * Only update, handleCommand, keyPressed and the state helpers change it; paint reads it to
     * choose the overlay drawn over the playfield.
     */
    public byte gameState; // main gameplay state
    public byte level; // current level
    private int score = 0;
    private int scoreChunk; // score accumulator for awarding lives
    public int frameLimit = 200;

    public byte lives; // player lives remaining

    /**
     * Set only when the map contains tile code 20; openExit does nothing while it is still -1.
     */
    public short[] exitPos = new short[2]; // exit tile position in pixels (-1 if unset)

    /**
     * stateTime holds the clock value at the last state change, and the READY wait measures 1500
     * ms from it; flashTime and toggleTime are the last flips of flashOn and blinkPhase.
     */
    public long stateTime = 0;
    public long flashTime = 0;
    public long transitionTime;
    public long toggleTime; // generic timer for scripted on/off states

    /**
     * Bits follow getGameAction: 1 up, 2 down, 4 left, 8 right, 16 fire, and 32 for the '0' key,
     * which updateMessages reads to skip a scene.
     */
    public int inputFlags; // bitwise movement flags
    /**
     * paint draws the HUD strip only while this is set and clears it afterwards, so any change to
     * lives, score or player stats must set it.
     */
    public boolean redrawNeeded; // whether to update the info panel graphics
    public boolean showMap = true;

    public boolean exitOpen; // whether to show open or closed exit
    public boolean blinkPhase = false; // exit open/closed blink phase

    /**
     * These carry the player's stats from one level to the next and into the save record;
     * advanceLevel fills them from the player and startLevel hands them to player.init.
     */
    public byte savedBombs = 1, savedRange = 1, savedSpeed = 1, savedHealth = 1;
    public byte savedLives = 3;

    // Each hint is shown once, the first time its pickup or a teleporter is used.
    public boolean rangeHintPending = true, bombHintPending = true, speedHintPending = true,
            healthHintPending = true, plateHintPending = true, teleportHintPending = true;

    public Creature player; // player character
    public Monster boss = null;

    /**
     * Each enemy is a Creature built with kind 1, while the player uses kind 0.
     */
    public Vector enemies = new Vector(); // the enemy creatures, which lay bombs like the player
    public Vector walkers = new Vector();
    public Vector bombs = new Vector(); // bombs ticking or blasting
    public Vector turrets = new Vector();
    public Vector teleporters = new Vector();
    /**
     * Each element is a two-byte array {column, row} added by markTile.
     */
    public Vector markedTiles; // revealed pickup tiles that blink
    /**
     * update advances each popup and drops it once its alive flag clears; paint draws its value
     * with drawNumber.
     */
    public Vector scorePopups = new Vector(); // floaters from modified or hit tiles

    public boolean flashOn; // some blink on/off alternation
    public short dropX;
    public short dropY; // player drop point
    /**
     * Stamped when a life is lost or the game-over wait fires; the GAME_OVER branch of update
     * waits 1500 ms after it before acting.
     */
    public long stateStart; // time of the last death or game over timeout

    /**
     * When 1, the pause key is '5' instead of '*' and the help form shows a different text.
     */
    public static byte phoneVariant = 0; // 0=default, 1=Nokia 3650

    /**
     * commandAction only stores the command and its screen here; update passes them to
     * handleCommand at the start of the next tick, and handleCommand clears both at its end.
     */
    public Command pendingCommand;
    public Displayable pendingDisplayable;

    private int frameHits = 0; // how many tiles blasts uncovered this frame (each scores more than the last)

    private int walkersKilled = 0;
    /**
     * Set by the cheat codes in keyPressed; update performs the restart at the start of the next
     * visible tick and clears the flag.
     */
    public boolean levelReloadPending = false; // deferred level load guard


    /**
     * Each name loads "/name.mid". playMusic treats index 0 as the looping background track gated
     * by musicOn, and every other index as a sound effect gated by sfxOn.
     */
    public static String[] musicFiles = {"theme", "communicator", "bomb_explodes", "die", "monster_dies", "powerup", "finish_level"};
    public static Player[] musicPlayers = new Player[musicFiles.length];
    /**
     * Only one player sounds at a time: playMusic stops and rewinds this one before starting
     * another.
     */
    public static Player currentMusic;

    /**
     * Rebuilt by buildMap for each level; openExit, markTile and setAndDrawFloor draw single tiles
     * into it through mapGraphics so the whole map never has to be redrawn mid-level.
     */
    public Image mapImage; // tile layout cache
    public int mapPixelWidth; // tilemap dimensions in pixels
    public int mapPixelHeight;

    /**
     * Screen offset of the map's top-left corner inside the viewport; it is zero or negative while
     * the map is scrolled and positive when a small map is centred.
     */
    public int mapDrawX, mapDrawY; // (current) upper left corner coordinates for map drawing
    public int mapRight; // right and bottom edges of the map on screen
    public int mapBottom;
    /**
     * Camera target in map pixels; the pan methods move it every call, even when the map itself
     * cannot scroll further.
     */
    public int cameraX, cameraY; // scroll position according to the player character, internal

    /**
     * The table of contents of resource.pak as parallel arrays indexed by entry; offsets count
     * bytes from the start of the file.
     */
    private static String[] pakNames;
    private static int[] pakOffsets;
    private static int[] pakSizes;
    private static DataInputStream pakStream = null;
    /**
     * Byte position of pakStream from the start of the file, so readResource can read forward
     * without reopening.
     */
    private static int pakStreamPos = 0;


    /**
     * Sets the static Turret link, detects the phone variant, reads the pak table, prepares the
     * sound players and high scores, and slices the digit glyphs that drawNumber needs.
     */
    public GameScreen(MainMidlet midlet) throws Exception {
        this.midlet = midlet;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        Turret.game = this;
        try {
            // scan for "3650" substring in the microedition.platform property value
            String platform = System.getProperty("microedition.platform").trim();
            // Any exception while reading the platform property is swallowed, leaving phoneVariant
            // at 0.
            if (platform != null && platform.indexOf("3650") != -1) {
                phoneVariant = 1;
            }
        } catch (Exception ex) {
        }
        // Must run before the first readResource call, which walks the arrays this fills.
        loadResourcePak();
        loadMusic();
        highScores = new HighScoreCanvas(this.midlet);
        // numbers.png holds ten 5 × 7 glyphs in one row, and drawNumber indexes them by character
        // minus '0'.
        byte[] data = readResource("numbers.png");
        Image image = Image.createImage(data, 0, data.length);
        int digits = 10;
        digitSprites = new ImageFrame[digits];
        // The array index is evaluated before the right-hand side, so slot i receives the frame
        // built with column argument i before i++ takes effect.
        int i = 0;
        while (i < digits) digitSprites[i] = new ImageFrame(image, i++, 0, 5, 7);
    }

    /**
     * If the canvas is hidden during play or the READY wait, the menu list is shown; its resume
     * command brings the canvas back. menuList is built in loadMenu(true).
     */
    public void hideNotify() {
        if (gameState == PLAYING || gameState == READY) {
            Display.getDisplay(midlet).setCurrent(menuList);
        }
    }

    public void showNotify() {
        // The HUD is painted only when redrawNeeded is set, so coming back on screen forces it to
        // be drawn again.
        redrawNeeded = true;
    }


    /**
     * text must contain only the characters '0' to '9', since each character indexes digitSprites
     * directly. Glyphs are placed 5 pixels apart, so "250" spans 15 pixels.
     */
    public void drawNumber(Graphics graphics, String text, int x, int y) {
        int len = text.length();
        int i = 0;
        int drawX = x; // loop-adapted x-coord
        while (i < len) {
            digitSprites[text.charAt(i) - '0'].drawFrame(graphics, drawX, y);
            drawX += 5;
            i++;
        }
    }


    public void addScorePopup(int amount, int x, int y) {
        // Every score event is scaled by 250: a pickup passes 2 × 20 = 40, giving 10,000 points,
        // and the first tile revealed in a frame passes 1, giving 250.
        int points = amount * 250;
        scorePopups.addElement(new ScorePopup(points, x, y));
        score += points;
        // award an additional life once 250,000 points have been collected
        scoreChunk += points;
        // A life is granted each time the accumulator reaches 250,000, and it restarts at 0 so
        // points above the threshold do not count toward the next life.
        if (scoreChunk >= 250000) {
            lives++;
            scoreChunk = 0;
        }
        redrawNeeded = true;
    }


    /**
     * Lays out the screen, reads the tile flags, slices every sprite sheet, then links the entity
     * classes to this screen and creates the player. The sheets are decoded one at a time with
     * garbage collection between them to keep peak memory low.
     */
    public void loadAssets() throws Exception {
        System.gc();
        mapOffsetX = 8;
        mapOffsetY = 8;
        hudHeight = 16;
        hudWidth = screenWidth;
        viewportWidth = screenWidth;
        // The playfield takes the full width and everything above a 16-pixel HUD strip. On a 176 ×
        // 208 screen the viewport is 176 × 192, focus is (88, 96) and the strip starts at y 192.
        viewportHeight = (short) (screenHeight - hudHeight);
        viewportX = 0;
        viewportY = 0;
        focusX = (short) (viewportWidth / 2);
        focusY = (short) (viewportHeight / 2);
        hudX = viewportX;
        hudY = (short) (viewportY + viewportHeight);
        random = new Random();
        short codeCount, flagCount;
        ByteArrayInputStream propStream = new ByteArrayInputStream(readResource("tiles.prop"));
        DataInputStream propReader = new DataInputStream(propStream);
        // Both counts are read as shorts, and the loops below read exactly codeCount × flagCount
        // flag bytes after them.
        codeCount = propReader.readShort();
        flagCount = propReader.readShort();
        // tiles.prop holds a count of tile codes and a count of flags, then one byte per pair,
        // where nonzero sets the flag.
        tileFlags = new boolean[codeCount][flagCount];
        for (byte code = 0; code < codeCount; code++) {
            for (byte flag = 0; flag < flagCount; flag++) tileFlags[code][flag] = (propReader.readByte() != 0);
        }
        byte[] tilesData = readResource("tiles.png");
        sheetImage = Image.createImage(tilesData, 0, tilesData.length);
        // Tile codes 0–28 come from row 0 of tiles.png and codes 29–57 from row 1 at column code −
        // 29, so code 43 is row 1, column 14.
        tileSprites = new ImageFrame[58];
        for (byte i = 0; i < 29; i++)  tileSprites[i] = new ImageFrame(sheetImage, i, 0, 16, 16);
        for (byte i = 29; i < 58; i++) tileSprites[i] = new ImageFrame(sheetImage, i - 29, 1,
                16, 16);
        // The field is reused for each sheet and nulled afterwards, so this field no longer holds
        // the previous decoded sheet when the next one is created.
        sheetImage = null;


        // The crumble and bomb animations reuse tile codes 25–27 and 22–24 rather than separate
        // sheets.
        crumbleSprites = new ImageFrame[3];
        crumbleSprites[0] = tileSprites[25];
        crumbleSprites[1] = tileSprites[26];
        crumbleSprites[2] = tileSprites[27];


        bombSprites = new ImageFrame[3];
        bombSprites[0] = tileSprites[22];
        bombSprites[1] = tileSprites[23];
        bombSprites[2] = tileSprites[24];


        // Blast frames are not in sheet order. Index 1 takes the fifth tile of each group, and
        // indices 2–4 take the second through fourth.
        blastSprites = new ImageFrame[2][7];
        blastSprites[0][0] = tileSprites[29];
        blastSprites[0][1] = tileSprites[33];
        blastSprites[0][2] = tileSprites[30];
        blastSprites[0][3] = tileSprites[31];
        blastSprites[0][4] = tileSprites[32];
        blastSprites[0][5] = tileSprites[34];
        blastSprites[0][6] = tileSprites[35];
        blastSprites[1][0] = tileSprites[36];
        blastSprites[1][1] = tileSprites[40];
        blastSprites[1][2] = tileSprites[37];
        blastSprites[1][3] = tileSprites[38];
        blastSprites[1][4] = tileSprites[39];
        blastSprites[1][5] = tileSprites[41];
        blastSprites[1][6] = tileSprites[42];

        System.gc();
        byte[] turretData = readResource("turret.png");
        sheetImage = Image.createImage(turretData, 0, turretData.length);
        // turret.png holds eleven 32 × 32 frames in one row.
        turretSprites = new ImageFrame[11];
        for (byte i = 0; i < 11; i++) turretSprites[i] = new ImageFrame(sheetImage, i, 0, 32, 32);
        sheetImage = null;

        byte[] explosionData = readResource("explosion.png");
        sheetImage = Image.createImage(explosionData, 0, explosionData.length);
        explosionSprites = new ImageFrame[3];
        for (byte i = 0; i < 3; i++) explosionSprites[i] = new ImageFrame(sheetImage, i, 0, 12, 12);
        sheetImage = null;

        byte[] deedeeData = readResource("deedee.png");
        sheetImage = Image.createImage(deedeeData, 0, deedeeData.length);
        deedeeSprites = new ImageFrame[12];
        for (byte i = 0; i < 12; i++) deedeeSprites[i] = new ImageFrame(sheetImage, i, 0, 16, 32);
        sheetImage = null;

        byte[] flyerData = readResource("flyer.png");
        sheetImage = Image.createImage(flyerData, 0, flyerData.length);
        // walkerSprites[0] holds five frames from flyer.png and walkerSprites[1] eleven from
        // robot.png; loadLevel creates walkers with type 0 for map code 60 and type 1 for code 59.
        walkerSprites = new ImageFrame[2][];
        walkerSprites[0] = new ImageFrame[5];
        walkerSprites[0][0] = new ImageFrame(sheetImage, 0, 0, 16, 16);
        walkerSprites[0][1] = new ImageFrame(sheetImage, 1, 0, 16, 16);
        walkerSprites[0][2] = new ImageFrame(sheetImage, 2, 0, 16, 16);
        walkerSprites[0][3] = new ImageFrame(sheetImage, 3, 0, 16, 16);
        walkerSprites[0][4] = new ImageFrame(sheetImage, 4, 0, 16, 16);
        sheetImage = null;


        byte[] robotData = readResource("robot.png");
        sheetImage = Image.createImage(robotData, 0, robotData.length);
        walkerSprites[1] = new ImageFrame[11];
        walkerSprites[1][0] = new ImageFrame(sheetImage, 0, 0, 16, 16);
        walkerSprites[1][1] = new ImageFrame(sheetImage, 1, 0, 16, 16);
        // The robot frames are not in sheet order: slots 2–5 take columns 4–7 and slots 6–7 take
        // columns 2–3, while the rest keep their column.
        walkerSprites[1][2] = new ImageFrame(sheetImage, 4, 0, 16, 16);
        walkerSprites[1][3] = new ImageFrame(sheetImage, 5, 0, 16, 16);
        walkerSprites[1][4] = new ImageFrame(sheetImage, 6, 0, 16, 16);
        walkerSprites[1][5] = new ImageFrame(sheetImage, 7, 0, 16, 16);
        walkerSprites[1][6] = new ImageFrame(sheetImage, 2, 0, 16, 16);
        walkerSprites[1][7] = new ImageFrame(sheetImage, 3, 0, 16, 16);
        walkerSprites[1][8] = new ImageFrame(sheetImage, 8, 0, 16, 16);
        walkerSprites[1][9] = new ImageFrame(sheetImage, 9, 0, 16, 16);
        walkerSprites[1][10] = new ImageFrame(sheetImage, 10, 0, 16, 16);
        sheetImage = null;
        System.gc();


        byte[] dextorData = readResource("dextor.png");
        sheetImage = Image.createImage(dextorData, 0, dextorData.length);
        // Row 0 is built from 16 × 16 frames of dextor.png and row 1 from 16 × 32 frames of
        // mandark.png. In both, slots 0–2 take columns 3–5, slots 3–5 columns 0–2, slots 6–8
        // columns 9–11 and slots 9–11 columns 6–8.
        creatureSprites = new ImageFrame[3][];
        creatureSprites[0] = new ImageFrame[13];
        creatureSprites[0][0] = new ImageFrame(sheetImage, 3, 0, 16, 16);
        creatureSprites[0][1] = new ImageFrame(sheetImage, 4, 0, 16, 16);
        creatureSprites[0][2] = new ImageFrame(sheetImage, 5, 0, 16, 16);
        creatureSprites[0][3] = new ImageFrame(sheetImage, 0, 0, 16, 16);
        creatureSprites[0][4] = new ImageFrame(sheetImage, 1, 0, 16, 16);
        creatureSprites[0][5] = new ImageFrame(sheetImage, 2, 0, 16, 16);
        creatureSprites[0][6] = new ImageFrame(sheetImage, 9, 0, 16, 16);
        creatureSprites[0][7] = new ImageFrame(sheetImage, 10, 0, 16, 16);
        creatureSprites[0][8] = new ImageFrame(sheetImage, 11, 0, 16, 16);
        creatureSprites[0][9] = new ImageFrame(sheetImage, 6, 0, 16, 16);
        creatureSprites[0][10] = new ImageFrame(sheetImage, 7, 0, 16, 16);
        creatureSprites[0][11] = new ImageFrame(sheetImage, 8, 0, 16, 16);
        creatureSprites[0][12] = new ImageFrame(sheetImage, 12, 0, 16, 16);
        sheetImage = null;
        dextorData = null;
        byte[] mandarkData = readResource("mandark.png");
        sheetImage = Image.createImage(mandarkData, 0, mandarkData.length);
        creatureSprites[1] = new ImageFrame[16];
        creatureSprites[1][0] = new ImageFrame(sheetImage, 3, 0, 16, 32);
        creatureSprites[1][1] = new ImageFrame(sheetImage, 4, 0, 16, 32);
        creatureSprites[1][2] = new ImageFrame(sheetImage, 5, 0, 16, 32);
        creatureSprites[1][3] = new ImageFrame(sheetImage, 0, 0, 16, 32);
        creatureSprites[1][4] = new ImageFrame(sheetImage, 1, 0, 16, 32);
        creatureSprites[1][5] = new ImageFrame(sheetImage, 2, 0, 16, 32);
        creatureSprites[1][6] = new ImageFrame(sheetImage, 9, 0, 16, 32);
        creatureSprites[1][7] = new ImageFrame(sheetImage, 10, 0, 16, 32);
        creatureSprites[1][8] = new ImageFrame(sheetImage, 11, 0, 16, 32);
        creatureSprites[1][9] = new ImageFrame(sheetImage, 6, 0, 16, 32);
        creatureSprites[1][10] = new ImageFrame(sheetImage, 7, 0, 16, 32);
        creatureSprites[1][11] = new ImageFrame(sheetImage, 8, 0, 16, 32);
        creatureSprites[1][12] = new ImageFrame(sheetImage, 12, 0, 16, 32);
        creatureSprites[1][13] = new ImageFrame(sheetImage, 13, 0, 16, 32);
        creatureSprites[1][14] = new ImageFrame(sheetImage, 14, 0, 16, 32);
        creatureSprites[1][15] = new ImageFrame(sheetImage, 15, 0, 16, 32);
        sheetImage = null;
        mandarkData = null;
        System.gc();
        byte[] cannonballData = readResource("cannonball.png");
        cannonballImage = Image.createImage(cannonballData, 0, cannonballData.length);
        byte[] portraitsData = readResource("portraits.png");
        portraitsImage = Image.createImage(portraitsData, 0, portraitsData.length);
        byte[] readyData = readResource("ready.png");
        readyImage = Image.createImage(readyData, 0, readyData.length);
        byte[] gameoverData = readResource("gameover.png");
        gameOverImage = Image.createImage(gameoverData, 0, gameoverData.length);
        byte[] pausedData = readResource("paused.png");
        pausedImage = Image.createImage(pausedData, 0, pausedData.length);
        byte[] panelData = readResource("panel.png");
        panelImage = Image.createImage(panelData, 0, panelData.length);
        byte[] skipData = readResource("skip.png");
        skipImage = Image.createImage(skipData, 0, skipData.length);
        byte[] exitData = readResource("exit.png");
        exitImage = Image.createImage(exitData, 0, exitData.length);
        System.gc();
        // The static links are set before the player is built, so the Creature constructor already
        // sees this screen.
        Creature.setWorld(this);
        Walker.game = this;
        Bomb.setWorld(this);
        Scene.setWorld(this);
        player = new Creature((byte) 0);
        assetsLoaded = true;
    }

    /**
     * Coordinates outside the map use the default in edgeFlags, so hasTileFlag never indexes past
     * the map. flag must be 0–2.
     */
    public boolean hasTileFlag(byte flag, int x, int y) { // does the tile at (x, y) have the flag?
        // The bounds check keeps negative and past-the-edge coordinates out of tileMap; those fall
        // back to edgeFlags.
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) return tileFlags[tileMap[x][y]][flag];
        else return edgeFlags[flag];
    }

    /**
     * Frees the level image, loads the splash or the end screen, and either builds the whole menu
     * system (initMenu true) or returns to the intro screen with the theme playing (initMenu
     * false).
     */
    public void loadMenu(boolean initMenu) throws Exception {
        // free up level assets
        mapImage = null;
        mapGraphics = null;
        removeCommand(resumeCommand); // allow command addition to selection list
        menuAllowed = false;
        brandLogo = null;
        // Arriving here in CREDITS shows endscreen.png instead of splash.png in the intro state
        // that follows.
        if (gameState == CREDITS) {
            byte[] endData = readResource("endscreen.png");
            splashImage = Image.createImage(endData, 0, endData.length);
        } else {
            byte[] splashData = readResource("splash.png");
            splashImage = Image.createImage(splashData, 0, splashData.length);
        }
        // The first call sets MENU, so update shows the brand logo until the clock reaches 1500
        // before moving on to INTRO.
        if (initMenu) {
            // brand
            gameState = MENU;
            byte[] logoData = readResource("brand_logo.png");
            brandLogo = Image.createImage(logoData, 0, logoData.length);
            byte[] iconsData = readResource("icons.png");
            Image iconSheet = Image.createImage(iconsData, 0, iconsData.length);
            // The seven menu icons are the 16 × 16 cells in columns 0–6 of icons.png; the two
            // sound icons reuse column 6 and add column 7.
            Image[] menuIcons = new Image[7];

            menuIcons[0] = cropImage(iconSheet, 0, 0, 16, 16);
            menuIcons[1] = cropImage(iconSheet, 1, 0, 16, 16);
            menuIcons[2] = cropImage(iconSheet, 2, 0, 16, 16);
            menuIcons[3] = cropImage(iconSheet, 3, 0, 16, 16);
            menuIcons[4] = cropImage(iconSheet, 4, 0, 16, 16);
            menuIcons[5] = cropImage(iconSheet, 5, 0, 16, 16);
            menuIcons[6] = cropImage(iconSheet, 6, 0, 16, 16);

            Image[] soundIcons = new Image[2];
            soundIcons[0] = cropImage(iconSheet, 6, 0, 16, 16);
            soundIcons[1] = cropImage(iconSheet, 7, 0, 16, 16);

            // permanent storage
            try {
                // Creating the save on first run guarantees record 1 exists for the continue path
                // in handleCommand.
                RecordStore gameRecord = RecordStore.openRecordStore("save", true);
                // A new save starts at level 0 with 2 lives, health 0, one bomb, range 1, speed 1,
                // and all hint bits clear.
                if (gameRecord.getNumRecords() == 0) // {level, lives, health, bombs, range, speed, hintBitfield}
                    gameRecord.addRecord(new byte[]{0, 2, 0, 1, 1, 1, 0}, 0, 7);
                gameRecord.closeRecordStore();
                RecordStore options = RecordStore.openRecordStore("settings", true);
                byte[] settingsData;
                // The default byte 7 sets all three bits, so music, sound effects and hints start
                // on.
                if (options.getNumRecords() == 0) // {audioSettingsFlags} - on by default
                {
                    settingsData = new byte[1];
                    settingsData[0] = 7;
                    options.addRecord(settingsData, 0, 1);
                } else {
                    // The first record added to a new record store gets ID 1, and this code only
                    // ever adds one.
                    settingsData = options.getRecord(1);
                }
                options.closeRecordStore();
                // If either store fails to open, the catch below leaves all three statics at their
                // initial true.
                musicOn = ((settingsData[0] & 1) == 1);
                sfxOn = ((settingsData[0] & 2) == 2);
                hintsOn = ((settingsData[0] & 4) == 4);
            } catch (Exception ex) {
            }
            // help
            helpForm = new Form(Strings.get(48));
            // The help text depends on phoneVariant, matching that variant's different pause key.
            if (phoneVariant == 1) helpForm.append(Strings.get(62));
            else helpForm.append(Strings.get(53));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            // credits
            creditsForm = new Form(Strings.get(49));
            creditsForm.append(Strings.get(54));
            creditsForm.addCommand(backCommand);
            creditsForm.setCommandListener(this);
            // options
            optionsForm = new Form(Strings.get(47));
            String[] choices = {Strings.get(55), Strings.get(56)};
            // Entry 0 maps to musicOn and entry 1 to sfxOn; hintsOn has no entry here and keeps
            // its stored value when the apply command rewrites the byte.
            soundChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, soundIcons);
            soundChoice.setSelectedIndex(0, musicOn);
            soundChoice.setSelectedIndex(1, sfxOn);
            optionsForm.append(soundChoice);
            optionsForm.addCommand(applyCommand);
            optionsForm.setCommandListener(this);
            // master selection
            menuList = new List(Strings.get(43), List.IMPLICIT, menuItems, menuIcons);
            // An IMPLICIT list reports a selection as List.SELECT_COMMAND, which handleCommand
            // dispatches on the selected string.
            menuList.setCommandListener(this);
        } else {
            // Returning here after the credits or a finished game restarts the blinking intro,
            // where the menu is one key press away.
            gameState = INTRO;
            menuAllowed = true;
            playMusic(0, 0);
        }
    }

    /**
     * Replaces the save with the current progress. The pending hints are packed as bits (1 health,
     * 2 bombs, 4 range, 8 speed, 16 plate, 32 teleporter), and the load code unpacks them in that
     * same order. Errors are ignored.
     */
    public void saveGame() {
        try {
            // Deleting and recreating the store keeps the save at a single record with ID 1, the
            // one the continue path reads.
            RecordStore.deleteRecordStore("save");
            RecordStore gameRecord = RecordStore.openRecordStore("save", true);
            byte[] record = new byte[7];
            record[0] = level;
            record[1] = savedLives;
            record[2] = savedHealth;
            record[3] = savedBombs;
            record[4] = savedRange;
            record[5] = savedSpeed;
            // Hint bits are set only for hints still pending, so a cleared bit means that hint has
            // already been shown.
            record[6] = 0;
            if (healthHintPending) record[6] |= 1;
            if (bombHintPending) record[6] |= 2;
            if (rangeHintPending) record[6] |= 4;
            if (speedHintPending) record[6] |= 8;
            if (plateHintPending) record[6] |= 16;
            if (teleportHintPending) record[6] |= 32;
            gameRecord.addRecord(record, 0, 7);
            gameRecord.closeRecordStore();
        } catch (Exception ex) {
        }
    }


    public void paintIntro(Graphics graphics) {
        // Draws the three pre-game screens; paint calls it whenever gameState is 2 or lower.
        switch (gameState) {
            case MENU: {
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                graphics.setFont(font);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                // Vertically centres the block made of the logo, one large line and one small
                // line: top = screenHeight / 2 − (logo + large + small heights) / 2.
                int top = (screenHeight / 2) - (brandLogo.getHeight() + font.getHeight() + smallFont.getHeight()) / 2;
                graphics.drawImage(brandLogo, (screenWidth / 2), top, Graphics.HCENTER | Graphics.TOP);
                int textY = top + brandLogo.getHeight() + font.getHeight();
                graphics.setFont(font);
                graphics.drawString(Strings.get(61), (screenWidth / 2), textY, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case INTRO:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                if (blinkOn) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(0);
                    // The prompt is drawn twice, black one pixel down and right and then white, to
                    // give it a drop shadow; it sits at a fixed position rather than one derived
                    // from the screen size.
                    graphics.drawString("Press any key", 2, 195, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xffffff);
                    graphics.drawString("Press any key", 1, 194, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PANNING:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The splash is shifted right by slideOffset; once it has moved a full screen
                // width it is no longer drawn.
                if (slideOffset <= screenWidth) {
                    graphics.drawImage(splashImage, (screenWidth / 2) + slideOffset, (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
        }
    }

    public Image cropImage(Image source, int column, int row, int width, int height) throws Exception {
        Image destination = Image.createImage(width, height);
        // Drawing the sheet shifted by −column × width and −row × height puts the wanted cell at
        // the origin of the blank image; for column 3 and 16-pixel cells the sheet is drawn at x
        // −48.
        destination.getGraphics().drawImage(source, -column * width, -row * height, Graphics.TOP | Graphics.LEFT);
        // Returns an immutable copy of the mutable scratch image.
        return Image.createImage(destination);
    }


    public void startLevel(byte levelNumber, byte lifeCount) throws Exception {
        // Scenes left over from the previous level are closed before the new one is parsed.
        Scene.closeAll();
        gameState = READY;
        lives = lifeCount;
        level = levelNumber;
        // The player is reset at (16, 16) with the saved stats; loadLevel moves it again when the
        // map has spawn code 58.
        player.init(tileWidth, tileHeight, savedHealth, savedBombs, savedRange, savedSpeed);
        // This first centring uses the previous map's size; loadLevel centres again after buildMap
        // has measured the new map.
        centerCamera(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
        loadLevel(level);
        // Adding resume to the menu list lets the player return to the running level from the
        // menu.
        menuList.addCommand(resumeCommand);
        // Starts the 1500 ms READY wait that update measures from stateTime.
        stateTime = clock;
    }

    /**
     * Runs on the event thread, so it only queues the command; the work happens in handleCommand
     * called from update.
     */
    public void commandAction(Command command, Displayable displayable) {
        pendingCommand = command;
        pendingDisplayable = displayable;
    }

    /**
     * Any exception from a menu action is reported through MainMidlet.showError, and the queued
     * command is cleared in every case once it has been handled.
     */
    public void handleCommand(Command command, Displayable displayable) {
        try {
            // check command for each possible command
            if (command == backCommand) // help and credits point back here
            {
                Display.getDisplay(midlet).setCurrent(menuList);
            } else if (command == resumeCommand) // shown only while playing
            {
                // Resuming from PAUSED restarts play and restamps stateTime; resuming from READY
                // or PLAYING only shows the canvas again.
                if (gameState == PAUSED) {
                    gameState = PLAYING;
                    stateTime = clock;
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == applyCommand) // save options if they have changed
            {
                // The settings store is rewritten only when a checkbox differs from the current
                // flags.
                if (!(soundChoice.isSelected(0) == musicOn && soundChoice.isSelected(1) == sfxOn)) {
                    musicOn = soundChoice.isSelected(0);
                    sfxOn = soundChoice.isSelected(1);
                    try {
                        // As in saveGame, deleting and recreating keeps a single record with ID 1,
                        // which loadMenu reads.
                        RecordStore.deleteRecordStore("settings");
                        RecordStore settings = RecordStore.openRecordStore("settings", true);
                        byte[] settingsByte = {0}; // bitfield 0000 0ABC for off/on A=hints B=sfx C=music
                        if (musicOn) settingsByte[0] |= 1;
                        if (sfxOn) settingsByte[0] |= 2;
                        if (hintsOn) settingsByte[0] |= 4;
                        settings.addRecord(settingsByte, 0, 1);
                        settings.closeRecordStore();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The theme only plays in INTRO, so a change there takes effect at once;
                    // elsewhere it takes effect at the next playMusic(0) call.
                    if (gameState == INTRO) {
                        if (!musicOn) stopMusic(0);
                        else playMusic(0, 0);
                    }
                }
                Display.getDisplay(midlet).setCurrent(menuList);
            } else if (command == List.SELECT_COMMAND) {
                String selected = menuList.getString(menuList.getSelectedIndex());
                if (selected.equals(menuItems[1])) // continue; load level from the permanent memory and start
                {
                    // After a game over, continue restarts the current level with the lives stored
                    // at the last level change, without reading the save again, and resets the
                    // score.
                    if (gameState == GAME_OVER) // continue last played
                    {
                        // showMessage is switched off while the level restarts, so it queues no
                        // message.
                        Scene.messagesEnabled = false;
                        startLevel(level, savedLives);
                        score = 0;
                        Scene.messagesEnabled = true;
                        Display.getDisplay(midlet).setCurrent(this);
                    } else {
                        try {
                            // Otherwise the save record is read back in the field order saveGame
                            // writes: level, lives, health, bombs, range, speed, hint bits.
                            RecordStore gameRecord = RecordStore.openRecordStore("save", true);
                            byte[] record = gameRecord.getRecord(1);
                            gameRecord.closeRecordStore();
                            // {level, lives, health, bombs, range, speed, hintBitfield}
                            level = record[0];
                            savedLives = record[1];
                            savedHealth = record[2];
                            savedBombs = record[3];
                            savedRange = record[4];
                            savedSpeed = record[5];
                            healthHintPending = ((record[6] & 1) == 1);
                            bombHintPending = ((record[6] & 2) == 2);
                            rangeHintPending = ((record[6] & 4) == 4);
                            speedHintPending = ((record[6] & 8) == 8);
                            plateHintPending = ((record[6] & 16) == 16);
                            teleportHintPending = ((record[6] & 32) == 32);
                            score = 0;
                            // From INTRO the assets are not yet loaded, so the state becomes
                            // PANNING and update loads them and calls startLevel once the splash
                            // has slid away.
                            if (gameState == INTRO) gameState = PANNING; // load assets
                            else startLevel(level, savedLives);
                            Display.getDisplay(midlet).setCurrent(this);
                        } catch (Exception ex) {
                            MainMidlet.showError(ex.toString());
                        }
                    }
                } else if (selected.equals(menuItems[0])) // new game from level 0
                {
                    // starting values with hints reset
                    savedHealth = 0;
                    // These starting values match the default save record except that every hint
                    // is pending here.
                    savedBombs = 1;
                    savedRange = 1;
                    savedSpeed = 1;
                    savedLives = 2;
                    healthHintPending = true;
                    bombHintPending = true;
                    rangeHintPending = true;
                    speedHintPending = true;
                    plateHintPending = true;
                    teleportHintPending = true;
                    score = 0;
                    level = 0;
                    if (gameState == INTRO) gameState = PANNING; // load assets
                    else startLevel(level, savedLives);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (selected.equals(menuItems[2])) // hi-scores
                {
                    // High scores, options, help and credits only switch the current screen; none
                    // of them changes gameState.
                    highScores.showHighScores(menuList);
                } else if (selected.equals(menuItems[3])) // options: music, sfx
                {
                    Display.getDisplay(midlet).setCurrent(optionsForm);
                } else if (selected.equals(menuItems[4])) // help
                {
                    Display.getDisplay(midlet).setCurrent(helpForm);
                } else if (selected.equals(menuItems[5])) // credits
                {
                    Display.getDisplay(midlet).setCurrent(creditsForm);
                } else if (selected.equals(menuItems[6])) {
                    MainMidlet.exitApp();
                }
            }
        } catch (Exception ex) {
            MainMidlet.showError(ex.toString());
        }
        pendingCommand = null;
        pendingDisplayable = null;
    }

    /**
     * Clears every entity list, then reads "<level>.map": an int column count, an int row count,
     * one tile byte per cell, an int N followed by N × 4 bytes that are skipped, and then the
     * script records. Finally it builds the map image and places the camera.
     */
    public void loadLevel(short levelNumber) throws Exception {
        System.gc();
        redrawNeeded = true;
        walkers.removeAllElements();
        enemies.removeAllElements();
        bombs.removeAllElements();
        turrets.removeAllElements();
        teleporters.removeAllElements();
        scorePopups.removeAllElements();
        boss = null;
        exitOpen = false;
        // The resource name is the level number followed by ".map", so level 3 reads "3.map".
        ByteArrayInputStream stream = new ByteArrayInputStream(readResource(levelNumber + ".map"));
        DataInputStream reader = new DataInputStream(stream);
        mapCols = (byte) reader.readInt();
        mapRows = (byte) reader.readInt();
        tileMap = new byte[mapCols][mapRows]; // init level map
        pendingTiles = new byte[mapCols][mapRows];
        int pressurePlate = 0; // presence of a pressure plate on the map
        exitPos[0] = -1;
        exitPos[1] = -1;
        // Cells are read column by column, all rows of column 0 first, matching the
        // tileMap[col][row] layout.
        for (byte x = 0; x < mapCols; x++) {
            for (byte y = 0; y < mapRows; y++) {
                tileMap[x][y] = reader.readByte();
                pendingTiles[x][y] = 61;
                // Code 21 means the exit starts open, code 20 records the exit position, the
                // pickup codes are hidden under floor code 0, and codes 58–60 spawn the player or
                // a walker and are replaced with floor.
                switch (tileMap[x][y]) {
                    case 21: {
                        exitOpen = true;
                        break;
                    }
                    case 20: {
                        exitPos[0] = (short) (x * tileWidth);
                        exitPos[1] = (short) (y * tileHeight);
                        break;
                    }
                    // Pickups 43–47 and 57 move into pendingTiles and the visible cell becomes
                    // code 0, so they appear only when markTile reveals them.
                    case 44: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0; // hide from rendering
                        break;
                    }
                    case 45: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0; // hide from rendering
                        break;
                    }
                    case 47: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0;
                        break;
                    }
                    case 46: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0;
                        break;
                    }
                    case 57: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0;
                        break;
                    }
                    case 43: {
                        pendingTiles[x][y] = tileMap[x][y];
                        tileMap[x][y] = 0;
                        // Any pressure plate on the map makes every turret created by the later
                        // script records start with false as its last argument; the flag is only
                        // known here because the grid is read before the scripts.
                        pressurePlate = 1;
                        break;
                    }
                    case 59: {
                        // Walkers are placed at the cell's pixel position: map code 59 gives type
                        // 1 and code 60 gives type 0, both with 10 as the last argument.
                        walkers.addElement(new Walker(x * tileWidth, y * tileHeight, (byte) 1, (byte) 10));
                        setFloorTile(x, y);
                        break;
                    }
                    case 60: {
                        walkers.addElement(new Walker(x * tileWidth, y * tileHeight, (byte) 0, (byte) 10));
                        setFloorTile(x, y);
                        break;
                    }
                    case 58: {
                        // The spawn cell becomes the drop point that loseLife respawns the player
                        // at.
                        dropX = (short) (x * tileWidth);
                        dropY = (short) (y * tileHeight);
                        player.init(dropX, dropY, savedHealth, savedBombs, savedRange, savedSpeed);
                        setFloorTile(x, y);
                        break;
                    }
                }
            }
        }
        markedTiles = new Vector();
        // DataInputStream keeps no buffer of its own, so skipping the underlying stream moves the
        // reader too; a count of 5 skips 20 bytes.
        stream.skip(reader.readInt() * 4); // skip forward to scripts
        // start parsing scripts
        int count = reader.readInt();
        // Each record starts with a type byte and continues with UTF strings parsed as ints, so
        // every case must read exactly its own number of fields or the records after it are
        // misread.
        for (byte i = 0; i < count; i++) {
            switch (reader.readByte()) {
                case 0: {
                    // Two strings are read and discarded; the third is an index into Strings for
                    // the text of the screen built here.
                    reader.readUTF();
                    reader.readUTF();
                    new CreditsScreen(Strings.get(Integer.parseInt(reader.readUTF())));
                    break;
                }
                case 1: {
                    reader.readUTF();
                    reader.readUTF();
                    // The object is built and not kept in a local here; any effect comes from its
                    // constructor.
                    new TextPager((byte) Integer.parseInt(reader.readUTF()), Strings.get(Integer.parseInt(reader.readUTF())));
                    break;
                }
                case 2: {
                    new ScrollMove(Integer.parseInt(reader.readUTF()), Integer.parseInt(reader.readUTF()),
                            Integer.parseInt(reader.readUTF()));
                    break;
                }
                case 3: {
                    // Adding one tile before dividing makes the cell one greater than the pixel's
                    // own cell: x 32 gives cell 3. The turret hit test in update subtracts that
                    // tile again.
                    int turretCellX = (Integer.parseInt(reader.readUTF()) + tileWidth) / tileWidth;
                    int turretCellY = (Integer.parseInt(reader.readUTF()) + tileHeight) / tileHeight;
                    int turretShotSpeed = Integer.parseInt(reader.readUTF());
                    int turretTurnSpeed = Integer.parseInt(reader.readUTF());
                    int turretShootSpeed = Integer.parseInt(reader.readUTF());
                    int turretMaxRange = Integer.parseInt(reader.readUTF());
                    int turretMinRange = Integer.parseInt(reader.readUTF());
                    // Any nonzero value sets the turret's smart flag.
                    boolean turretSmart = Integer.parseInt(reader.readUTF()) != 0;
                    int turretHealth = Integer.parseInt(reader.readUTF());
                    turrets.addElement(new Turret(turretCellX, turretCellY, turretShotSpeed,
                            turretTurnSpeed, turretShootSpeed, turretMaxRange, turretMinRange, turretHealth, turretSmart, pressurePlate == 0));
                    break;
                }
                case 4: {
                    int enemyX = Integer.parseInt(reader.readUTF());
                    int enemyY = Integer.parseInt(reader.readUTF());
                    byte enemyHealth = (byte) Integer.parseInt(reader.readUTF());
                    byte enemyBombs = (byte) Integer.parseInt(reader.readUTF());
                    byte enemyRange = (byte) Integer.parseInt(reader.readUTF());
                    byte enemySpeed = (byte) Integer.parseInt(reader.readUTF());
                    Creature enemy = new Creature((byte) 1);
                    enemy.init(enemyX, enemyY, enemyHealth, enemyBombs, enemyRange, enemySpeed);
                    enemies.addElement(enemy);
                    break;
                }
                case 5: {
                    // src.x, src.y, dest.x, dest.y
                    int srcX = Integer.parseInt(reader.readUTF());
                    int srcY = Integer.parseInt(reader.readUTF());
                    int dstX = Integer.parseInt(reader.readUTF());
                    int dstY = Integer.parseInt(reader.readUTF());
                    // The teleporter's source cell is turned into code 28 so that onTileEntered
                    // reacts to it; source and destination are in pixels.
                    tileMap[srcX / tileWidth][srcY / tileHeight] = 28;
                    teleporters.addElement(new Region(srcX, srcY, dstX, dstY));
                    break;
                }
                case 6: {
                    // parsed and ignored
                    Integer.parseInt(reader.readUTF());
                    Integer.parseInt(reader.readUTF());
                    Integer.parseInt(reader.readUTF());
                    break;
                }
                default:
                    // An unknown record type aborts the whole level load with an exception.
                    throw new Exception("unknown object");
            }
        }
        // Levels 2 and 5 each get a boss, of kind 0 at pixel (112, 144) and kind 1 at (144, 96).
        if (levelNumber == 2) boss = new Monster(this, (byte) 0, 112, 144);
        else if (levelNumber == 5) boss = new Monster(this, (byte) 1, 144, 96);
        // The map is drawn only after every spawn and teleporter cell has been rewritten, so the
        // cache shows the final tiles.
        buildMap(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
        centerCamera(player.pos[0] + mapOffsetX, player.pos[1] + mapOffsetY);
        Scene.start();
    }

    /**
     * Turns a spawn cell into a floor tile: column 1 gets 16, or 18 on the second-to-last row;
     * other columns get 19, or 17 on that row.
     */
    public void setFloorTile(int x, int y) { // replaces a spawn tile with the matching floor tile
        // Uses the same floor rule as setAndDrawFloor but touches only tileMap, since the map
        // image does not exist yet during parsing.
        if (x == 1) {
            if (y == mapRows - 2) tileMap[x][y] = 18;
            else tileMap[x][y] = 16;
        } else {
            if (y == mapRows - 2) tileMap[x][y] = 17;
            else tileMap[x][y] = 19;
        }
    }

    /**
     * Runs one tick: handles a queued command, then either steps a pre-game screen or advances the
     * game world, and finally paints synchronously.
     */
    public void update() throws Exception {
        // Queued commands are handled even while the canvas is hidden, which is how menu choices
        // get acted on while the menu list is showing.
        if (pendingCommand != null) {
            handleCommand(pendingCommand, pendingDisplayable);
        }
        // While another screen is current, nothing else runs and the clock does not advance, so
        // every timer measured against it is frozen.
        if (!isShown()) {
            return;
        }
        frameHits = 0; // reset combo blast hit counter
        walkersKilled = 0;
        // The cheat-code restart happens here on the tick rather than inside the key handler, and
        // the rest of this tick is skipped.
        if (levelReloadPending) {
            startLevel(level, savedLives);
            levelReloadPending = false;
            return;
        }
        // In the pre-game states the clock always advances, since no pause applies to them.
        if (gameState <= PANNING) {
            clock += TICK_LENGTH;
            switch (gameState) {
                case MENU: { // brand screen for a fixed duration, next is INTRO
                    // The clock starts at 0, so the brand screen lasts until 1500, that is 30
                    // ticks after the first update.
                    if (clock >= 1500) {
                        playMusic(0, 0);
                        gameState = INTRO;
                        menuAllowed = true;
                        stateTime = clock;
                        inputFlags = 0;
                        repaint();
                        serviceRepaints();
                    }
                    break;
                }
                case INTRO: { // appears at start and remains until a key is pressed
                    // Only keys that getGameAction maps to a bit change inputFlags; the soft keys
                    // open the menu list directly from keyPressed.
                    if (inputFlags != 0) // load master menu
                    {
                        Display.getDisplay(midlet).setCurrent(menuList);
                        break;
                    }
                    if (blinkOn) {
                        // The prompt stays on for 800 ms and off for 400 ms, with a repaint at
                        // each flip.
                        if (clock - stateTime >= 800) {
                            blinkOn = false;
                            repaint();
                            serviceRepaints();
                            stateTime = clock;
                        }
                    } else {
                        if (clock - stateTime >= 400) {
                            blinkOn = true;
                            repaint();
                            serviceRepaints();
                            stateTime = clock;
                        }
                    }
                    break;
                }
                case PANNING: { // intro slide move
                    // Once the splash is fully off screen, the theme stops and the intro images
                    // are released before the heavier level assets are decoded.
                    if (slideOffset > screenWidth) {
                        stopMusic(0);
                        brandLogo = null;
                        splashImage = null;
                        System.gc();
                        try {
                            // Assets are loaded once. A failure is reported, and the level does
                            // not start without them.
                            if (!assetsLoaded) loadAssets();
                        } catch (Exception ex) {
                            // On failure the state stays PANNING with slideOffset past the screen,
                            // so the next tick tries loadAssets again.
                            MainMidlet.showError(ex.toString());
                            break;
                        }
                        startLevel(level, savedLives);
                        break;
                    }
                    // With a 176-pixel screen the splash moves 5 pixels per tick.
                    slideOffset += screenWidth / 30;
                    repaint();
                    serviceRepaints();
                    break;
                }
            }
            return;
        } else // player clock, scene tick
        {
            // PAUSED is the only in-game state that stops the clock.
            if (gameState != PAUSED) clock += TICK_LENGTH;
            if (gameState == MESSAGE) {
                updateMessages();
                // blinkPhase also drives the blinking skip label that paint draws over a message.
                if (clock - toggleTime >= 400) {
                    blinkPhase = !blinkPhase;
                    toggleTime = clock;
                }
                // updateMessages may restore the state saved before the scene, and when that is
                // CREDITS the run ends: the score is offered to the high-score table and the intro
                // with the end screen is shown.
                if (gameState == CREDITS) {
                    menuList.removeCommand(resumeCommand);
                    highScores.addHighScore(score, this);
                    try {
                        loadMenu(false);
                    } catch (Exception ex) {
                    }
                    return;
                }
            } else if (gameState == READY) // wait for "ready" display time to elapse and start the game
            {
                // READY lasts 1500 ms, 30 ticks, after startLevel stamps stateTime.
                if (clock - stateTime >= 1500) {
                    // The player's timer is reset when play starts so the waiting time does not
                    // count toward it.
                    player.resetTimer();
                    gameState = PLAYING;
                    stateTime = clock;
                }
            } else if (gameState != PAUSED) {
                if (gameState != GAME_OVER) {
                    // A player state of 3 calls loseLife, which either respawns the player or ends
                    // the game.
                    if (player.state == 3) {
                        loseLife();
                        stateStart = clock;
                    } else if (exitOpen) // blink open transitions out
                    {
                        if (clock - toggleTime >= 400) {
                            blinkPhase = !blinkPhase;
                            toggleTime = clock;
                        }
                        // The comparison is exact pixel equality, so the player must stand exactly
                        // aligned on the exit tile.
                        if (player.pos[0] == exitPos[0] && player.pos[1] == exitPos[1]) {
                            advanceLevel();
                            blinkPhase = false;
                            return;
                        }
                    } else if (player.hasPlate) {
                        // A player who found the plate opens the exit by standing one tile left of it.
                        if (player.pos[0] == exitPos[0] - tileWidth && player.pos[1] == exitPos[1]) openExit();
                    }
                } else if (clock - stateStart >= 1500) { // game over times out to the menu
                    // After 1500 ms the game-over screen acts as if soft key -6 were pressed,
                    // which goes through the high-score entry or straight to the menu.
                    keyPressed(-6);
                    stateStart = clock;
                    return;
                }
                // When a popup is removed, the size shrinks and the index stays put, so the
                // element that slides into this slot is not skipped.
                int index = 0;
                int size = scorePopups.size();
                while (index < size) {
                    ScorePopup popup = (ScorePopup) scorePopups.elementAt(index);
                    popup.update();
                    if (!popup.alive) {
                        scorePopups.removeElement(popup);
                        size--;
                    } else {
                        index++;
                    }
                }
                // continue with the player, boss, enemies, walkers, turrets and bombs
                player.handleInput(inputFlags);
                if (boss != null) boss.update();
                for (int i = 0; i < enemies.size(); i++) {
                    ((Creature) enemies.elementAt(i)).think();
                }
                for (int i = 0; i < walkers.size(); i++) {
                    Walker walker = (Walker) walkers.elementAt(i);
                    walker.update(player.pos[0], player.pos[1]);
                    // Any walker touching the player deals the same damage as a blast.
                    if (walker.touchesPlayer()) {
                        player.takeBlastDamage();
                    }
                    if (walker.inBlast()) {
                        // walkersKilled starts at 0 each frame, so every further walker caught in
                        // the same frame is worth more. Each popup is 20 × n × 250 points.
                        walkersKilled++;
                        addScorePopup(20 * walkersKilled, walker.posX, walker.posY);
                        walker.die();
                    }
                    if (boss != null) {
                        // A walker touching the boss calls boss.reset, as a blast does.
                        if (walker.touchesBoss()) boss.reset();
                    }
                }
                for (int i = 0; i < turrets.size(); i++) ((Turret) turrets.elementAt(i)).tick();
                // Bombs are visited from the end, so the indices already visited stay valid if a
                // bomb leaves the vector during its tick.
                for (byte i = (byte) (bombs.size() - 1); i >= 0; i--) {
                    Bomb bomb = (Bomb) bombs.elementAt(i);
                    // Only bombs in state 1 test for hits, and every bomb still gets its tick
                    // afterwards.
                    if (bomb.state == 1) {
                        if (bomb.hits(player)) player.takeBlastDamage();
                        if (boss != null) {
                            if (bomb.overlaps(boss.posX, boss.posY, 16, 32)) boss.reset();
                        }
                        for (byte b = 0; b < enemies.size(); b++) {
                            Creature creature = (Creature) enemies.elementAt(b);
                            if (bomb.hits(creature)) creature.takeBlastDamage();
                        }
                        for (byte b = 0; b < turrets.size(); b++) {
                            Turret turret = (Turret) turrets.elementAt(b);
                            // The turret's hit box is 50 × 50 pixels starting one pixel before the
                            // tile left of cellX; a turret at cell 3 spans x 31 to 80.
                            if (bomb.overlaps((turret.cellX - 1) * tileWidth - 1, (turret.cellY - 1) * tileHeight - 1, 50, 50)) {
                                turret.takeDamage();
                            }
                        }
                    }
                    bomb.tick();
                }
                // Marked pickups blink with a 300 ms period.
                if (clock - flashTime >= 300) {
                    flashOn = !flashOn;
                    flashTime = clock; // flashOn is for marked tile rendering
                }
            }
        }
        // serviceRepaints makes the paint finish before update returns, keeping drawing in step
        // with the tick.
        this.repaint();
        serviceRepaints();
    }

    public void openExit() {
        // Without an exit tile in the map nothing happens, and the plate is kept.
        if (exitPos[0] != -1) {
            player.hasPlate = false;
            exitOpen = true;
            // The exit cell is changed to code 21 in tileMap and redrawn in the cached image, so
            // no rebuild is needed.
            tileMap[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 21;
            tileSprites[21].drawFrame(mapGraphics, exitPos[0], exitPos[1]);
        }
    }

    /**
     * Intro screens take their own path; in play the cached map, blinking marks, bombs, player,
     * boss, walkers, enemies, turrets and popups are drawn in that order, then the HUD and the
     * state overlays on top.
     */
    public void paint(Graphics graphics) {
        if (gameState <= PANNING) {
            paintIntro(graphics);
            return;
        }
        // draw playfield sprites
        graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
        graphics.setColor(0);
        graphics.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        if (showMap) {
            // mapDrawX and mapDrawY are relative to the viewport, so the viewport origin is added.
            graphics.drawImage(mapImage, mapDrawX + viewportX, mapDrawY + viewportY, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < markedTiles.size(); i++) {
                byte[] tile = (byte[]) markedTiles.elementAt(i);
                // Tiles that were picked up or turned into floor drop below 43 and stop blinking.
                if (tileMap[tile[0]][tile[1]] >= 43) {
                    // The outline is one pixel inside the tile on the right and bottom edges,
                    // since drawRect covers width + 1 pixels.
                    if (flashOn) // blink powerups
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawRect((tile[0] * tileWidth) + mapDrawX, (tile[1] * tileHeight) + mapDrawY, tileWidth - 1, tileHeight - 1);
                    }
                }
            }
            for (int i = 0; i < bombs.size(); i++) {
                ((Bomb) bombs.elementAt(i)).draw(graphics);
            }
            player.draw(graphics);
            if (boss != null) boss.draw(graphics);
            for (int i = 0; i < walkers.size(); i++) {
                ((Walker) walkers.elementAt(i)).draw(graphics);
            }
            for (int i = 0; i < enemies.size(); i++) {
                ((Creature) enemies.elementAt(i)).draw(graphics);
            }
            for (int i = 0; i < turrets.size(); i++) {
                ((Turret) turrets.elementAt(i)).draw(graphics);
            }
            // Popup values are drawn with the digit glyphs, so they must be non-negative.
            for (int i = 0; i < scorePopups.size(); i++) {
                ScorePopup popup = (ScorePopup) scorePopups.elementAt(i);
                drawNumber(graphics, "" + popup.value, mapDrawX + popup.x, mapDrawY + popup.y);
            }
            // The clip is widened to cover the HUD strip below the playfield.
            graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight + hudHeight);
            if (redrawNeeded) {
                graphics.drawImage(panelImage, hudX, hudY, Graphics.TOP | Graphics.LEFT);
                // The lives counter sits at the right end of the strip, 17 pixels in, with its
                // number 11 pixels right of the icon and 9 down.
                int livesX = hudX + hudWidth - 16 - 1;
                tileSprites[57].drawFrame(graphics, livesX, hudY);
                drawNumber(graphics, "" + lives, livesX + 11, hudY + 9);
                // Stat slots are 18 pixels apart, in the order speed, range, bombs, health, plate.
                // With hudX 0 they start at x 1, 19, 37, 55 and 73, and the score follows at 99.
                int slotX = hudX + 1;
                tileSprites[46].drawFrame(graphics, slotX, hudY);
                // The first slot shows speed in units of 20, so 40 reads as 2.
                drawNumber(graphics, "" + player.speed / 20, slotX + 11, hudY + 9);
                slotX += 16 + 2;
                tileSprites[44].drawFrame(graphics, slotX, hudY);
                drawNumber(graphics, "" + player.range, slotX + 11, hudY + 9);
                slotX += 16 + 2;
                tileSprites[45].drawFrame(graphics, slotX, hudY);
                drawNumber(graphics, "" + player.countBombs(), slotX + 11, hudY + 9);
                slotX += 16 + 2;
                tileSprites[47].drawFrame(graphics, slotX, hudY);
                drawNumber(graphics, "" + player.health, slotX + 11, hudY + 9);
                slotX += 16 + 2;
                if (player.hasPlate) tileSprites[43].drawFrame(graphics, slotX, hudY);
                slotX += 16 + 10;
                graphics.setColor(0);
                // The score is drawn black one pixel to the right and then white, giving a shadow.
                graphics.drawString("" + score, slotX + 1, hudY + 5, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString("" + score, slotX, hudY + 5, Graphics.TOP | Graphics.LEFT);
                redrawNeeded = false;
            }
            // The exit image blinks over the playfield's top-left corner while the exit is open.
            if (exitOpen && blinkPhase) graphics.drawImage(exitImage, viewportX, viewportY, Graphics.TOP | Graphics.LEFT);
        }
        // The first scene in the list is painted over the whole screen, and the skip label blinks
        // over it with blinkPhase.
        if (gameState == MESSAGE) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            ((Scene) Scene.scenes.elementAt(0)).paint(graphics);
            if (blinkPhase) {
                graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
                graphics.drawImage(skipImage, viewportX, viewportY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // PLAYING has no overlay; READY, PAUSED and GAME_OVER each centre their label on the
        // playfield's focus row.
        if (gameState != PLAYING) {
            switch (gameState) {
                case READY: {
                    graphics.drawImage(readyImage, screenWidth / 2, viewportY + focusY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case PAUSED: {
                    graphics.drawImage(pausedImage, screenWidth / 2, viewportY + focusY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case GAME_OVER: {
                    graphics.drawImage(gameOverImage, screenWidth / 2, viewportY + focusY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
        }
    }

    /**
     * Returns inputFlags bits rather than the platform's action codes. The '0' key is checked
     * before the platform mapping and always gives 32; unmapped keys give 0.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == '0') return 32;
        switch (super.getGameAction(keyCode)) {
            case UP:
                return 1;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 2;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    public void keyPressed(int keyCode) {
        // cheat codes in game state PLAYING
        if (gameState == PLAYING) {
            // The cheat check runs only while PLAYING, and keys still go on to pause or move
            // afterwards.
            boolean matchFound = false; // found a cheat code prefix?
            // The key code is turned back into a digit and appended as text. Any key other than a
            // digit appends a number that matches no code, which clears the sequence below.
            typedDigits += keyCode - '0';
            // The two codes begin with different digits, so at most one can match the prefix and
            // the loop stops at the first one that does.
            byte i;
            // for all cheat codes
            for (i = 0; i < cheatCodes.length; i++) {
                // does the current code start with the typed prefix
                if (cheatCodes[i].startsWith(typedDigits)) {
                    // continue typing
                    matchFound = true;
                    // do we have an exact match
                    if (cheatCodes[i].equals(typedDigits)) {
                        // execute
                        switch (i) {
                            case 0: // advance level
                                // The level stays within 0–11.
                                if (level < 11) {
                                    level++;
                                    levelReloadPending = true; // defer level load to next frame
                                }
                                break;
                            case 1: // retreat level
                                if (level > 0) {
                                    level--;
                                    levelReloadPending = true; // defer level load to next frame
                                }
                                break;
                        }
                        // reset typed sequence
                        typedDigits = "";
                    }
                    break;
                }
            }
            // do we have any matches
            if (!matchFound) {
                // Clearing on a mismatch means a wrong key restarts the sequence, and that key is
                // not counted as the first digit of a new attempt.
                typedDigits = "";
            }
        }
        // keys with phone specific mapping
        if ((phoneVariant == 1 && keyCode == '5') || phoneVariant == 0 && keyCode == '*') {
            if (gameState == PAUSED) {
                gameState = PLAYING;
                stateTime = clock;
            } else {
                pauseGame();
            }
            return;
        }
        switch (keyCode) {
            case -6:
            case -7: {
                // The soft keys open the menu only when it is allowed and no scene or slide is
                // running; otherwise they act as fire (bit 16).
                if (menuAllowed && gameState != MESSAGE && gameState != PANNING) {
                    // After a game over or the credits, the resume command is removed so the
                    // finished game cannot be re-entered from the menu.
                    if (gameState == GAME_OVER || gameState == CREDITS) {
                        menuList.removeCommand(resumeCommand);
                        // The menu list is shown here only when addHighScore returns false.
                        if (!highScores.addHighScore(score, menuList)) Display.getDisplay(midlet).setCurrent(menuList);
                    } else Display.getDisplay(midlet).setCurrent(menuList);
                } else inputFlags |= 0x10;
                break;
            }
            default:
                // Pressed keys set their bit and keyReleased clears it, so a bit stays set while
                // its key is held.
                inputFlags |= getGameAction(keyCode);
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Keys that map to 0 clear nothing.
        inputFlags &= ~(getGameAction(keyCode));
    }

    /**
     * Lets other code set flags as if keys were pressed; bits are only added, never cleared, here.
     */
    public void setInput(int flags) {
        inputFlags |= flags;
    }

    /**
     * Tests whether any bit of flag is set.
     */
    public boolean isInputHeld(int flag) {
        return (inputFlags & flag) != 0;
    }

    public void pauseGame() {
        // Only PLAYING and READY can pause, and stateTime is stamped at the change.
        if (gameState == PLAYING || gameState == READY) {
            gameState = PAUSED;
            stateTime = clock;
        }
    }

    public void loseLife() {
        lives--;
        // lives goes below 0 only when a life is lost with none left: from 0 it drops to −1, the
        // game ends and the counter shows 0.
        if (lives < 0) // game over
        {
            lives = 0;
            gameState = GAME_OVER;
        } else {
            // Otherwise the camera scrolls back to the drop point and the player respawns there
            // with state 1.
            new ScrollMove(dropX, dropY, 10);
            Scene.start();
            player.respawn(dropX, dropY);
            player.state = 1;
        }
        redrawNeeded = true;
        stateTime = clock;
    }

    /**
     * Carries the player's health, bomb count, range and speed (in units of 20) into the save fields
     * and saves before loading the next level.
     */
    public void advanceLevel() throws Exception {
        // Track 6 plays once when sound effects are on.
        playMusic(6, 1); // one-time
        savedHealth = player.health;
        savedBombs = player.countBombs();
        savedRange = player.range;
        // Speed is stored in units of 20, so 40 is saved as 2.
        savedSpeed = (byte) (player.speed / 20);
        savedLives = lives;
        level++;
        // Saving before the next level loads means a later continue resumes at the new level.
        saveGame();
        startLevel(level, savedLives);
    }

    public void markTile(int x, int y) // prepare a tile to be shown on the revealing bomb blast
    {
        // frameHits is reset every tick, so the nth tile revealed in one tick scores n × 250:
        // three tiles score 250, 500 and 750.
        frameHits++;
        setAndDrawFloor(x, y);
        // setAndDrawFloor already wrote a floor tile here, and the hidden tile, if there is one,
        // replaces it.
        if (pendingTiles[x][y] != 61) tileMap[x][y] = pendingTiles[x][y];
        // The cell is marked as having nothing hidden, so a second blast on it reveals nothing
        // new.
        pendingTiles[x][y] = 61;
        int px = x * tileWidth; // pixel coordinates
        int py = y * tileHeight;
        addScorePopup(frameHits, px, py);
        byte[] cell = {(byte) x, (byte) y};
        // Only the six pickup codes are added to markedTiles and drawn into the cached map; other
        // cells stay as the floor setAndDrawFloor wrote.
        switch (tileMap[x][y]) {
            case 43: {
                markedTiles.addElement(cell);
                tileSprites[43].drawFrame(mapGraphics, px, py);
                break;
            }
            case 44: {
                markedTiles.addElement(cell);
                tileSprites[44].drawFrame(mapGraphics, px, py);
                break;
            }
            case 45: {
                markedTiles.addElement(cell);
                tileSprites[45].drawFrame(mapGraphics, px, py);
                break;
            }
            case 46: {
                markedTiles.addElement(cell);
                tileSprites[46].drawFrame(mapGraphics, px, py);
                break;
            }
            case 47: {
                markedTiles.addElement(cell);
                tileSprites[47].drawFrame(mapGraphics, px, py);
                break;
            }
            case 57: {
                markedTiles.addElement(cell);
                tileSprites[57].drawFrame(mapGraphics, px, py);
                break;
            }
        }
    }

    /**
     * True when the cell is above the last row, walkable (flag 1), and not a pickup tile.
     */
    public boolean canMoveTo(int x, int y)
    {
        // The last row is excluded, and pickup codes of 43 and above count as blocked here.
        return (y < mapRows - 1
                && hasTileFlag((byte) 1, x, y)
                && tileMap[x][y] < 43);
    }

    /**
     * Pickups are turned back into floor and redrawn on the cached map as soon as they are taken.
     * Stepping on one does nothing once it is taken.
     */
    public void onTileEntered(Creature creature, int x, int y) // reaction logic for the player and the enemies
    {
        // Runs for whichever creature enters the cell, player or enemy: pickups go to that
        // creature and their hints fire either way, while teleporting is limited to the player.
        int i;
        Region region;
        switch (tileMap[x][y]) {
            case 28: { // teleporter tile added on level parsing
                if (creature == player) {
                    playMusic(5, 1); // one-time
                    // The first teleporter whose region matches this cell's pixel position scrolls
                    // the camera to its destination and respawns the player there.
                    for (i = 0; i < teleporters.size(); i++) {
                        region = (Region) teleporters.elementAt(i);
                        if (region.isAt(x * tileWidth, y * tileHeight)) {
                            new ScrollMove(region.toX, region.toY, 20);
                            Scene.start();
                            player.respawn(region.toX, region.toY);
                            break;
                        }
                    }
                    // The teleporter hint is cleared even when no region matched the cell.
                    if (teleportHintPending) {
                        teleportHintPending = false;
                        Scene.showMessage(6);
                    }
                }
                break;
            }
            case 43: {
                // Each stat pickup scores 2 × 20 = 40 units, which addScorePopup turns into 10,000
                // points.
                addScorePopup(2 * 20, x * tileWidth, y * tileHeight);
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                // The plate is what update checks to let the player open the exit from the tile to
                // its left.
                creature.hasPlate = true;
                if (plateHintPending) {
                    plateHintPending = false;
                    Scene.showMessage(4);
                }
                redrawNeeded = true;
                break;
            }
            case 44: {
                addScorePopup(2 * 20, x * tileWidth, y * tileHeight);
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                creature.range++;
                if (rangeHintPending) {
                    rangeHintPending = false;
                    Scene.showMessage(1);
                }
                redrawNeeded = true;
                break;
            }
            case 45: {
                addScorePopup(2 * 20, x * tileWidth, y * tileHeight);
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                creature.bombsLeft++;
                if (bombHintPending) {
                    bombHintPending = false;
                    Scene.showMessage(2);
                }
                redrawNeeded = true;
                break;
            }
            case 46: {
                addScorePopup(2 * 20, x * tileWidth, y * tileHeight);
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                // A speed pickup adds 20 and is capped at 40, so a third pickup changes nothing.
                creature.speed += 20;
                // speed is capped at 40, which is 2 in HUD units.
                if (creature.speed > 2 * 20) creature.speed = 2 * 20;
                if (speedHintPending) {
                    speedHintPending = false;
                    Scene.showMessage(3);
                }
                redrawNeeded = true;
                break;
            }
            case 47: {
                addScorePopup(2 * 20, x * tileWidth, y * tileHeight);
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                creature.health++;
                if (healthHintPending) {
                    healthHintPending = false;
                    Scene.showMessage(5);
                }
                redrawNeeded = true;
                break;
            }
            // The extra-life tile gives no score popup.
            case 57: { // extra life
                playMusic(5, 1); // one-time
                setAndDrawFloor(x, y);
                lives++;
                redrawNeeded = true;
                break;
            }
        }
    }

    /**
     * Linear search by tile cell; returns the first bomb at (x, y), or null when the cell has
     * none.
     */
    public Bomb findBombAt(int x, int y) {
        for (int i = 0; i < bombs.size(); i++) {
            Bomb bomb = (Bomb) bombs.elementAt(i);
            if (bomb.tileX == x && bomb.tileY == y) {
                return bomb;
            }
        }
        return null;
    }

    public void vibrate(int duration) {
        Display.getDisplay(midlet).vibrate(duration);
    }


    /**
     * Prepares one player per entry of musicFiles so later starts are quick; a file that fails
     * leaves its slot null.
     */
    public static void loadMusic() // prepare a player for every music and sound file
    {
        try {
            for (int i = 0; i < musicFiles.length; i++) {
                try {
                    InputStream stream = MainMidlet.instance.getClass().getResourceAsStream("/" + musicFiles[i] + ".mid");
                    musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                    // realize and prefetch acquire the player's resources up front so start does
                    // not have to.
                    musicPlayers[i].realize();
                    musicPlayers[i].prefetch();
                } catch (Exception ex) {
                } // a player that failed to load stays null
            }
            // If the first player is null, the outer catch takes the exception and no volume is
            // set.
            VolumeControl vc = (VolumeControl) musicPlayers[0].getControl("VolumeControl");
            if (vc != null) vc.setLevel(80);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops and rewinds the current player, then starts track if its setting allows it; loops 0
     * means play forever (-1), any other value is the play count. Errors, including a null player,
     * are swallowed.
     */
    public static void playMusic(int track, int loops) {
        try {
            if (currentMusic != null) {
                currentMusic.stop();
                // Rewinding lets the same player start again from the beginning next time.
                currentMusic.setMediaTime(0);
            }
            // When the setting for the track is off, the previous sound is still stopped and
            // currentMusic keeps pointing at it.
            if ((track == 0 && musicOn) || (track != 0 && sfxOn)) {
                currentMusic = musicPlayers[track];
                if (loops == 0) {
                    currentMusic.setLoopCount(-1);
                } else {
                    currentMusic.setLoopCount(loops);
                }
                currentMusic.start();
            }
        } catch (Exception ex) {
        }
    }

    public static void stopMusic(int track) {
        try {
            musicPlayers[track].stop();
            musicPlayers[track].setMediaTime(0);
            // currentMusic is cleared only if it was this player, so another playing sound is left
            // recorded.
            if (currentMusic == musicPlayers[track]) currentMusic = null;
        } catch (Exception ex) {
        }
    }


    /**
     * Allocates a map-sized image, fills it white and draws every cell's tile into it; the
     * arguments are not used in the drawing.
     */
    public void buildMap(int x, int y) // create an image from the main tileMap
    {
        int drawX, drawY;
        // Sizes come from the arrays themselves: 20 columns give 320 pixels.
        mapPixelWidth = tileWidth * tileMap.length;
        mapPixelHeight = tileHeight * tileMap[0].length;
        mapImage = null;
        mapGraphics = null;
        System.gc();
        // mapImage and mapGraphics
        mapImage = Image.createImage(mapPixelWidth, mapPixelHeight);
        mapGraphics = mapImage.getGraphics(); // draw main tileMap
        mapGraphics.setColor(0xffffff);
        mapGraphics.fillRect(0, 0, mapPixelWidth, mapPixelHeight);
        drawX = 0;
        for (int col = 0; col < tileMap.length; col++) {
            drawY = 0;
            for (int row = 0; row < tileMap[0].length; row++) {
                // Codes at or above the sprite count (58) are left as the white fill.
                if (tileMap[col][row] < tileSprites.length) {
                    tileSprites[tileMap[col][row]].drawFrame(mapGraphics, drawX, drawY);
                }
                drawY += tileHeight;
            }
            drawX += tileWidth;
        }
    }


    /**
     * Places the map so the camera point sits at the playfield focus, clamped so no area outside
     * the map shows, or centred when the map is smaller than the playfield. With a 176-pixel
     * viewport, focus 88 and a 320-pixel map: camera 200 gives −112, camera 300 reaches the limit
     * 232 and gives −144, camera 50 gives 0.
     */
    public void centerCamera(int cameraX, int cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        if (mapPixelWidth <= viewportWidth) mapDrawX = (viewportWidth - mapPixelWidth) / 2; // center-align internal map to playfield
        else if (this.cameraX <= focusX) mapDrawX = 0; // upper left map corner is at playfield corner coordinates
        else if (this.cameraX >= mapPixelWidth - focusX) mapDrawX = viewportWidth - mapPixelWidth;
        else mapDrawX = focusX - this.cameraX;
        if (mapPixelHeight <= viewportHeight) mapDrawY = (viewportHeight - mapPixelHeight) / 2;
        else if (this.cameraY <= focusY) mapDrawY = 0;
        else if (this.cameraY >= mapPixelHeight - focusY) mapDrawY = viewportHeight - mapPixelHeight;
        else mapDrawY = focusY - this.cameraY;
        // mapRight and mapBottom let the pan methods test whether more map lies beyond the
        // playfield edge.
        mapRight = mapDrawX + mapPixelWidth;
        mapBottom = mapDrawY + mapPixelHeight;
    }


    /**
     * The camera always moves, but the map shifts only while part of it is hidden to the left and
     * the camera is within focusX of the far edge, and it is clamped at 0.
     */
    public void panCameraLeft(int amount) {
        cameraX -= amount;
        if (mapDrawX < 0) {
            if (mapPixelWidth - cameraX > focusX) {
                mapDrawX += amount;
                if (mapDrawX > 0) mapDrawX = 0;
                mapRight = mapDrawX + mapPixelWidth;
            }
        }
    }


    /**
     * Shifts the map left only while part of it is hidden to the right and the camera has passed
     * focusX, clamped so the right edge meets the playfield.
     */
    public void panCameraRight(int amount) {
        cameraX += amount;
        if (mapRight > viewportWidth) {
            if (cameraX > focusX) {
                mapDrawX -= amount;
                if (mapDrawX < viewportWidth - mapPixelWidth) mapDrawX = viewportWidth - mapPixelWidth;
                mapRight = mapDrawX + mapPixelWidth;
            }
        }
    }

    /**
     * The vertical counterpart of panCameraLeft, clamping mapDrawY at 0.
     */
    public void panCameraUp(int amount) {
        cameraY -= amount;
        if (mapDrawY < 0) {
            if (mapPixelHeight - cameraY > focusY) {
                mapDrawY += amount;
                if (mapDrawY > 0) mapDrawY = 0;
                mapBottom = mapDrawY + mapPixelHeight;
            }
        }
    }

    /**
     * The vertical counterpart of panCameraRight, clamping so the map's bottom meets the
     * playfield.
     */
    public void panCameraDown(int amount) {
        cameraY += amount;
        if (mapBottom > viewportHeight) {
            if (cameraY > focusY) {
                mapDrawY -= amount;
                if (mapDrawY < viewportHeight - mapPixelHeight) mapDrawY = viewportHeight - mapPixelHeight;
                mapBottom = mapDrawY + mapPixelHeight;
            }
        }
    }

    /**
     * Drives the active scene list; it does nothing unless Scene.state is 1.
     */
    public void updateMessages() {
        if (Scene.state == 1) {
            ((Scene) Scene.scenes.elementAt(0)).update();
            // Holding '0' (bit 32) closes every scene at once.
            if (isInputHeld(32)) {
                Scene.closeAll();
                blinkPhase = false;
            }
            // When the list empties, the state saved before the scenes is restored and its timers
            // restart from now, so a READY wait runs its full length again.
            if (Scene.scenes.size() <= 0) {
                gameState = Scene.savedState;
                Scene.state = 0;
                stateTime = clock;
                transitionTime = stateTime;
            }
        }
    }

    /**
     * Replaces the cell with the matching floor tile, using the same rule as setFloorTile, and
     * redraws it into the cached map image.
     */
    public void setAndDrawFloor(int x, int y) // restores the floor tile and redraws it on the map image
    {
        // Column 1 gets 16, or 18 on the second-to-last row; other columns get 19, or 17 on that
        // row.
        if (x == 1) {
            if (y == mapRows - 2) tileMap[x][y] = 18;
            else tileMap[x][y] = 16;
        } else {
            if (y == mapRows - 2) tileMap[x][y] = 17;
            else tileMap[x][y] = 19;
        }
        // The chosen floor tile is drawn straight into the cached map image so the change shows
        // without a rebuild.
        tileSprites[tileMap[x][y]].drawFrame(mapGraphics, x * tileWidth, y * tileHeight);
    }

    /**
     * Reads the table of contents of resource.pak: an ignored int, the table size in bytes, then
     * one 32-byte entry per file holding a 24-byte name, an int offset and an int size. A 320-byte
     * table gives 10 entries.
     */
    public void loadResourcePak() throws Exception {
        InputStream stream = MainMidlet.instance.getClass().getResourceAsStream("/resource.pak");
        DataInputStream dis = new DataInputStream(stream);
        dis.readInt(); // discard
        // The loop below steps by 32 until it reaches this size, so it should be a multiple of 32.
        int remaining = dis.readInt(); // TOC size in bytes, 32 per entry
        pakNames = new String[remaining / 32];
        pakOffsets = new int[remaining / 32];
        pakSizes = new int[remaining / 32];
        int i = 0;
        int entry = 0;
        byte[] name = new byte[24];
        while (i < remaining) {
            i += 32;
            dis.readFully(name);
            // Trimming removes the padding around names shorter than 24 bytes.
            pakNames[entry] = new String(name).trim();
            pakOffsets[entry] = dis.readInt();
            pakSizes[entry] = dis.readInt();
            entry++;
        }
        dis.close();
    }

    public static byte[] readResource(String name) throws IOException {
        // Looks the name up in the table and reads its bytes from the single shared stream, moving
        // only forward; an unknown name returns null.
        for (int i = 0; i < pakNames.length; i++) {
            // A missing stream, or an entry lying behind the current position, reopens the file
            // and skips from its start. After reading an entry at 1000 of size 200 the position is
            // 1200, so a read at 1500 skips 300 bytes while a read at 800 reopens the file.
            if (name.equals(pakNames[i]))
            {
                // resetting position
                if (pakStream == null || pakStreamPos > pakOffsets[i]) {
                    if (pakStream != null) {
                        pakStream.close();
                        pakStream = null;
                    }
                    pakStream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/resource.pak"));
                    pakStream.skipBytes(pakOffsets[i]);
                } // skip forward
                else if (pakStreamPos <= pakOffsets[i]) pakStream.skipBytes(pakOffsets[i] - pakStreamPos);
                // The whole entry is read into memory, so each call costs its full size in heap.
                byte[] data = new byte[pakSizes[i]];
                pakStream.readFully(data);
                // Records where the stream now stands so the next call can skip only the
                // difference.
                pakStreamPos = pakOffsets[i] + pakSizes[i];
                return data;
            }
        }
        // Names not in the table return null.
        return null;
    }
}
