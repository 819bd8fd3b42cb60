/*
 * Types BYE and checks that the MIDlet ends, polling every 20 ms for up to 20 seconds until the
 * current MIDlet changes.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * BYE ends the MIDlet
 */
public class ByeTest {

    @Test
    public void byeEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.type("BYE");
        long t = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == Phone.main && System.currentTimeMillis() < t) {
            Thread.sleep(20);
        }
        assertNotSame(Phone.main, MIDletBridge.getCurrentMIDlet());
    }
}
