/*
 * Checks that a listing on the class path runs when the MIDlet starts. The file is written into
 * the class-path root and removed right after start so later tests start without it. The banner
 * must show the program's output before the about form's title and READY.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * A listing on the class path as /com/elrivan/Autorun.lis runs at start
 */
public class AutorunTest {

    @Test
    public void autorunListingRunsAtStart() throws Exception {
        File f = new File(new File(AutorunTest.class.getResource("/").toURI()), "com/elrivan/Autorun.lis");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write("10 PRINT \"AUTO\"\n20 PRINT 1+1\n".getBytes());
        out.close();
        try {
            Phone.start();
        } finally {
            f.delete();
        }
        String name = ((Form) Phone.get("aboutForm")).getTitle();
        assertTrue(Phone.banner, Phone.banner.startsWith("\nAUTO\n2\n" + name + "\nREADY\n"));
    }
}
