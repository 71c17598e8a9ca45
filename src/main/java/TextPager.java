/*
 * Shows a message two wrapped lines at a time in a white box beside a 32-pixel portrait. update
 * runs off world.clock: it blinks a corner marker, flips phase while a page is fresh and sets
 * pushed after idling. It also turns input 16 into the next page or close, and paint picks the
 * portrait frame from pushed and phase. wrapText breaks at spaces, newlines and wide characters,
 * or mid-word when one word is too wide.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager extends Scene
{

    public int pageIndex = 0;
    public int pageCount;
    public int slot;
    public String[] lines;
    public boolean blinkOn = true;
    public boolean pushed = false;
    public boolean phase = true;
    public long pageTime;
    public long stateTime = 0;
    public long phaseTime = 0;
    public long blinkTime = 0;

    public TextPager(int portrait, String message)
    {
        slot = portrait;
        // The wrap width leaves room for the 32-pixel portrait and the 2-pixel text inset used in
        // paint.
        lines = wrapText(message, Scene.world.viewportWidth - 34, Scene.world.smallFont);
        // Pages hold two lines, rounded up, so 5 lines give 5 / 2 = 2 plus 1 for the odd line,
        // making 3 pages.
        pageCount = lines.length / 2;
        
        if (lines.length % 2 != 0)
        {
            pageCount++;
        }
    }

    public void activate()
    {
        pageTime = stateTime = Scene.world.clock;
    }

    public void update()
    {
        if (Scene.world.clock - blinkTime >= 400)
        {
            blinkOn = !blinkOn;
            blinkTime = Scene.world.clock;
        }

        // While phase is false a push lasts 100 clock units, and while it is true the push ends on
        // the next update. Outside a push, 3000 units with phase false start a new one.
        if (pushed)
        {
            if (phase == false)
            {
                if (Scene.world.clock - stateTime >= 100)
                {
                    pushed = false;
                    stateTime = Scene.world.clock;
                }
            }
            else
            {
                pushed = false;
                stateTime = Scene.world.clock;
            }
        }
        else if (phase == false)
        {
            if (Scene.world.clock - stateTime >= 3000)
            {
                pushed = true;
                stateTime = Scene.world.clock;
            }
        }

        // For 8000 units after a page appears, phase flips every 200. After that a page that is
        // not the last auto-advances, and the last page rests with phase false.
        if (Scene.world.clock - pageTime <= 8000)
        {
            if (Scene.world.clock - phaseTime >= 200)
            {
                phase = !phase;
                phaseTime = Scene.world.clock;
            }
        }
        else if (pageIndex < pageCount - 1)
        {
            // after the timeout, simulate input 16 to advance the page
            Scene.world.setInput(16);
        }
        else
        {
            phase = false;
        }

        if (Scene.world.isInputHeld(16))
        {
            // On the last page this closes the pager. Otherwise it moves on and restarts the page
            // timer, so phase flipping resumes.
            if (pageIndex >= pageCount - 1)
            {
                close();
            }
            else
            {
                pageIndex++;
                pageTime = Scene.world.clock;
            }

            // Clearing the flags makes one press, or one auto-advance, move only one page.
            Scene.world.inputFlags = 0;
        }
    }

    public void paint(Graphics g)
    {
        int py = Scene.world.hudY + Scene.world.hudHeight - 32;
        int px = Scene.world.viewportX;
        // The clip shows one 32 by 32 cell of the portrait sheet. The sheet is shifted left by 64,
        // 32 or 0 for the pushed, phase or rest column, and up by slot * 32 for the row.
        g.setClip(Scene.world.viewportX, py, 32, 32);

        if (pushed)
        {
            g.drawImage(Scene.world.portraitsImage, 
                        Scene.world.viewportX - 64, py - (slot * 32), 
                        Graphics.LEFT | Graphics.TOP);
        }
        else if (phase)
        {
            g.drawImage(Scene.world.portraitsImage, 
                        Scene.world.viewportX - 32, py - (slot * 32), 
                        Graphics.LEFT | Graphics.TOP);
        }
        else 
        {
            g.drawImage(Scene.world.portraitsImage, 
                        Scene.world.viewportX, py - (slot * 32), 
                        Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, Scene.world.screenWidth, Scene.world.screenHeight);
        px = px + 32;
        g.setColor(0xffffff);
        g.fillRect(px, py, Scene.world.viewportWidth - 32, 32);
        g.setColor(0x000000);
        g.setFont(Scene.world.smallFont);

        for (int i = 0; i < 2; i++)
        {
            int li = pageIndex * 2 + i;

            if (li < lines.length)
            {
                g.drawString(lines[li], px + 2, py + 2 + 
                             (Scene.world.smallFont.getHeight() * i), 
                             Graphics.LEFT | Graphics.TOP);
            }
        }

        g.drawRect(px, py, Scene.world.viewportWidth - 33, 32);
        g.drawLine(0, py, 36, py);

        if (blinkOn)
        {
            g.fillRect(Scene.world.screenWidth - 5, Scene.world.screenHeight - 5, 5, 5);
        }
    }

    public static String[] wrapText(String src, int lineWidth, Font font)
    {
        String line = null;
        Vector lines = new Vector();
        int srcIndex = 0;
        int srcLen = src.length();
        int nextLine = 0;

        // Each outer pass emits one line starting at srcIndex. The inner loop extends brk one
        // break at a time, capped at the next newline, until the trimmed text is too wide or the
        // text ends.
        do
        {
            int brk = srcIndex;
            int nl = src.indexOf('\n', srcIndex);

            do
            {
                int lastBrk = brk;
                String lastLine = line;
                brk = findBreak(src, brk);

                if ((nl > -1) && (nl < brk))
                {
                    brk = nl;
                }

                line = src.substring(srcIndex, brk).trim();

                // If "hello world" fits and "hello world foo" does not, brk goes 6, 12, 16, then
                // falls back to 12 and the line is "hello world".
                if (font.stringWidth(line) > lineWidth)
                {
                    // A first piece that is too wide on its own loses characters from its end
                    // until it fits. If not even one character fits, the whole piece stays as the
                    // line.
                    if (lastBrk == srcIndex)
                    {
                        int wch = line.length() - 1;

                        while (wch > 0)
                        {
                            String portion = line.substring(0, wch);

                            if (font.stringWidth(portion) <= lineWidth)
                            {
                                brk = lastBrk + wch;
                                line = portion;
                                break;
                            }

                            wch--;
                        }
                    }
                    else
                    {
                        brk = lastBrk;
                        line = lastLine;
                    }

                    break;
                }
                else if (brk == nl)
                {
                    // Stepping past the newline keeps it out of the start of the next line.
                    brk++;
                    break;
                }
            }
            while (brk < srcLen);

            lines.addElement(line);
            srcIndex = brk;
        }
        while (srcIndex < srcLen);

        String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    private static int findBreak(String s, int start)
    {
        // A wide character is a break on its own, so such text can wrap after any character.
        if (isWideChar(s.charAt(start)))
        {
            return start + 1;
        }

        int brk = 0;

        // indexOf returns 0 only when start is 0 and the text begins with a space, so start moves
        // past it.
        while ((brk = s.indexOf(' ', start)) == 0)
        {
            start++;
        }

        if (brk == -1)
        {
            brk = s.length();
        }
        else
        {
            // The break falls just after the space, so the space stays with the earlier piece and
            // wrapText trims it away.
            brk++;
        }

        // A wide character before the space ends the piece just before it.
        for (int i = start + 1; i < brk; i++)
        {
            if (isWideChar(s.charAt(i)))
            {
                return i;
            }
        }

        return brk;
    }

    // CJK and full-width ranges, where a line may break after any character
    private static boolean isWideChar(int ch)
    {
        if (((ch >= 0x2E80) && (ch < 0xAC00)) ||
            ((ch >= 0xF900) && (ch < 0xFB00)) ||
            ((ch >= 0xFF00) && (ch < 0xFFE0)))
        {
            return true;
        }

        return false;
    }
}
