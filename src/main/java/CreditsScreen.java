/*
 * Types a text into a clipped box over a background image character by character, with a blinking
 * caret, and scrolls the box up a pixel per update once the caret nears its bottom edge. The
 * constructor wraps the text to the box width; activate loads the image and starts music; update
 * advances the typing, scroll and caret; paint draws the finished lines plus the typed part of the
 * current one. Holding input 16 calls close, which restores the map display and clears the input
 * flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CreditsScreen extends Scene {
    public String[] lines;
    public int scrollOffset;
    public int cursorX;
    public int cursorY;
    public int charIndex;
    public int lineHeight;
    public int firstLine;
    public int lineIndex;
    public boolean caretOn;
    public boolean drawn;
    public boolean finished;
    public long blinkTimer;
    public int viewW;
    public int viewH;
    public int viewX;
    public int viewY;
    public Image background;

    public CreditsScreen(String source) {
        this.scrollOffset = 0;
        this.charIndex = 0;
        this.firstLine = 0;
        this.lineIndex = 0;
        this.drawn = false;
        this.finished = false;
        this.viewW = 120;
        this.viewH = 100;
        this.viewX = 28;
        this.viewY = 48;
        this.cursorX = 0;
        this.cursorY = 0;
        this.lineHeight = world.smallFont.getHeight() + 2;
        this.lines = TextPager.wrapText(source, this.viewW, world.smallFont);
    }

    public void activate() {
        try {
            byte[] imageData = GameScreen.readResource("watch.png");
            this.background = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception ignored) {
        }

        world.showMap = false;
        this.blinkTimer = GameScreen.clock;
        GameScreen.playMusic(1, 1);
    }

    public void update() {
        // Scroll one pixel per tick once the cursor reaches the bottom of the view
        if(this.cursorY >= this.viewH - this.lineHeight) {
            ++this.scrollOffset;
            // Once a whole line height has scrolled, the offset resets and the top line leaves the
            // view: with lineHeight 12, firstLine rises by one every 12 scrolling updates.
            if(this.scrollOffset >= this.lineHeight) {
                this.scrollOffset = 0;
                ++this.firstLine;
            }

            // cursorY drops with the text so the caret stays on the typed line; it keeps equal to
            // (lineIndex - firstLine) * lineHeight - scrollOffset, the same y that paint uses for
            // the current line.
            --this.cursorY;
        }

        if(GameScreen.clock - this.blinkTimer >= 100L) {
            this.caretOn = !this.caretOn;
            this.blinkTimer = GameScreen.clock;
        }

        if(!this.finished) {
            // update and paint both index lines[lineIndex], so the wrapped text needs at least one
            // line; lineIndex stops at the last line and finished freezes the typing there.
            if(this.charIndex >= this.lines[this.lineIndex].length()) {
                if(this.lineIndex >= this.lines.length - 1) {
                    this.finished = true;
                    GameScreen.stopMusic(1);
                } else {
                    this.cursorX = 0;
                    this.charIndex = 0;
                    ++this.lineIndex;
                    this.cursorY += this.lineHeight;
                }
            } else {
                this.cursorX += world.smallFont.charWidth(this.lines[this.lineIndex].charAt(this.charIndex));
                ++this.charIndex;
            }
        }

        if(world.isInputHeld(16)) {
            this.close();
        }

    }

    public void close() {
        super.close();
        GameScreen.stopMusic(1);
        world.showMap = true;
        world.inputFlags = 0;
        System.gc();
    }

    public void paint(Graphics g) {
        if(!this.drawn) {
            this.drawn = true;
        }

        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
        g.setFont(world.smallFont);
        // Opaque black: setColor uses only the low 24 bits, which are zero here.
        g.setColor(-16777216);
        int y = -this.scrollOffset + this.viewY;
        int i = this.firstLine;

        // Lines before lineIndex are complete and drawn whole; the current line shows only its
        // first charIndex characters.
        while(i < this.lineIndex) {
            g.drawString(this.lines[i], this.viewX, y, Graphics.TOP | Graphics.LEFT);
            y += this.lineHeight;
            ++i;
        }

        g.drawString(this.lines[this.lineIndex].substring(0, this.charIndex), this.viewX, y, Graphics.TOP | Graphics.LEFT);
        if(this.caretOn) {
            g.fillRect(this.cursorX + this.viewX, this.cursorY + this.viewY, 5, this.lineHeight - 3);
        }

    }
}
