/*
 * Runs a text terminal and a drawing surface on one canvas. All text and drawing go into an
 * off-screen image; paint copies that image and then draws the placed sprites on top, so sprites
 * never change the image. The rows array mirrors each screen row's text; it places the next
 * character and scrolls. Key events queue codes that input and the screenful pause take, and they
 * also track held game actions in keyStates. A ticker thread, once started, repaints every 100 ms.
 */
package com.elrivan.midlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.elrivan.core.CalcException;

public class TerminalScreen extends Canvas implements Runnable {
    private static final int TL = Graphics.TOP | Graphics.LEFT;

    Graphics graphics;

    Font font;

    /**
     * One bit per held game action, at the action's place in keyBit's list, so UP is 1 and GAME_C
     * is 128.
     */
    int keyStates;

    /**
     * The text of each row on the screen
     */
    String[] rows;

    /**
     * The off-screen drawing
     */
    Image image;

    private int width;

    private int height;

    private int lineHeight;

    private int row;

    private int lines;

    /**
     * Typed keys in order; each char holds a key code, and negative codes survive as their 16-bit
     * pattern.
     */
    private StringBuffer keys = new StringBuffer();

    private Hashtable gels = new Hashtable();

    /**
     * Maps a sprite name to an array of its image and its {x, y} position; the position is null
     * until the sprite is placed.
     */
    private Hashtable sprites = new Hashtable();

    private Thread ticker;

    /**
     * Constructor
     */
    public TerminalScreen() {
        width = getWidth();
        height = getHeight();
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
        setFontSize(0);
    }

    /**
     * Chooses the font (0 automatic, 1 small, 2 medium, 3 large) and clears the screen for the new grid
     */
    public void setFontSize(int i) {
        if (i == 0) {
            // Automatic size follows the width: 128 pixels gives small, 200 gives medium, and 240
            // or more gives large.
            i = width < 176 ? 1 : width < 240 ? 2 : 3;
        }
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                i == 1 ? Font.SIZE_SMALL : i == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        lineHeight = font.getHeight();
        // As many rows as whole lines fit; for example, a 320-pixel height with 16-pixel lines
        // gives 20.
        rows = new String[height / lineHeight];
        for (row = 0; row < rows.length; row++) {
            rows[row] = "";
        }
        row = 0;
        graphics.setFont(font);
        int c = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(c);
    }

