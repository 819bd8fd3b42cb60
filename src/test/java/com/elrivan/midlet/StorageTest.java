/*
 * Tests keeping programs and data in record stores, both by typing BASIC at the shared terminal
 * and through the Load, Enter and Delete menus, comparing what prints before the next READY. Phone
 * starts the MIDlet with its record stores in memory. Stores made by one test stay for the rest of
 * the JVM, so each test uses its own store names.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Programs and data in record stores: SAVE, LOAD, LIST "name", ENTER, DELETE, DIR, the menus and the channels
 */
public class StorageTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void programsAreSavedLoadedEnteredListedAndDeleted() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 PRINT \"HI\"");
        Phone.enter("20 PRINT 2");
        // SAVE and LIST with a name print nothing; PROGL holds the program as listed text, which
        // ENTER reads later.
        assertEquals("", Phone.enter("SAVE \"PROG\": LIST \"PROGL\""));
        Phone.enter("NEW");
        assertEquals("", Phone.enter("LOAD \"PROG\""));
        assertEquals("10 PRINT \"HI\"\n20 PRINT 2\n", Phone.enter("LIST"));
        Phone.enter("NEW");
        Phone.enter("30 PRINT 3");
        Phone.enter("ENTER \"PROGL\"");
        assertEquals("HI\n2\n3\n", Phone.enter("RUN"));
        // An asterisk matches any run of characters, at either end of the pattern.
        assertEquals("PROG\nPROGL\n", Phone.enter("DIR \"PRO*\""));
        assertEquals("PROGL\n", Phone.enter("DIR \"*L\""));
        // After DELETE, DIR with the exact name prints nothing.
        assertEquals("", Phone.enter("DELETE \"PROG\": DIR \"PROG\""));
        // Loading a store that is gone gives error 4101 with the exception's class name.
        assertEquals("Error 4101: com.elrivan.core.CalcException\n", Phone.enter("LOAD \"PROG\""));
    }

    @Test
    public void loadEnterAndDeleteMenusListTheStoredPrograms() throws Exception {
        Phone.enter("NEW");
        Phone.enter("10 PRINT \"MENU\"");
        // NEW comes last, so the load that follows has an empty program to fill.
        Phone.enter("SAVE \"M1\": LIST \"M2\": NEW");
        choose("loadCommand", "M1");
        assertEquals("10 PRINT \"MENU\"\n", Phone.enter("LIST"));
        Phone.enter("20 PRINT 2");
        choose("enterCommand", "M2");
        assertEquals("10 PRINT \"MENU\"\n", Phone.enter("LIST"));
        choose("deleteCommand", "M1");
        // Only M2 is left to match once M1 is deleted.
        assertEquals("M2\n", Phone.enter("DIR \"M*\""));
    }

    /**
     * Chooses a menu command, then a store from its list
     */
    private static void choose(String command, String store) throws Exception {
        // Leaves the About form if it shows, then opens the store list from the terminal.
        Phone.ready();
        Phone.command(command, Phone.terminal);
        List l = (List) Phone.get("recordList");
        // Every entry with the name is selected; with none, the list keeps its earlier selection
        // and SELECT_COMMAND acts on that.
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(store)) {
                l.setSelectedIndex(i, true);
            }
        }
        // Giving SELECT_COMMAND with the list is what happens when the user picks an entry.
        Phone.main.commandAction(List.SELECT_COMMAND, l);
    }

    @Test
    public void channelsPutGetNotePointAndClose() throws Exception {
        // NOTE gives the write position after the three values, 17, which is kept in P% before
        // CLOSE.
        assertEquals("17\n", Phone.enter("OPEN #1,\"DATA\",\"OUTPUT\": PUT #1,42,1.5,\"TEXT\": NOTE #1,P%: CLOSE #1: PRINT P%"));
        assertEquals("42 1.5 TEXT\n", Phone.enter("OPEN #1,\"DATA\",\"INPUT\": GET #1,A%,B,C$: PRINT A%;\" \";B;\" \";C$"));
        // POINT #1,5 moves to where the 1.5 was written, so that value reads back.
        assertEquals("1.5\n", Phone.enter("POINT #1,5: GET #1,B: PRINT B"));
        // The next value is the string, which an integer variable cannot take.
        assertEquals("Error 2: Type mismatch\n", Phone.enter("GET #1,A%"));
        assertEquals("Error 4101: java.io.EOFException\n", Phone.enter("GET #1,C$"));
        // Channel 1 is still open from the INPUT line, because the errors did not close it.
        assertEquals("Error 4098: Channel 1 already in use\n", Phone.enter("OPEN #1,\"X\",\"INPUT\""));
        Phone.enter("CLOSE #1");
        Phone.enter("NEW");
        Phone.enter("10 OPEN #2,\"D2\",\"OUTPUT\"");
        Phone.enter("RUN");
        assertEquals("Error 4101: Channel not writable\n", Phone.enter("PUT #2,1"));
    }
}
