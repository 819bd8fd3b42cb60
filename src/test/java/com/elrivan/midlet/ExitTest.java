/*
 * Opens the exit list from the terminal twice: selecting with the default first entry returns to
 * the terminal, and selecting index 1 ends the MIDlet.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the menu: No goes back to the terminal, Yes ends the MIDlet
 */
public class ExitTest {

    @Test
    public void exitAsksNoThenYes() throws Exception {
        Phone.start();
        Phone.ready();
        List exit = (List) Phone.get("exitList");
        Phone.command("exitCommand", Phone.terminal);
        Phone.settle();
        assertSame(exit, Phone.main.display.getCurrent());
        Phone.main.commandAction(List.SELECT_COMMAND, exit);
        Phone.settle();
        assertSame(Phone.terminal, Phone.main.display.getCurrent());
        Phone.command("exitCommand", Phone.terminal);
        exit.setSelectedIndex(1, true);
        Phone.main.commandAction(List.SELECT_COMMAND, exit);
        // No settle comes before this check, so the MIDlet has already ended when commandAction
        // returns.
        assertNotSame(Phone.main, MIDletBridge.getCurrentMIDlet());
    }
}