    /**
     * Prints text at the cursor, optionally pausing after each screenful
     */
    public void print(String text, boolean pause) {
        int c = graphics.getColor();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                newLine(pause);
            } else {
                // The cursor x comes from measuring the row's text, so a row must hold exactly
                // what was drawn on it.
                int x = font.stringWidth(rows[row]);
                int w = font.charWidth(ch);
                if (x + w > width) {
                    newLine(pause);
                    x = 0;
                }
                // The cell is cleared before the black glyph is drawn so that an older character
                // does not show through.
                graphics.setColor(0xffffff);
                graphics.fillRect(x, row * lineHeight, w, lineHeight);
                graphics.setColor(0);
                graphics.drawChar(ch, x, row * lineHeight, TL);
                rows[row] += ch;
            }
        }
        graphics.setColor(c);
    }

    /**
     * Moves the cursor to a new row, scrolling at the bottom
     */
    private void newLine(boolean pause) {
        // With pause on, after a screenful less one row it waits for a key so the earlier text can
        // be read, then restarts the count.
        if (++lines >= rows.length - 1 && pause) {
            next();
            lines = 0;
        }
        // At the bottom, the image and rows move up one line and the last row is cleared. With 20
        // rows, leaving row 19 scrolls the screen, and the cursor stays on row 19.
        if (++row == rows.length) {
            row--;
            graphics.copyArea(0, lineHeight, width, height - lineHeight, 0, 0, TL);
            System.arraycopy(rows, 1, rows, 0, row);
            rows[row] = "";
            graphics.setColor(0xffffff);
            graphics.fillRect(0, row * lineHeight, width, height);
        }
    }

    /**
     * Prints a prompt and returns a line edited by the user
     */
    public String input(String prompt, String prefill) {
        StringBuffer sb = new StringBuffer();
        // Prefilled text starts the edit buffer, so it can be erased like typed text while the
        // prompt cannot.
        if (prefill != null) {
            prompt += prefill;
            sb.append(prefill);
        }
        print(prompt, false);
        for (;;) {
            int k = next();
            // Newline, carriage return and key code -5 all end the line.
            if (k == 10 || k == 13 || k == -5) {
                break;
            }
            // Erasing stops when the buffer is empty, so the prompt is never touched.
            if (k == 8 || k == -8) {
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                    String r = rows[row];
                    // An empty row after a wrap means the character to erase ends the row above.
                    if (r.length() == 0 && row > 0) {
                        r = rows[--row];
                    }
                    if (r.length() > 0) {
                        r = r.substring(0, r.length() - 1);
                        rows[row] = r;
                        int c = graphics.getColor();
                        graphics.setColor(0xffffff);
                        graphics.fillRect(font.stringWidth(r), row * lineHeight, width, lineHeight);
                        graphics.setColor(c);
                    }
                }
            } else if (k > 0) {
                // Other negative codes, for keys with no character, are dropped.
                sb.append((char) k);
                print(String.valueOf((char) k), false);
            }
        }
        print("\n", false);
        // Waiting for the user counts as a pause, so later printing gets a full screenful.
        lines = 0;
        return sb.toString();
    }

    /**
     * Waits for the next typed key and takes it
     */
    private synchronized int next() {
        // Repaints before blocking so that printed text shows while a key is awaited.
        refresh();
        while (keys.length() == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Keep waiting
            }
        }
        // Casting back to short restores negative codes: keyPressed(-5) queues char 0xFFFB, which
        // comes out as -5.
        int k = (short) keys.charAt(0);
        keys.deleteCharAt(0);
        return k;
    }

    /**
     * Adds a key as if typed
     */
    public synchronized void typeKey(char c) {
        keys.append(c);
        notify();
    }

    /**
     * Drops the keys typed ahead
     */
    public synchronized void resetInput() {
        keys.setLength(0);
    }

    /**
     * Repaints the screen
     */
    public void refresh() {
        repaint();
    }

    /**
     * Returns the keyStates bit of a key's game action
     */
    private int keyBit(int keyCode) {
        // UP, DOWN, LEFT, RIGHT, FIRE, GAME_A..GAME_D
        int i = "\1\6\2\5\10\11\12\13\14".indexOf(getGameAction(keyCode));
        // An action not in the list, or a key with no game action, sets no bit.
        return i < 0 ? 0 : 1 << i;
    }

    /**
     * Records a key press
     */
    protected void keyPressed(int keyCode) {
        keyStates |= keyBit(keyCode);
        // A press also restarts the pause count, as the user has seen the screen.
        lines = 0;
        typeKey((char) keyCode);
    }

    /**
     * Types a held key again
     */
    protected void keyRepeated(int keyCode) {
        typeKey((char) keyCode);
    }

    /**
     * Records a key release
     */
    protected void keyReleased(int keyCode) {
        keyStates &= ~keyBit(keyCode);
    }

    /**
     * Starts the repaint thread
     */
    public void start() {
        ticker = new Thread(this);
        ticker.start();
    }

    /**
     * Stops the repaint thread
     */
    public void stop() {
        // The loop in run ends after at most one more sleep; a thread left over from an earlier
        // start stops because it is no longer the ticker.
        ticker = null;
    }

    /**
     * Repaints every 100 ms while running
     */
    public void run() {
        Thread t = Thread.currentThread();
        while (ticker == t) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Carry on
            }
        }
    }

    /**
     * Draws the screen image, then the placed sprites
     */
    protected void paint(Graphics g) {
        g.drawImage(image, 0, 0, TL);
        Enumeration e = sprites.elements();
        while (e.hasMoreElements()) {
            Object[] s = (Object[]) e.nextElement();
            int[] p = (int[]) s[1];
            // A sprite that has never been moved has no position and is skipped, and overlapping
            // sprites draw in the Hashtable's order.
            if (p != null) {
                g.drawImage((Image) s[0], p[0], p[1], TL);
            }
        }
    }

    /**
     * Copies an area of the drawing (BLIT)
     */
    public void blit(int sx, int sy, int w, int h, int dx, int dy) {
        graphics.copyArea(sx, sy, w, h, dx, dy, TL);
    }

    /**
     * Keeps an area of the drawing as a gel (GELGRAB)
     */
    public void gelGrab(String gel, int x, int y, int w, int h) {
        // The gel is an image of the area as it is now, so later drawing leaves it unchanged; the
        // same name replaces it.
        gels.put(gel, Image.createImage(image, x, y, w, h, 0));
    }

    /**
     * Draws a gel into the drawing (GELDRAW)
     */
    public void gelDraw(String gel, int x, int y) {
        graphics.drawImage(gel(gel), x, y, TL);
    }

    /**
     * Shows a gel as a sprite, creating the sprite if new (SPRITEGEL)
     */
    public void spriteGel(String sprite, String gel) {
        Object[] s = (Object[]) sprites.get(sprite);
        if (s == null) {
            s = new Object[2];
            sprites.put(sprite, s);
        }
        s[0] = gel(gel);
    }

    /**
     * Places a sprite (SPRITEMOVE)
     */
    public void spriteMove(String sprite, int x, int y) {
        sprite(sprite)[1] = new int[] {x, y};
    }

    /**
     * Returns 1 when two placed sprites overlap, else 0 (SPRITEHIT)
     */
    public int spriteHit(String a, String b) {
        Object[] s = sprite(a);
        Object[] t = sprite(b);
        int[] p = (int[]) s[1];
        int[] q = (int[]) t[1];
        if (p == null || q == null) {
            return 0;
        }
        Image i = (Image) s[0];
        Image j = (Image) t[0];
        // Two sprites overlap when each starts before the other ends on both axes, and touching
        // edges do not count. For 10-pixel gels at (60,100) and (65,105), every test holds, giving
        // 1; at (60,100) and (100,100), 100 < 70 fails, giving 0.
        return p[0] < q[0] + j.getWidth() && q[0] < p[0] + i.getWidth() && p[1] < q[1] + j.getHeight()
                && q[1] < p[1] + i.getHeight() ? 1 : 0;
    }

    /**
     * Looks up a gel
     */
    private Image gel(String name) {
        Image i = (Image) gels.get(name);
        if (i == null) {
            throw new CalcException(6, "Unknown gel " + name);
        }
        return i;
    }

    /**
     * Looks up a sprite: its image and position (null until placed)
     */
    private Object[] sprite(String name) {
        Object[] s = (Object[]) sprites.get(name);
        if (s == null) {
            throw new CalcException(6, "Unknown sprite " + name);
        }
        return s;
    }
}
