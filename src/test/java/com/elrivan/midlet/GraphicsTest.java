package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Drawing, gels and sprites, the screen and the held keys
 */
public class GraphicsTest {

    private static final int RED = 0xff0000;

    private static final int BLUE = 0x0000ff;

    private static final int WHITE = 0xffffff;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int pixel(Image i, int x, int y) {
        int[] a = new int[1];
        i.getRGB(a, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return a[0] & 0xffffff;
    }

    private static int pixel(int x, int y) {
        return pixel(Phone.terminal.image, x, y);
    }

    /**
     * Runs the program, kept going so that no text scrolls the drawing, until a point turns red
     */
    private static void run(int x, int y) throws Exception {
        Phone.enter("1000 GOTO 1000");
        Phone.mark();
        Phone.type("RUN");
        long t = System.currentTimeMillis() + 20000;
        while (pixel(x, y) != RED && System.currentTimeMillis() < t) {
            Thread.sleep(20);
        }
    }

    private static void stop() throws Exception {
        Phone.command("stopCommand", Phone.terminal);
        assertEquals("Error 10: Stopped in line 1000\n", Phone.output());
    }

    @Test
    public void drawingStatements() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 CLS: SETCOLOR 255,0,0: FILLRECT 40,10,20,20: SETCOLOR 0,0,255");
        Phone.enter("20 DRAWRECT 70,10,20,20: DRAWLINE 40,40,170,40");
        Phone.enter("30 DRAWROUNDRECT 40,50,30,20,6,6: FILLROUNDRECT 80,50,30,20,6,6");
        Phone.enter("40 DRAWARC 40,80,30,30,0,360: FILLARC 80,80,30,30,0,360");
        Phone.enter("50 DRAWSTRING \"W\",130,80: BLIT 40,10,20,20,120,120");
        // BLIT copies the red square at 40,10 to 120,120, so 130,130 turns red only after the last
        // statement has run.
        run(130, 130);
        assertEquals(RED, pixel(50, 20));
        assertEquals(BLUE, pixel(70, 20));
        // DRAWRECT paints only the outline, so its left edge at x 70 is blue while x 80 inside it
        // is white.
        assertEquals(WHITE, pixel(80, 20));
        assertEquals(BLUE, pixel(100, 40));
        assertEquals(BLUE, pixel(55, 50));
        // The outlined round rectangle and arc stay white inside, while the filled shapes beside
        // them are blue.
        assertEquals(WHITE, pixel(55, 60));
        assertEquals(BLUE, pixel(95, 60));
        assertEquals(WHITE, pixel(55, 95));
        assertEquals(BLUE, pixel(95, 95));
        assertEquals(RED, pixel(130, 130));
        boolean text = false;
        // Any non-white pixel in this box shows that the W was drawn.
        for (int x = 130; x < 140; x++) {
            for (int y = 80; y < 94; y++) {
                text |= pixel(x, y) != WHITE;
            }
        }
        assertTrue(text);
        stop();
    }

    @Test
    public void gelsAndSprites() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 CLS: SETCOLOR 255,0,0: FILLRECT 40,10,10,10: GELGRAB \"G\",40,10,10,10");
        Phone.enter("20 GELDRAW \"G\",150,150: SPRITEGEL \"A\",\"G\": SPRITEGEL \"B\",\"G\"");
        Phone.enter("30 SPRITEMOVE \"A\",60,100: SPRITEMOVE \"B\",65,105: H1=SPRITEHIT(\"A\",\"B\")");
        Phone.enter("40 SPRITEMOVE \"B\",100,100: H2=SPRITEHIT(\"A\",\"B\")");
        run(155, 155);
        // The sprite is missing from the image but present once painted, because sprites are drawn
        // only in paint.
        assertEquals(WHITE, pixel(62, 102));
        Image shown = Image.createImage(Phone.terminal.getWidth(), Phone.terminal.getHeight());
        Phone.terminal.paint(shown.getGraphics());
        assertEquals(RED, pixel(shown, 62, 102));
        stop();
        // Sprites at (60,100) and (65,105) overlap; at (60,100) and (100,100) they do not.
        assertEquals("1.0 0.0\n", Phone.enter("PRINT H1, H2"));
        assertEquals("Error 6: Unknown gel X\n", Phone.enter("GELDRAW \"X\",0,0"));
        assertEquals("Error 6: Unknown sprite ZZ\n", Phone.enter("SPRITEMOVE \"ZZ\",0,0"));
    }

    @Test
    public void screenAndHeldKeys() throws Exception {
        TerminalScreen t = Phone.terminal;
        assertEquals(t.getWidth() + " " + t.getHeight() + " " + (Phone.main.display.isColor() ? 1 : 0) + " "
                + Phone.main.display.numColors() + " " + t.font.stringWidth("AB") + " " + t.font.getHeight() + "\n",
                Phone.enter("PRINT SCREENWIDTH, SCREENHEIGHT, ISCOLOR, NUMCOLORS, STRINGWIDTH(\"AB\"), STRINGHEIGHT(\"AB\")"));
        Phone.ready();
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(-1);
        d.keyPressed(-4);
        d.keyPressed('7');
        d.keyPressed(-8);
        // UP, RIGHT and GAMEC show their bit values 1, 8 and 128. Input skips negative codes and
        // -8 erases the queued 7, so no stray character precedes the next typed line.
        assertEquals("1 0 0 8 0 0 0 128 0\n", Phone.enter("PRINT UP, DOWN, LEFT, RIGHT, FIRE, GAMEA, GAMEB, GAMEC, GAMED"));
        d.keyReleased(-1);
        d.keyReleased(-4);
        d.keyReleased('7');
        // Releasing the keys clears their bits.
        assertEquals("0 0\n", Phone.enter("PRINT UP, GAMEC"));
    }
}
