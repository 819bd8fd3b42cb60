package com.elrivan.midlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and works it as a user does: keys, menu commands, the screen.
 */
class Phone {
    static Main main;

    static TerminalScreen terminal;

    /**
     * True when the About form was showing when the first READY came
     */
    static boolean aboutFirst;

    /**
     * How many times type() found the About form showing
     */
    static int abouts;

    /**
     * The screen when the first READY came
     */
    static String banner;

    /**
     * The first line typed after mark(), whose echo output() leaves out
     */
    private static String echo;

    /**
     * Starts the MIDlet once for this test JVM and waits for its first READY
     */
    static synchronized void start() throws Exception {
        if (main == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.elrivan.midlet.Main" });
            main = (Main) MIDletBridge.getCurrentMIDlet();
            terminal = main.terminal;
            waitFor("READY");
            settle();
            aboutFirst = main.display.getCurrent() == get("aboutForm");
            banner = screen();
        }
    }

    /**
     * A private field of Main (its commands and forms), or of another object
     */
    static Object get(String name) throws Exception {
        return field(main, name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Chooses a menu command (a field of Main) on the screen showing
     */
    static void command(String name, Object d) throws Exception {
        main.commandAction((Command) get(name), (Displayable) d);
    }

    static void press(int key) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        d.keyReleased(key);
    }

    /**
     * Waits until the events queued on the display, screen changes among them, have been handled
     */
    static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        main.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        long t = System.currentTimeMillis() + 20000;
        while (!done[0]) {
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("the display handles no events");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Leaves the About form where it shows, so that the terminal is in front
     */
    static void ready() throws Exception {
        settle();
        if (main.display.getCurrent() == get("aboutForm")) {
            abouts++;
            command("backCommand", main.display.getCurrent());
            settle();
        }
    }

    /**
     * Types a line and Return at the terminal, first leaving the About form where it shows
     */
    static void type(String s) throws Exception {
        ready();
        if (echo == null) {
            echo = s;
        }
        for (int i = 0; i < s.length(); i++) {
            press(s.charAt(i));
        }
        press(-5);
    }

    /**
     * Marks the last READY, so that output() reads what comes after it
     */
    static void mark() {
        terminal.rows[last("READY")] = "READY\u0001";
        echo = null;
    }

    /**
     * Waits for the next READY after the mark and returns the rows between, less the echo of the typed line
     */
    static String output() throws Exception {
        long t = System.currentTimeMillis() + 20000;
        for (;;) {
            int j = last("READY");
            int k = last("READY\u0001");
            if (k < 0) {
                throw new AssertionError("more output than the screen holds: " + screen());
            }
            if (j > k && "".equals(terminal.rows[j + 1])) {
                StringBuffer sb = new StringBuffer();
                int r = k + 1;
                int n = echo.length();
                do {
                    n -= terminal.rows[r++].length();
                } while (n > 0);
                // a full row goes on in the next: join the two
                int columns = terminal.getWidth() / terminal.font.charWidth('0');
                for (; r < j; r++) {
                    sb.append(terminal.rows[r]);
                    if (terminal.rows[r].length() < columns) {
                        sb.append('\n');
                    }
                }
                return sb.toString();
            }
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("no READY in " + screen());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Types a line at READY and returns the rows printed before the next READY
     */
    static String enter(String s) throws Exception {
        mark();
        type(s);
        return output();
    }

    /**
     * Waits until a row starts with the text
     */
    static void waitFor(String s) throws Exception {
        long t = System.currentTimeMillis() + 20000;
        while (screen().indexOf("\n" + s) < 0) {
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("no " + s + " in " + screen());
            }
            Thread.sleep(20);
        }
    }

    static String screen() {
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < terminal.rows.length; r++) {
            sb.append('\n').append(terminal.rows[r]);
        }
        return sb.toString();
    }

    private static int last(String s) {
        for (int r = terminal.rows.length - 1; r >= 0; r--) {
            if (s.equals(terminal.rows[r])) {
                return r;
            }
        }
        return -1;
    }
}
