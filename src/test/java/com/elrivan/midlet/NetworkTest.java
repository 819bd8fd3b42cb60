/*
 * Drives the Network menu and BASIC's http channels end to end. A LibraryServer runs in a child
 * JVM and is made the HTTP proxy, so every connection the MIDlet opens reaches it, whatever the
 * URL's host. step() works NetworkTask's forms through their commands and waits for its worker
 * thread before it reads the screen. Both tests share the one MIDlet from Phone and the server's
 * in-memory state (its serial counter and stored programs) for the whole class.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Network menu and BASIC's http channels, against the program-library server stand-in of stubs/
 */
public class NetworkTest {

    /**
     * Started once before the class and destroyed after it, so its stored programs and serial
     * count carry from one test to the next.
     */
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed at once so that the
        // server JVM can bind that number.
        ServerSocket s = new ServerSocket(0);
        String port = String.valueOf(s.getLocalPort());
        s.close();
        // Runs the source file with the current JRE's java launcher; the two arguments become the
        // server's port and password, and "secret" is the password the first test types.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LibraryServer.java", port, "secret").inheritIO().start();
        // Retries the connection every 100 ms until the server accepts; the 301st failure, after
        // about 30 seconds, rethrows its exception.
        for (int i = 0;; i++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                break;
            } catch (Exception e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static Object network(String name) throws Exception {
        return Phone.field(Phone.get("network"), name);
    }

    /**
     * Chooses the primary or secondary command of the network form showing (none: the Network menu) and waits
     * for the server's answer; returns the form shown, or null for the terminal
     */
    private static Form step(String command) throws Exception {
        NetworkTask n = (NetworkTask) Phone.get("network");
        // With no command, the Network menu is chosen from the terminal after the About form is
        // left; otherwise the named command field of NetworkTask is given with its resultForm, as
        // if chosen there.
        if (command == null) {
            Phone.ready();
            Phone.command("networkCommand", Phone.terminal);
        } else {
            n.commandAction((Command) network(command), (Form) network("resultForm"));
        }
        // A non-null worker field means a request is still running; once it clears, settle() lets
        // the screen change it queued be handled before getCurrent() is read.
        while (network("worker") != null) {
            Thread.sleep(20);
        }
        Phone.settle();
        // A screen that is neither the terminal nor a Form fails here with a ClassCastException.
        return Phone.main.display.getCurrent() == Phone.terminal ? null : (Form) Phone.main.display.getCurrent();
    }

    private static String text(Form f) {
        return ((StringItem) f.get(0)).getText();
    }

    @Test
    public void networkMenuGivesASerialAndUploadsAndDownloadsPrograms() throws Exception {
        // An empty serial number makes the server issue the next one, which is 1 here because its
        // counter starts at zero in this JVM; loadConfig() then shows that the MIDlet stored it as
        // regName.
        assertEquals("Your serial number is 1", text(step(null)));
        Phone.main.loadConfig();
        assertEquals("1", Phone.main.regName);
        Phone.settle();
        Phone.main.display.setCurrent(Phone.terminal);
        Phone.enter("NEW");
        Phone.enter("10 PRINT \"NET\"");
        // No programs are stored yet, so the menu the server sends lists none and the form holds
        // no items.
        assertEquals(0, step(null).size());
        ((TextField) step("primaryCommand").get(0)).setString("HELLO");
        ((TextField) step("secondaryCommand").get(0)).setString("wrong");
        // The body "wrong" is not the server's password, so the answer is a view saying the
        // password was refused.
        assertEquals("Password refused", text(step("secondaryCommand")));
        // Menu returns to the program list, where the primary command is Upload again.
        step("primaryCommand");
        ((TextField) step("primaryCommand").get(0)).setString("HELLO");
        ((TextField) step("secondaryCommand").get(0)).setString("secret");
        assertEquals("Send the program as HELLO", text(step("secondaryCommand")));
        // The store request's body is kept under HELLO, and a later download sends those same
        // bytes back.
        assertEquals("HELLO stored", text(step("secondaryCommand")));
        // Exit ends the session and the terminal shows again, which step() gives as null.
        assertEquals(null, step("secondaryCommand"));
        Phone.enter("NEW");
        // NEW comes first, so the LIST below proves that the program came back from the server.
        assertEquals("HELLO", ((ChoiceGroup) step(null).get(0)).getString(0));
        assertEquals(null, step("secondaryCommand"));
        assertEquals("10 PRINT \"NET\"\n", Phone.enter("LIST"));
        assertSame(Phone.terminal, Phone.main.display.getCurrent());
    }

    @Test
    public void httpChannelSendsAndReadsTheReply() throws Exception {
        // The path /echo is not the library path, so the server answers with the request body, and
        // GET reads back the 42 and "HI" that PUT wrote.
        assertEquals("42 HI\n", Phone.enter("OPEN #1,\"http://echo.example/echo\",\"OUTPUT\": PUT #1,42,\"HI\": "
                + "GET #1,A%,B$: PRINT A%;\" \";B$"));
        // Main keeps one HttpConnection per channel number, so index 1 is channel #1.
        HttpConnection c = ((HttpConnection[]) Phone.get("connections"))[1];
        Phone.enter("CLOSE #1");
        assertEquals(null, c.getURL()); // closed
    }
}
