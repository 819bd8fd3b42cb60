/*
 * Checks the terminal screen, the core BASIC language and the menus of the first prompt. Each test
 * types lines through Phone and compares the rows printed before the next READY. All tests share
 * the one MIDlet that Phone starts, so the program, the About count and the preferences carry over
 * between them; the preferences test sets font and pause back to the first choices when it is
 * done.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The terminal, the core language and the menus of the first prompt
 */
public class TerminalTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsBannerReadyAndAboutEveryTenthPrompt() throws Exception {
        // Phone.start() records whether the About form was in front at the first READY and what
        // the screen held then; its first row is the About form's title, followed by READY.
        assertTrue(Phone.aboutFirst);
        String name = ((Form) Phone.get("aboutForm")).getTitle();
        assertTrue(Phone.banner.startsWith("\n" + name + "\nREADY\n"));
        int a = Phone.abouts;
        for (int i = 0; i < 10; i++) {
            Phone.enter("REM");
        }
        // Ten prompts bring the About form up once more, which ready() counts as it sends it back.
        assertEquals(a + 1, Phone.abouts);
    }

    @Test
    public void directStatements() throws Exception {
        // Keywords are accepted in lower case, and 3*4 is worked out before the addition.
        assertEquals("14\n", Phone.enter("print 2+3*4"));
        // MID$ counts from 1, so MID$("HELLO",2,3) gives ELL; items after a comma print one space
        // apart, just as with " " between semicolons.
        assertEquals("2.5 AB 3 ELL\n", Phone.enter("PRINT 10/4, \"A\"+\"B\", LEN(\"abc\"); \" \"; MID$(\"HELLO\",2,3)"));
        // In degrees SIN(0.5) is about 0.0087, so 0.87+0.5 gives INT 1; in radians it is about
        // 0.479, so 47.9+0.5 gives 48.
        assertEquals("1\n", Phone.enter("DEG: PRINT INT(SIN(0.5)*100+0.5)"));
        assertEquals("48\n", Phone.enter("RAD: PRINT INT(SIN(0.5)*100+0.5)"));
        // A true comparison is 1 and a false one is 0; INT(-2.5) gives -2, so INT cuts toward zero
        // rather than rounding down.
        assertEquals("1 0 1 -2\n", Phone.enter("PRINT 2>1 AND NOT 0, \"B\"<\"A\", 3=3 OR 0, INT(-2.5)"));
        assertEquals("Error 11: Division by zero\n", Phone.enter("PRINT 1/0"));
        // A string variable takes no number.
        assertEquals("Error 2: Type mismatch\n", Phone.enter("A$ = 1"));
    }

    @Test
    public void functionsAtTheEdgesOfTheirSeries() throws Exception {
        // ASIN(1) is pi/2, shown to six decimals.
        assertEquals("0.0 0.0 1.570796\n", Phone.enter("RAD: PRINT SQR(0);\" \";0^2;\" \";ASIN(1)"));
        // The 1 is lost against 1E+20, and numbers this large print with an exponent.
        assertEquals("1.000000E+20\n", Phone.enter("PRINT 1E+20+1"));
        // 12345678901.5 prints as 1.234567E+10, so digits past the sixth decimal are cut, not
        // rounded up to 1.234568.
        assertEquals("1.234567E+10\n", Phone.enter("PRINT 12345678901.5"));
        // LOG is the natural logarithm, and ln(0.0001) is about -9.2103.
        assertEquals("-9.210341 0.01\n", Phone.enter("PRINT LOG(0.0001);\" \";SQR(0.0001)"));
        // COS(100) in radians is about 0.862, so the integer is 86.
        assertEquals("86 2.061150E-9\n", Phone.enter("PRINT INT(COS(100)*100);\" \";EXP(-20)"));
    }

    @Test
    public void pauseAndResumeKeepOneInterpreter() throws Exception {
        Phone.ready();
        Phone.main.pauseApp();
        Phone.main.startApp();
        // Gives a second interpreter thread, if resuming started one, time to appear.
        Thread.sleep(300);
        int n = 0;
        // Leaves room for ten more threads than activeCount(), because enumerate() drops any that
        // do not fit.
        Thread[] t = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(t) - 1; i >= 0; i--) {
            StackTraceElement[] s = t[i].getStackTrace();
            for (int j = 0; j < s.length; j++) {
                // Counts frames of Main.run in every live thread; a count of one means the resume
                // did not start a second interpreter.
                n += s[j].getClassName().equals(Main.class.getName()) && s[j].getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, n);
    }

    @Test
    public void programEditingAndMemoryLimit() throws Exception {
        Phone.enter("NEW");
        Phone.enter("20 PRINT 2");
        Phone.enter("10 PRINT 1");
        Phone.enter("30 PRINT 3");
        Phone.enter("20 PRINT 22");
        // A line number alone deletes that line, 20 given again replaces it, and lines list in
        // number order whatever order they were typed in.
        Phone.enter("30");
        assertEquals("10 PRINT 1\n20 PRINT 22\n", Phone.enter("LIST"));
        assertEquals("1\n22\n", Phone.enter("RUN"));
        Phone.enter("NEW");
        assertEquals("", Phone.enter("LIST"));
        // 104 bytes a line: nine fit in 1024, the tenth does not
        String rem = " REM ";
        // Pads " REM " with X up to 101 characters, the length the comment above counts on.
        while (rem.length() < 101) {
            rem += "X";
        }
        for (int i = 1; i < 10; i++) {
            // Drops any rows of the wrapped echo that output() leaves, which end in X, so only a
            // message would remain.
            assertEquals("", Phone.enter(i + rem).replaceAll("[^\n]*X\n", ""));
        }
        // The error follows the echoed rows, hence endsWith.
        assertTrue(Phone.enter("10" + rem).endsWith("Error 3: Out of memory\n"));
        assertEquals("9" + rem + "\n", Phone.enter("LIST 9"));
        // The tenth line was refused, so LIST 10 finds nothing.
        assertEquals("", Phone.enter("LIST 10"));
    }

    @Test
    public void programRunsWithInputAndNamesTheLineOfAnError() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 DIM A%(3)");
        Phone.enter("20 FOR I%=0 TO 3: A%(I%)=I%*I%: NEXT I%");
        Phone.enter("30 GOSUB 100");
        Phone.enter("40 INPUT \"NAME\";N$");
        Phone.enter("50 IF LEN(N$)>3 THEN PRINT MID$(N$,1,3): GOTO 70");
        Phone.enter("60 PRINT N$");
        Phone.enter("70 INPUT X");
        Phone.enter("80 PRINT X*2: END");
        Phone.enter("90 PRINT \"NOT HERE\"");
        Phone.enter("100 PRINT A%(3)+A%(2): RETURN");
        // mark() and type() are called apart from enter() so that the program's prompts can be
        // answered while it runs.
        Phone.mark();
        Phone.type("RUN");
        Phone.waitFor("NAME");
        Phone.type("albert");
        Phone.waitFor("? ");
        Phone.type("abc");
        // "abc" is not a number, so INPUT X prints error 8 and asks again.
        Phone.waitFor("Error 8");
        Phone.type("21");
        assertEquals("13\nNAMEalbert\nalb\n? abc\nError 8: Bad number: ABC\n? 21\n42.0\n", Phone.output());
        Phone.enter("90 PRINT 1: PRINT A(4)");
        assertEquals("1\nError 9: Bad subscript in line 90\n", Phone.enter("GOTO 90"));
    }

    @Test
    public void stopEndsARunningProgram() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 GOTO 10");
        Phone.mark();
        Phone.type("RUN");
        // The pause lets the endless loop start before Stop is chosen.
        Thread.sleep(300);
        Phone.command("stopCommand", Phone.terminal);
        // Stop ends the program with error 10, naming the line it was on.
        assertEquals("Error 10: Stopped in line 10\n", Phone.output());
    }

    @Test
    public void aboutAndPreferences() throws Exception {
        Phone.ready();
        Phone.command("aboutCommand", Phone.terminal);
        Phone.settle();
        assertSame(Phone.get("aboutForm"), Phone.main.display.getCurrent());
        Phone.command("backCommand", Phone.main.display.getCurrent());
        // In the preferences, the fourth font choice gives a large font and the second pause
        // choice makes output wait when the screen is full.
        Phone.command("preferencesCommand", Phone.terminal);
        ((ChoiceGroup) Phone.get("fontSizeGroup")).setSelectedIndex(3, true);
        ((ChoiceGroup) Phone.get("textPauseGroup")).setSelectedIndex(1, true);
        Phone.command("backCommand", Phone.get("preferencesForm"));
        assertEquals(Font.SIZE_LARGE, Phone.terminal.font.getSize());
        // Read after the font change, so it is the number of rows the large font leaves.
        int rows = Phone.terminal.rows.length;
        // An empty line brings a fresh READY to mark.
        Phone.type("");
        Phone.waitFor("READY");
        Phone.mark();
        Phone.type("FOR I%=1 TO " + (rows + 3) + ": PRINT I%: NEXT");
        // Output halts with rows-2 on screen; if rows were 10, the loop counts to 13, stops after
        // 8, and 9 shows only after the key press below.
        Phone.waitFor("" + (rows - 2));
        Thread.sleep(300);
        assertFalse(Phone.screen().indexOf("\n" + (rows - 1) + "\n") >= 0);
        Phone.press('X');
        Phone.waitFor("" + (rows + 3));
        Phone.waitFor("READY\n");
        // Back to the first choices, a medium font and no pause, for the tests that follow.
        Phone.command("preferencesCommand", Phone.terminal);
        ((ChoiceGroup) Phone.get("fontSizeGroup")).setSelectedIndex(0, true);
        ((ChoiceGroup) Phone.get("textPauseGroup")).setSelectedIndex(0, true);
        Phone.command("backCommand", Phone.get("preferencesForm"));
        assertEquals(Font.SIZE_MEDIUM, Phone.terminal.font.getSize());
        Phone.type("");
        Phone.waitFor("READY");
    }

    @Test
    public void registerRefusesAWrongCodeAndStorageTellsFreeSpace() throws Exception {
        Phone.ready();
        Phone.command("registerCommand", Phone.terminal);
        Phone.settle();
        ((TextField) Phone.get("usernameField")).setString("user");
        ((TextField) Phone.get("registrationCodeField")).setString("1234abcd");
        // A code that does not match is refused with an alert, and registered stays false.
        Phone.command("backCommand", Phone.get("registerForm"));
        Phone.settle();
        assertEquals("Invalid Registration Code", ((Alert) Phone.main.display.getCurrent()).getTitle());
        assertFalse(Phone.main.registered);
        // The alert is replaced by the terminal here rather than waited out.
        Phone.main.display.setCurrent(Phone.terminal);
        Phone.settle();
        Phone.command("storageCommand", Phone.terminal);
        Phone.settle();
        Alert a = (Alert) Phone.main.display.getCurrent();
        assertEquals("Storage", a.getTitle());
        // The Storage command shows an alert whose text starts with the free space.
        assertTrue(a.getString().startsWith("Free space: "));
        Phone.main.display.setCurrent(Phone.terminal);
    }
}
