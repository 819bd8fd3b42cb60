/*
 * Runs the form functions from direct lines and answers each form as a user would. ask types a
 * line and waits for a new prompt form; the test edits the form's first item, and answer presses
 * ok or cancel and returns the printed text. Cancel gives -1, or an empty string for text. All
 * tests share one started MIDlet, so each ask must be followed by an answer.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clock and the forms, each answered with its ok and its cancel command
 */
public class FormsTest {

    /**
     * Holds the last form given to a test; ask waits for a different form, so each prompt must
     * build a new one.
     */
    private static Form answered;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void clockTellsTheTimeNow() throws Exception {
        Calendar c = Calendar.getInstance();
        String s = Phone.enter("PRINT YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND");
        String[] a = s.trim().split(" ");
        // Calendar months count from 0, so one is added to match MONTH.
        assertEquals(c.get(Calendar.YEAR) + " " + (c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.DATE) + " "
                + c.get(Calendar.HOUR_OF_DAY), a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        // Minutes and seconds become seconds past the hour, and the printed time may be up to two
        // seconds after the Calendar reading.
        int seconds = Integer.parseInt(a[4]) * 60 + Integer.parseInt(a[5]);
        int now = c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        assertTrue(s, seconds - now >= 0 && seconds - now < 3);
        assertTrue(s, Integer.parseInt(a[6]) < 1000);
    }

    /**
     * Types a direct line and waits for the form it shows
     */
    private static Form ask(String line) throws Exception {
        Phone.mark();
        Phone.type(line);
        long t = System.currentTimeMillis() + 20000;
        while (Phone.get("promptForm") == answered || Phone.main.display.getCurrent() != Phone.get("promptForm")) {
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("no form for " + line);
            }
            Thread.sleep(20);
        }
        answered = (Form) Phone.get("promptForm");
        return answered;
    }

    /**
     * Chooses ok or cancel on the form and returns what the line printed
     */
    private static String answer(boolean ok) throws Exception {
        // MicroEmulator reads the terminal's commands on its event thread when the terminal shows again, while
        // Main's thread changes them for the next prompt: the event thread waits for that READY first
        final boolean[] waiting = new boolean[1];
        Phone.main.display.callSerially(new Runnable() {
            public void run() {
                waiting[0] = true;
                try {
                    Phone.output();
                } catch (Throwable e) {
                    // The test's own output() fails then
                }
                waiting[0] = false;
            }
        });
        // Pressing only once the event thread is inside the runnable makes it wait there for
        // READY.
        while (!waiting[0]) {
            Thread.sleep(10);
        }
        Phone.command(ok ? "promptOkCommand" : "promptCancelCommand", answered);
        String s = Phone.output();
        // Waits for the event thread to finish so that the next ask does not race it.
        while (waiting[0]) {
            Thread.sleep(10);
        }
        return s;
    }

    @Test
    public void editForm() throws Exception {
        String line = "PRINT \"[\"; EDITFORM$(\"T\",\"OK\",\"NO\",\"NAME\",\"abc\",10,0); \"]\"";
        TextField f = (TextField) ask(line).get(0);
        assertEquals("abc", f.getString());
        f.setString("xyz");
        assertEquals("[xyz]\n", answer(true));
        ask(line);
        assertEquals("[]\n", answer(false));
        // A type outside 0..5 and a zero maximum length both give error 6.
        assertEquals("Error 6: type must be 0..5\n", Phone.enter("A$=EDITFORM$(\"T\",\"OK\",\"NO\",\"L\",\"\",9,6)"));
        assertEquals("Error 6: Maximum length must be >0\n", Phone.enter("A$=EDITFORM$(\"T\",\"OK\",\"NO\",\"L\",\"\",0,0)"));
    }

    @Test
    public void dateForm() throws Exception {
        DateField d = (DateField) ask("PRINT DATEFORM(\"T\",\"OK\",\"NO\",\"WHEN\",86400,1)").get(0);
        // DATEFORM takes seconds: 86400 shows as 86400000 ms, and a date of 172800000 ms returns
        // 172800.
        assertEquals(86400000L, d.getDate().getTime());
        d.setDate(new Date(172800000L));
        assertEquals("172800\n", answer(true));
        ask("PRINT DATEFORM(\"T\",\"OK\",\"NO\",\"WHEN\",-1,0)");
        assertEquals("-1\n", answer(false));
    }

    @Test
    public void choiceForm() throws Exception {
        Phone.enter("DIM C$(2): C$(0)=\"A\": C$(1)=\"B\": C$(2)=\"C\"");
        ((ChoiceGroup) ask("PRINT CHOICEFORM(\"T\",\"OK\",\"NO\",\"PICK\",C$,0)").get(0)).setSelectedIndex(2, true);
        // Mode 0 returns the chosen index.
        assertEquals("2\n", answer(true));
        ChoiceGroup g = (ChoiceGroup) ask("PRINT CHOICEFORM(\"T\",\"OK\",\"NO\",\"PICK\",C$,1)").get(0);
        assertEquals("C", g.getString(2));
        g.setSelectedFlags(new boolean[] { true, false, true });
        // Mode 1 returns one bit per chosen entry: entries 0 and 2 give 1 + 4 = 5.
        assertEquals("5\n", answer(true));
        ask("PRINT CHOICEFORM(\"T\",\"OK\",\"NO\",\"PICK\",C$,0)");
        assertEquals("-1\n", answer(false));
    }

    @Test
    public void gaugeAndMessageForms() throws Exception {
        Gauge g = (Gauge) ask("PRINT GAUGEFORM(\"T\",\"OK\",\"NO\",\"LEVEL\",10,3,1)").get(0);
        // The gauge starts at the given value, 3, and ok returns its current value.
        assertEquals(3, g.getValue());
        g.setValue(7);
        assertEquals("7\n", answer(true));
        ask("PRINT GAUGEFORM(\"T\",\"OK\",\"NO\",\"LEVEL\",10,3,1)");
        assertEquals("-1\n", answer(false));
        assertEquals("Error 6: Maximum value must be >0\n", Phone.enter("PRINT GAUGEFORM(\"T\",\"OK\",\"NO\",\"L\",0,0,0)"));
        ask("PRINT MESSAGEFORM(\"T\",\"OK\",\"NO\",\"NOTE\",\"HELLO\")");
        // A message form returns 1 on ok.
        assertEquals("1\n", answer(true));
        ask("PRINT MESSAGEFORM(\"T\",\"OK\",\"NO\",\"NOTE\",\"HELLO\")");
        assertEquals("-1\n", answer(false));
    }
}
