/*
 * Runs a BASIC interpreter as a MIDP application and acts as the DataStore through which the
 * interpreter prints, draws, reads keys and dates, opens record-store and HTTP channels, and shows
 * modal forms. The constructor builds the commands, terminal screen, channel tables and forms,
 * after loading the saved registration data. startApp starts a thread that runs any bundled
 * autorun program and then loops forever: it reads a line from the terminal and passes it to the
 * interpreter. Modal forms block that thread in showPrompt until commandAction, called on the UI
 * event thread, records the chosen command and notifies the shared lock. The registration result
 * decides the size passed to each new Interpreter and whether the About form pops up every tenth
 * prompt.
 */
package com.elrivan.midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.elrivan.core.CalcException;
import com.elrivan.core.DataStore;
import com.elrivan.core.Interpreter;

/**
 * Passes itself to each Interpreter it creates, so every DataStore call below runs on the
 * interpreter thread, not the UI thread.
 */
public class Main extends MIDlet implements Runnable, CommandListener, DataStore {
    /**
     * Holds the thread running run(). It is null until the first startApp and is cleared again by
     * destroyApp, so startApp after pauseApp does not start a second command loop.
     */
    private Thread runner = null;

    /**
     * Holds the value decoded by validateCode, or 0 when the code does not validate. buildForms
     * multiplies it by milliseconds per day to show a Date, so it counts days from the Date epoch.
     */
    private static int expiryDay;
    /**
     * Holds the text read from the bundled Register.txt resource, or the built-in default when
     * that resource is missing.
     */
    private static String registerUrl;

    private Runtime runtime = Runtime.getRuntime();

    private Alert alert;

    private Command exitCommand;

    private Command registerCommand;

    private Command backCommand;

    private Command stopCommand;

    private Command loadCommand;

    private Command enterCommand;

    private Command deleteCommand;

    private Command storageCommand;

    private Command networkCommand;

    private Command aboutCommand;

    private Command preferencesCommand;

    private Form aboutForm;

    private Form preferencesForm;

    private ChoiceGroup fontSizeGroup;

    private ChoiceGroup textPauseGroup;

    private Form registerForm;

    private TextField usernameField;

    private TextField registrationCodeField;

    TerminalScreen terminal;

    /**
     * Records which action the store list was built for: 1 load a program, 2 enter a listing, 3
     * delete a store. It is set when the list is built and read when an entry is selected.
     */
    private int listMode;

    /**
     * Non-null while a store picker has been built. It is set back to null after a selection so
     * that commandAction stops routing events to that list.
     */
    private List recordList = null;

    private List exitList;

    /**
     * Taken once from the terminal in the constructor. Every drawing call below paints into it.
     */
    private Graphics graphics;

    private NetworkTask network;

    Display display;

    Interpreter interpreter;

    /**
     * Shared by buildForms and the getYear..getMillisecond methods. Each caller sets the time just
     * before reading a field, so no field reflects an earlier call.
     */
    Calendar calendar = Calendar.getInstance();

    String regName;

    String userName;

    /**
     * Holds a 32-bit code. It is shown and entered as hexadecimal, and validated together with
     * userName.
     */
    int regCode;

    /**
     * Set only by buildForms.
     */
    boolean registered;

    /**
     * Passed to every terminal.print call. Set from the Preferences form when its Back command is
     * used.
     */
    boolean textPause = false;

    /**
     * Load our config info
     */
    void loadConfig() {
        // Sets the defaults before opening the store, so any failure below leaves an empty name
        // and a zero code, which validate as unregistered.
        RecordStore rs = null;
        userName = "";
        regCode = 0;
        regName = "";
        try {
            // Passing false means no store is created. A missing store throws a
            // RecordStoreException, and the catch below keeps the defaults.
            rs = RecordStore.openRecordStore(".CONFIG", false);
            byte[] data = rs.getRecord(1); // Must be first and only record
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The read order must match what saveConfig writes: UTF name, int code, UTF name.
            userName = dis.readUTF();
            regCode = dis.readInt();
            regName = dis.readUTF();
        } catch (RecordStoreException e) {
            // Just use defaults
        } catch (IOException e) {
            // Just use defaults
        } finally {
            // Closes the store in finally, so the record store is closed after a read error as
            // well.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Save our config info
     */
    void saveConfig() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(userName);
        dos.writeInt(regCode);
        dos.writeUTF(regName);
        byte[] data = baos.toByteArray();
        if (data != null) {
            // Deletes and recreates the store so the config is always record 1 and the only
            // record, which is where loadConfig reads it.
            deleteStore(".CONFIG");
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(".CONFIG", true);
                rs.addRecord(data, 0, data.length);
            } catch (RecordStoreException e) {
                // Converts the failure into an IOException so callers handle one type;
                // commandAction turns it into an error alert.
                throw new IOException();
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        throw new IOException();
                    }
                }
            }
        }
    }

    /**
     * Code hashing function
     */
    private int computeHash(String s) {
        // Takes each character's low 8 bits two at a time, four times. Each 2-bit value r (0..3)
        // rotates the accumulator left by r, then the whole character is XORed in. When r is 0 the
        // expression is rr << 0 | rr >>> 32; Java masks shift counts to five bits, so both halves
        // equal rr and the rotation leaves it unchanged. Example: 'A' (65) yields r = 1, 0, 0, 1.
        // An empty string returns 0.
        int rr = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int cr = (int) ch;
            for (int j = 0; j < 4; j++) {
                int r = cr & 3;
                cr >>= 2;
                rr = (rr << r | rr >>> 32 - r) ^ (int) ch;
            }
        }
        return rr;
    }

    /**
     * Code validation function
     */
    private int validateCode(String userName, int regCode) {
        // XORs the code with the name hash and accepts it only when the upper and lower 16-bit
        // halves match, returning that half (0..65535). Example: 0x00050005 gives 5, while
        // 0x00050006 gives 0. A matching pair of zero halves also returns 0, so callers cannot
        // tell it from a rejection.
        int rr = regCode ^ computeHash(userName);
        int s1 = rr >>> 16;
        int s2 = rr & 0xFFFF;
        return (s1 == s2) ? s1 : 0;
    }

    /**
     * Notify our MIDlet that it is being started
     */
    public void startApp() {
        // Runs on every start and resume; pauseApp and destroyApp stop the terminal again.
        terminal.start();
        if (runner == null) { // on resume, the interpreter thread still runs
            runner = new Thread(this);
            runner.start();
        }
    }

    /**
     * Notify our MIDlet that it is being temporarily paused
     */
    public void pauseApp() {
        terminal.stop();
    }

    /**
     * Notify our MIDlet that it is being destroyed
     */
    public void destroyApp(boolean unconditional) {
        terminal.stop();
        runner = null;
    }

    /**
     * Determine whether we are registered and build the interpreter and forms
     */
    private void buildForms(boolean granted) {
        // Gives the decoded day value. Only values of at least 12347 count as registered, but any
        // nonzero value below that is still kept and shown as a date on the About form.
        expiryDay = validateCode(userName, regCode);
        if (expiryDay >= 12347) {
            registered = true;
        } else {
            registered = false;
        }
        // A registered user gets an interpreter built with 16384 and the Register command is
        // removed. Otherwise the interpreter gets 1024, unless granted (used while an autorun
        // program runs) raises it to 16384.
        if (registered) {
            interpreter = new Interpreter(this, 16384);
            terminal.removeCommand(registerCommand);
        } else {
            if (granted) {
                interpreter = new Interpreter(this, 16384);
            } else {
                interpreter = new Interpreter(this, 1024);
            }
            terminal.addCommand(registerCommand);
        }

        // All forms are rebuilt on every call, so the register fields always show the current
        // userName and regCode.
        registerForm = new Form("Mobile BASIC 1.5");
        registerForm.append(new StringItem("",
                "Register at " + registerUrl + " and then enter your username and registration code below:-"));
        usernameField = new TextField("Username", userName, 20, TextField.ANY);
        registerForm.append(usernameField);
        // Integer.toHexString prints the int as unsigned hex of up to 8 digits, hence the length
        // of 8. Example: -1 shows as ffffffff, and commandAction's parseLong followed by an int
        // cast turns it back into -1.
        registrationCodeField = new TextField("Registration Code", Integer.toHexString(regCode), 8, TextField.ANY);
        registerForm.append(registrationCodeField);
        registerForm.addCommand(backCommand);
        registerForm.setCommandListener(this);

        aboutForm = new Form("Mobile BASIC 1.5");
        aboutForm.append(new StringItem("", "Copyright (c) 2003, Sample Vendor Inc"));
        aboutForm.append(new StringItem("URL", "http://www.product.example/"));
        aboutForm.append(new StringItem("URL", "http://www.vendor.example/"));
        String d = null;
        if (expiryDay != 0) {
            // Casts to long before multiplying, because the largest day value, 65535, times
            // 86400000 ms would overflow an int.
            long t = ((long) expiryDay) * 24 * 60 * 60 * 1000;
            Date date = new Date(t);
            calendar.setTime(date);
            // Calendar.MONTH is zero-based, hence the +1 in this day/month/year text.
            d = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                    + calendar.get(Calendar.YEAR);
        }
        String s;
        // For an unregistered user, a nonzero expiryDay can only come from a code that validated
        // below the threshold, so it is reported as an expired upgrade period; with no such code
        // the user is only asked to register.
        if (registered) {
            s = "Registered Software";
            if (d != null) {
                s += " - Free upgrade period ends " + d;
            }
        } else {
            s = "Unregistered Software - ";
            if (d != null) {
                s += "Free upgrade period expired on " + d + " - "
                        + "Please obtain a new licence from http://www.product.example/ "
                        + "or install Mobile BASIC released before " + d;
            } else {
                s += "Please register at " + registerUrl;
            }
        }
        aboutForm.setTicker(new Ticker(s));
        aboutForm.addCommand(registerCommand);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        // The selected font index (0 Automatic through 3 Large) goes straight to
        // terminal.setFontSize, and text-pause index 1 means enabled. Both are applied when Back
        // is chosen.
        preferencesForm = new Form("Preferences");

        fontSizeGroup = new ChoiceGroup("Font Size", Choice.EXCLUSIVE);
        fontSizeGroup.append("Automatic", null);
        fontSizeGroup.append("Small", null);
        fontSizeGroup.append("Medium", null);
        fontSizeGroup.append("Large", null);
        preferencesForm.append(fontSizeGroup);

        textPauseGroup = new ChoiceGroup("Text pause", Choice.EXCLUSIVE);
        textPauseGroup.append("Disabled", null);
        textPauseGroup.append("Enabled", null);
        preferencesForm.append(textPauseGroup);

        preferencesForm.addCommand(backCommand);
        preferencesForm.setCommandListener(this);

    }

    /**
     * Constructor
     */
    public Main() {
        display = Display.getDisplay(this);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        registerCommand = new Command("Register", Command.ITEM, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        stopCommand = new Command("Stop", Command.ITEM, 3);
        loadCommand = new Command("Load", Command.ITEM, 7);
        enterCommand = new Command("Enter", Command.ITEM, 7);
        deleteCommand = new Command("Delete", Command.ITEM, 7);
        storageCommand = new Command("Storage", Command.ITEM, 7);
        networkCommand = new Command("Network", Command.ITEM, 8);
        preferencesCommand = new Command("Preferences", Command.ITEM, 9);
        aboutCommand = new Command("About", Command.ITEM, 10);
        // The network task is started later from the Network command with this object and the
        // current interpreter.
        network = new NetworkTask();

        terminal = new TerminalScreen();
        terminal.addCommand(exitCommand);
        terminal.addCommand(aboutCommand);
        terminal.setCommandListener(this);
        // The terminal's Graphics is cached here, so the drawing methods paint into the same
        // buffer the terminal shows.
        graphics = terminal.graphics;

        // Each channel number 0..MAX_FILES-1 indexes all five tables. A record-file slot has
        // files, inputs and outputs all set to one FileChannel. An HTTP slot has connections,
        // outBuffers and, at first, outputs set, and gets inputs only after flushOutput.
        files = new FileChannel[MAX_FILES];
        connections = new HttpConnection[MAX_FILES];
        outBuffers = new ByteArrayOutputStream[MAX_FILES];
        inputs = new DataInput[MAX_FILES];
        outputs = new DataOutput[MAX_FILES];
        for (int i = 0; i < MAX_FILES; i++) {
            files[i] = null;
            connections[i] = null;
            outBuffers[i] = null;
            inputs[i] = null;
            outputs[i] = null;
        }

        // Must run before buildForms, which validates the loaded userName and regCode.
        loadConfig();
        InputStream is = getClass().getResourceAsStream("/com/elrivan/midlet/Register.txt");
        if (is != null) {
            // The registration URL is taken as the string Interpreter.readString reads from the
            // start of the bundled resource.
            registerUrl = Interpreter.readString(new DataInputStream(is));
        } else {
            registerUrl = "http://www.product.example/";
        }
        // false gives the smaller interpreter unless the stored code marks the user as registered.
        buildForms(false);

        // Index 0 is No and index 1 is Yes; commandAction exits only on index 1.
        exitList = new List("Exit BASIC?", List.IMPLICIT);
        exitList.append("No", null);
        exitList.append("Yes", null);
        exitList.addCommand(backCommand);
        exitList.setCommandListener(this);

        display.setCurrent(terminal);
    }

    /**
     * Process a menu command
     */
    public void commandAction(Command cmd, Displayable disp) {
        // Checked first so the prompt's own commands are handled before any other branch. Any
        // command other than OK, including the cancel command, yields -1, and the result is stored
        // before notify so that showPrompt reads it once it wakes.
        if (promptForm != null && disp == promptForm) {
            if (cmd == promptOkCommand) {
                promptResult = 1;
            } else {
                promptResult = -1;
            }
            synchronized (promptLock) {
                promptLock.notify();
            }
        } else if (cmd == backCommand) {
            alert = null;
            if (disp == registerForm) {
                String u = usernameField.getString();
                String s = registrationCodeField.getString();
                try {
                    // Parses as a long and then casts, so 8-digit codes above 7fffffff still fit.
                    // For example, "ffffffff" becomes 4294967295 and then -1. Empty or non-hex
                    // text throws NumberFormatException and shows the invalid-code alert.
                    int t = (int) Long.parseLong(s, 16);
                    // Accepts any nonzero decoded value; buildForms then decides whether that
                    // value counts as registered.
                    if (validateCode(u, t) > 0) {
                        userName = u;
                        regCode = t;
                        // Saves before rebuilding. If saving throws, buildForms is skipped and an
                        // IOException alert is shown instead.
                        saveConfig();
                        buildForms(false);
                        alert = new Alert("Registration code accepted", "Thank you for registering", null,
                                AlertType.CONFIRMATION);
                    } else {
                        alert = new Alert("Invalid Registration Code", "Registration code not accepted - please try again",
                                null, AlertType.ERROR);
                    }
                } catch (IOException e) {
                    alert = new Alert("IOException", "Error saving registration code - please try again", null,
                            AlertType.ERROR);
                } catch (NumberFormatException e) {
                    alert = new Alert("Invalid Registration Code", "Registration code not accepted - please try again",
                            null, AlertType.ERROR);
                }
            } else if (disp == preferencesForm) {
                // Preferences take effect only when the form is left with Back.
                terminal.setFontSize(fontSizeGroup.getSelectedIndex());
                textPause = textPauseGroup.getSelectedIndex() == 1;
            }
            // Alerts stay up until dismissed, and the terminal is shown afterwards.
            if (alert == null) {
                display.setCurrent(terminal);
            } else {
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, terminal);
            }
        } else if (recordList != null && disp == recordList) {
            if (cmd == List.SELECT_COMMAND) {
                alert = null;
                int i = recordList.getSelectedIndex();
                if (i != -1) {
                    String s = recordList.getString(i);
                    if (s != null) {
                        // Both load modes read the store through a FileChannel opened for reading.
                        // Mode 1 loads the program; mode 2 clears the program first and then
                        // enters the store as a listing.
                        if (listMode == 1 || listMode == 2) {
                            FileChannel fc = new FileChannel(s, true, this);
                            try {
                                if (listMode == 1) {
                                    Interpreter.loadProgram(fc);
                                } else {
                                    Interpreter.newProgram();
                                    Interpreter.enterListing(fc);
                                }
                            } catch (CalcException e) {
                                alert = new Alert("Load error", e.getMessage(), null, AlertType.ERROR);
                            } finally {
                                try {
                                    // Closes the channel even after a load error. A close failure
                                    // replaces any earlier load alert.
                                    fc.close();
                                } catch (IOException e) {
                                    alert = new Alert("Load error", e.getClass().getName(), null, AlertType.ERROR);
                                }
                            }
                        } else if (listMode == 3) {
                            // Mode 3 deletes the store, and any failure is ignored by deleteStore.
                            deleteStore(s);
                        } else {
                            for (int j = 0; j < s.length(); j++) {
                                terminal.typeKey(s.charAt(j));
                            }
                        }
                    }
                }
                // Clears the list so later events are not routed to it.
                recordList = null;
                if (alert == null) {
                    display.setCurrent(terminal);
                } else {
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, terminal);
                }
            }
        } else if (disp == exitList) {
            if (cmd == List.SELECT_COMMAND) {
                // Only Yes exits. Otherwise the terminal is shown again.
                if (exitList.getSelectedIndex() == 1) {
                    destroyApp(false);
                    notifyDestroyed();
                }
                display.setCurrent(terminal);
            }
        } else if (cmd == exitCommand) {
            // Resets the selection to No each time, so a stray select does not exit.
            exitList.setSelectedIndex(0, true);
            display.setCurrent(exitList);
        } else if (cmd == stopCommand) {
            Interpreter.stop();
        } else if (cmd == storageCommand) {
            // Opens .CONFIG only to ask for the free space. If that store does not exist, the
            // alert reports 0 bytes.
            RecordStore rs = null;
            int a = 0;
            try {
                rs = RecordStore.openRecordStore(".CONFIG", false);
                a = rs.getSizeAvailable();
            } catch (Exception e) {
                // Just use default value of 0
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
            alert = new Alert("Storage", "Free space: " + a + " byte(s)", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, terminal);
        } else if (cmd == aboutCommand) {
            display.setCurrent(aboutForm);
        } else if (cmd == preferencesCommand) {
            display.setCurrent(preferencesForm);
        } else if (cmd == registerCommand) {
            display.setCurrent(registerForm);
        } else if (cmd == networkCommand) {
            network.start(this, interpreter, null);
        } else if (cmd == loadCommand || cmd == enterCommand || cmd == deleteCommand) {
            // MIDP returns null when no record stores exist, hence the check below. Names starting
            // with '.' such as .CONFIG are hidden from the user.
            String[] a = RecordStore.listRecordStores();
            recordList = new List(cmd.getLabel(), List.IMPLICIT);
            if (cmd == loadCommand) {
                listMode = 1;
            } else if (cmd == enterCommand) {
                listMode = 2;
            } else {
                listMode = 3;
            }
            if (a != null) {
                for (int i = 0; i < a.length; i++) {
                    if (a[i].charAt(0) != '.') {
                        recordList.append(a[i], null);
                    }
                }
            }
            recordList.addCommand(backCommand);
            recordList.setCommandListener(this);
            display.setCurrent(recordList);
        }
    }

    /**
     * Once any prompt has been shown this stays non-null; commandAction tells prompt events apart
     * by comparing the form itself.
     */
    private Form promptForm = null;

    private int promptResult = 0;

    private Command promptCancelCommand = null;

    private Command promptOkCommand = null;

    /**
     * The interpreter thread waits on this object in showPrompt, and commandAction notifies it
     * from the UI thread.
     */
    private String promptLock = "X";

    /**
     * Runs on the interpreter thread and blocks it until commandAction notifies the lock. Returns
     * 1 for the OK command and -1 for any other command.
     */
    private int showPrompt(String title, String okText, String cancelText, Item i) {
        promptForm = new Form(title);
        promptForm.append(i);
        if (okText != null) {
            promptOkCommand = new Command(okText, Command.OK, 1);
            promptForm.addCommand(promptOkCommand);
        }
        if (cancelText != null) {
            promptCancelCommand = new Command(cancelText, Command.BACK, 1);
            promptForm.addCommand(promptCancelCommand);
        }
        promptForm.setCommandListener(this);
        display.setCurrent(promptForm);
        synchronized (promptLock) {
            try {
                promptLock.wait();
            } catch (Exception e) {
                // Do nothing
            }
        }
        // Redraws and shows the terminal again before control goes back to the BASIC program.
        terminal.refresh();
        display.setCurrent(terminal);
        return promptResult;
    }

    /**
     * Runs any autorun program, then the interactive command loop
     */
    public void run() {
        // A bundled Autorun.bas takes precedence over Autorun.lis. Either one runs with
        // buildForms(true), which gives the full-size interpreter, and buildForms(false)
        // afterwards restores the registration-based size.
        InputStream is = getClass().getResourceAsStream("/com/elrivan/Autorun.bas");
        if (is != null) {
            try {
                buildForms(true);
                Interpreter.loadProgram(new DataInputStream(is));
                // Any Throwable from loading or running the .bas program is ignored, so the
                // command loop below always starts.
                Interpreter.execute("RUN", false);
            } catch (Throwable t) {
                // Just ignore any exception
            }
            buildForms(false);
        } else {
            is = getClass().getResourceAsStream("/com/elrivan/Autorun.lis");
            if (is != null) {
                buildForms(true);
                // Runs the entered listing only when enterListing returns false.
                if (!Interpreter.enterListing(new DataInputStream(is))) {
                    Interpreter.execute("RUN", false);
                }
                buildForms(false);
            }
        }
        print("Mobile BASIC 1.5\n");
        // Clears whatever the autorun program left, so the interactive session starts empty.
        Interpreter.newProgram();
        // Counts down to the About pop-up for unregistered users. It starts at 0, so the first
        // pass reaches -1 and shows About at once; after the reset to 10, it reaches 0 again on
        // the tenth following prompt.
        int ap = 0;
        for (;;) {
            // Load, storage, network and preferences are offered only while waiting for a line;
            // while a line executes, only Stop is added.
            terminal.addCommand(loadCommand);
            terminal.addCommand(enterCommand);
            terminal.addCommand(deleteCommand);
            terminal.addCommand(storageCommand);
            terminal.addCommand(networkCommand);
            terminal.addCommand(preferencesCommand);
            if (!registered) {
                ap--;
                if (ap <= 0) {
                    commandAction(aboutCommand, terminal);
                    ap = 10;
                }
            }
            terminal.print("READY\n", textPause);
            // Blocks the interpreter thread until the user enters a line.
            String s = terminal.input("", null);
            terminal.removeCommand(loadCommand);
            terminal.removeCommand(enterCommand);
            terminal.removeCommand(deleteCommand);
            terminal.removeCommand(storageCommand);
            terminal.removeCommand(networkCommand);
            terminal.removeCommand(preferencesCommand);
            terminal.addCommand(stopCommand);
            // Resets terminal input both before and after execution, so keys typed during a run do
            // not carry over into the next prompt.
            terminal.resetInput();
            Interpreter.execute(s, true);
            terminal.resetInput();
            terminal.removeCommand(stopCommand);
        }
    }

    /**
     * Maximum number of open files
     */
    private static final int MAX_FILES = 10;

    /**
     * Record files
     */
    private FileChannel[] files;

    /**
     * HTTP connections
     */
    private HttpConnection[] connections;

    /**
     * HTTP output buffers
     */
    private ByteArrayOutputStream[] outBuffers;

    /**
     * Data input streams
     */
    private DataInput[] inputs;

    /**
     * Data output streams
     */
    private DataOutput[] outputs;

    /**
     * Error text and listing lines both go to the same terminal output as ordinary prints.
     */
    public void printError(String message) {
        print(message);
    }

    public void list(String line) {
        print(line);
    }

    /**
     * Checks the channel range and that the slot is free. Names starting with http: open an
     * HttpConnection: GET when reading, POST otherwise. Writes are buffered in memory until the
     * first read or close. Any other name opens a FileChannel that serves as both input and
     * output.
     */
    public void openChannel(int channel, String name, boolean read) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (files[channel] != null || connections[channel] != null) {
            throw new CalcException(4098, "Channel " + channel + " already in use");
        }
        if (name.startsWith("http:")) {
            try {
                connections[channel] = (HttpConnection) Connector.open(name, Connector.READ_WRITE);
                if (read) {
                    connections[channel].setRequestMethod(HttpConnection.GET);
                } else {
                    connections[channel].setRequestMethod(HttpConnection.POST);
                }
                connections[channel].setRequestProperty("User-Agent",
                        "Profile/MIDP-1.0 Configuration/CLCD-1.0 (Mobile BASIC 1.5)");
                connections[channel].setRequestProperty("Content-Language", "en-US");
                connections[channel].setRequestProperty("Accept", "text/plain");
                connections[channel].setRequestProperty("Content-Type", "text/plain");
                // Asks the server to close the connection after one exchange; each channel makes
                // exactly one request.
                connections[channel].setRequestProperty("Connection", "close");
                outBuffers[channel] = new ByteArrayOutputStream();
                outputs[channel] = new DataOutputStream(outBuffers[channel]);
                inputs[channel] = null;
            } catch (Exception e) {
                throw new CalcException(4101, e.getClass().getName());
            }
        } else {
            try {
                files[channel] = new FileChannel(name, read, this);
                inputs[channel] = files[channel];
                outputs[channel] = files[channel];
            } catch (Exception e) {
                // Clears the slot on failure so the channel number can be reused.
                files[channel] = null;
                inputs[channel] = null;
                outputs[channel] = null;
                throw new CalcException(4101, e.getClass().getName());
            }
        }
    }

    /**
     * Flush output to a channel HTTP connection
     * 
     * @param channel channel
     */
    private void flushOutput(int channel) {
        // Sets Content-Length to the buffered size and sends the buffer, which may be empty, as
        // the request body. It then opens the response as the channel's input. Setting outputs to
        // null makes later writes report "Channel not writable", and setting outBuffers to null
        // stops reads from flushing again.
        if (channel >= 0 && channel < MAX_FILES) {
            if (connections[channel] != null && outBuffers[channel] != null) {
                try {
                    connections[channel].setRequestProperty("Content-Length", String
                            .valueOf(outBuffers[channel].size()));
                    OutputStream os = connections[channel].openOutputStream();
                    try {
                        os.write(outBuffers[channel].toByteArray());
                    } finally {
                        os.close();
                    }
                    InputStream is = connections[channel].openInputStream();
                    inputs[channel] = new DataInputStream(is);
                    outputs[channel] = null;
                } catch (IOException e) {
                    throw new CalcException(4101, e.getClass().getName());
                }
                // Reached only when the send succeeded, because a failure throws out of the try
                // above.
                outBuffers[channel] = null;
            }
        }
    }

    /**
     * Flushes first so that a channel that was only written still sends its request before
     * closing. Closing an unopened channel does nothing, which lets closeChannels sweep every
     * slot.
     */
    public void closeChannel(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }

        if (connections[channel] != null) {
            flushOutput(channel);
        }

        try {
            if (files[channel] != null) {
                files[channel].close();
            }
            // After flushOutput, inputs holds a DataInputStream, so the cast to InputStream holds.
            // The response stream is closed before the connection.
            if (connections[channel] != null) {
                ((InputStream) inputs[channel]).close();
                connections[channel].close();
            }
        } catch (IOException e) {
            throw new CalcException(4101, e.getMessage());
        } finally {
            connections[channel] = null;
            files[channel] = null;
            inputs[channel] = null;
            outputs[channel] = null;
        }
    }

    public void closeChannels() {
        for (int i = 0; i < MAX_FILES; i++) {
            closeChannel(i);
        }
    }

    /**
     * Only record-file channels have a position. HTTP channels are rejected, and the FileChannel
     * position is cast to int.
     */
    public int getPosition(int channel) {
        if (channel < 0 || channel >= MAX_FILES || files[channel] == null && connections[channel] == null) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (connections[channel] != null) {
            throw new CalcException(4101, "Not Random Access File");
        } else {
            return (int) files[channel].position();
        }
    }

    public void setPosition(int channel, int position) {
        if (channel < 0 || channel >= MAX_FILES || files[channel] == null && connections[channel] == null) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (connections[channel] != null) {
            throw new CalcException(4101, "Not Random Access File");
        } else {
            files[channel].seek(position);
        }
    }

    /**
     * For an HTTP channel, asking for input sends the buffered request, so the caller receives the
     * response stream.
     */
    public DataInput openInput(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (connections[channel] != null && outBuffers[channel] != null) {
            flushOutput(channel);
        }
        return inputs[channel];
    }

    public DataOutput openOutput(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        return outputs[channel];
    }

    /**
     * An empty output slot, whether unopened or an HTTP channel after its flush, shows up as a
     * NullPointerException, which is reported as not writable.
     */
    public void writeByte(int channel, int value) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        try {
            outputs[channel].writeByte(value);
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not writable");
        }
    }

    public void writeInt(int channel, int value) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        try {
            outputs[channel].writeInt(value);
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not writable");
        }
    }

    public void writeUTF(int channel, String value) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        try {
            outputs[channel].writeUTF(value);
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not writable");
        }
    }

    public int readByte(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        // The first read on an HTTP channel sends the request and switches the channel to its
        // response.
        if (connections[channel] != null && outBuffers[channel] != null) {
            flushOutput(channel);
        }
        try {
            return inputs[channel].readByte();
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not readable");
        }
    }

    public int readInt(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (connections[channel] != null && outBuffers[channel] != null) {
            flushOutput(channel);
        }
        try {
            return inputs[channel].readInt();
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not readable");
        }
    }

    public String readUTF(int channel) {
        if (channel < 0 || channel >= MAX_FILES) {
            throw new CalcException(4096, "Invalid channel");
        }
        if (connections[channel] != null && outBuffers[channel] != null) {
            flushOutput(channel);
        }
        try {
            return inputs[channel].readUTF();
        } catch (IOException e) {
            throw new CalcException(4101, e.getClass().getName());
        } catch (NullPointerException e) {
            throw new CalcException(4101, "Channel not readable");
        }
    }

    public void print(String text) {
        terminal.print(text, textPause);
    }

    /**
     * Clears the screen to white and sets the drawing colour to black
     */
    public void clearScreen() {
        // Leaves black as the current colour, so later drawing needs no setColor call.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, terminal.getWidth(), terminal.getHeight());
        graphics.setColor(0x000000);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Takes separate red, green and blue values in the Graphics range 0..255.
     */
    public void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public void blit(int x, int y, int width, int height, int toX, int toY) {
        terminal.blit(x, y, width, height, toX, toY);
    }

    public void gelGrab(String gel, int x, int y, int width, int height) {
        terminal.gelGrab(gel, x, y, width, height);
    }

    public void gelDraw(String gel, int x, int y) {
        terminal.gelDraw(gel, x, y);
    }

    public void spriteGel(String sprite, String gel) {
        terminal.spriteGel(sprite, gel);
    }

    public void spriteMove(String sprite, int x, int y) {
        terminal.spriteMove(sprite, x, y);
    }

    public int spriteHit(String a, String b) {
        return terminal.spriteHit(a, b);
    }

    /**
     * TOP|LEFT anchoring makes (x, y) the top-left corner of the text.
     */
    public void drawString(String text, int x, int y) {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getScreenWidth() {
        return terminal.getWidth();
    }

    public int getScreenHeight() {
        return terminal.getHeight();
    }

    /**
     * Returns 1 or 0 instead of a boolean, for use as a BASIC number.
     */
    public int isColor() {
        return display.isColor() ? 1 : 0;
    }

    public int numColors() {
        return display.numColors();
    }

    public int stringWidth(String text) {
        return terminal.font.stringWidth(text);
    }

    /**
     * Returns the font's line height whatever the text is.
     */
    public int stringHeight(String text) {
        return terminal.font.getHeight();
    }

    /**
     * The key methods test keyStates bits: up 1, down 2, left 4, right 8, fire 16, game A to D 32
     * to 256. They return the masked bit, not 1; for example, keyRight gives 8 while right is held
     * and 0 otherwise.
     */
    public int keyUp() {
        return 0x1 & terminal.keyStates;
    }

    public int keyDown() {
        return 0x2 & terminal.keyStates;
    }

    public int keyLeft() {
        return 0x4 & terminal.keyStates;
    }

    public int keyRight() {
        return 0x8 & terminal.keyStates;
    }

    public int keyFire() {
        return 0x10 & terminal.keyStates;
    }

    public int keyGameA() {
        return 0x20 & terminal.keyStates;
    }

    public int keyGameB() {
        return 0x40 & terminal.keyStates;
    }

    public int keyGameC() {
        return 0x80 & terminal.keyStates;
    }

    public int keyGameD() {
        return 0x100 & terminal.keyStates;
    }

    public int getYear(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth(Date date) {
        calendar.setTime(date);
        // Calendar months run 0..11, so BASIC gets 1..12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay(Date date) {
        calendar.setTime(date);
        // DATE is the day of the month.
        return calendar.get(Calendar.DATE);
    }

    public int getHour(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.SECOND);
    }

    public int getMillisecond(Date date) {
        calendar.setTime(date);
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * Lists the record stores matching a pattern where '*' matches any run of characters
     */
    public Enumeration listStores(String pattern) {
        // Matches each visible store name against the pattern. c holds the pattern character in
        // use, and 0 means fetch the next one. A literal must equal the name character. A '*'
        // consumes name characters until one equals the pattern character after it, and then both
        // are consumed. The name fails if it runs past the end of the pattern, and after the loop
        // every pattern character must have been used. Example: "a*c" matches "abc" but not "ab",
        // and "a*" matches "ab" but not "a".
        String[] a = RecordStore.listRecordStores();
        Vector v = null;
        Enumeration e = null;
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                String s = a[i];
                if (s.charAt(0) != '.') {
                    boolean flag = true;
                    char c = 0;
                    int pi = 0;
                    for (int j = 0; j < s.length(); j++) {
                        if (c == 0) {
                            if (pi >= pattern.length()) {
                                flag = false;
                                break;
                            }
                            c = pattern.charAt(pi++);
                        }
                        if (c == '*') {
                            if (pi < pattern.length()) {
                                char d = pattern.charAt(pi);
                                if (s.charAt(j) == d) {
                                    c = 0;
                                    pi++;
                                }
                            }
                        } else {
                            if (s.charAt(j) != c) {
                                flag = false;
                                break;
                            }
                            c = 0;
                        }
                    }
                    if (pi != pattern.length()) {
                        flag = false;
                    }
                    if (flag) {
                        if (v == null) {
                            v = new Vector();
                        }
                        v.addElement(s);
                    }
                }
            }
        }
        // Returns null rather than an empty enumeration when no store matches.
        if (v != null) {
            e = v.elements();
        }
        return e;
    }

    public String input(String promptString, String prefill) {
        // Brings the terminal forward for the input and then restores whatever was showing before,
        // such as a form.
        Displayable d = display.getCurrent();
        if (d != terminal) {
            display.setCurrent(terminal);
        }
        String r = terminal.input(promptString, prefill);
        if (d != terminal) {
            display.setCurrent(d);
        }
        return r;
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Deletes the named record store, ignoring any failure
     */
    public void deleteStore(String name) {
        // Used by saveConfig and by the Delete list. A missing store or any other record-store
        // error is ignored.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // Nothing to delete
        } catch (RecordStoreException e) {
            // Ignore
        }
    }

    public String editForm(String title, String okText, String cancelText, String label, String value,
            int maxSize, int format) {
        int constraints;
        // Maps BASIC format numbers 0..5 onto TextField constraints; any other value is an error.
        switch (format) {
        case 0:
            constraints = TextField.ANY;
            break;
        case 1:
            constraints = TextField.PASSWORD;
            break;
        case 2:
            constraints = TextField.NUMERIC;
            break;
        case 3:
            constraints = TextField.EMAILADDR;
            break;
        case 4:
            constraints = TextField.PHONENUMBER;
            break;
        case 5:
            constraints = TextField.URL;
            break;
        default:
            throw new CalcException(6, "type must be 0..5");
        }
        if (maxSize > 0) {
            try {
                // TextField throws IllegalArgumentException when the default text is longer than
                // maxSize or breaks the constraints, and that becomes the "Invalid default text"
                // error.
                TextField i = new TextField(label, value, maxSize, constraints);
                int r = showPrompt(title, okText, cancelText, i);
                if (r == 1) {
                    return i.getString();
                }
            } catch (IllegalArgumentException e) {
                throw new CalcException(6, "Invalid default text");
            }
        } else {
            throw new CalcException(6, "Maximum length must be >0");
        }
        // Returns null when the prompt ends with any command other than OK.
        return null;
    }

    public Date dateForm(String title, String okText, String cancelText, String label, Date defaultValue, int format) {
        int m;
        // 1 selects date only, 2 selects time only, and any other value selects both.
        if (format == 1) {
            m = DateField.DATE;
        } else if (format == 2) {
            m = DateField.TIME;
        } else {
            m = DateField.DATE_TIME;
        }
        DateField i = new DateField(label, m);
        if (defaultValue != null) {
            i.setDate(defaultValue);
        }
        int r = showPrompt(title, okText, cancelText, i);
        if (r == 1) {
            // getDate can be null if the field was never given a value.
            return i.getDate();
        }
        return null;
    }

    public int choiceForm(String title, String okText, String cancelText, String label, String[] options,
            int format) {
        int m;
        if (format == 0) {
            m = Choice.EXCLUSIVE;
        } else {
            m = Choice.MULTIPLE;
            // The selection is returned as the bits of one int, which limits it to 32 items.
            if (options.length > 32) {
                throw new CalcException(6, "Maximum of 32 items in a multiple choice");
            }
        }
        ChoiceGroup g = new ChoiceGroup(label, m, options, null);
        int r = showPrompt(title, okText, cancelText, g);
        if (r == 1) {
            if (m == Choice.MULTIPLE) {
                // Pack the selection flags into a bit mask, item 0 in the lowest bit
                boolean[] b = new boolean[32];
                g.getSelectedFlags(b);
                int a = 0;
                for (int i = 31; i >= 0; i--) {
                    a = a << 1;
                    if (b[i]) {
                        a |= 1;
                    }
                }
                return a;
            } else {
                // An exclusive choice returns the selected index, and cancel returns -1.
                return g.getSelectedIndex();
            }
        }
        return -1;
    }

    public int gaugeForm(String title, String okText, String cancelText, String label, int maxValue, int currentValue,
            int mode) {
        if (maxValue > 0) {
            // mode 1 makes the gauge interactive. The value is returned only when OK is chosen;
            // otherwise the method returns -1.
            Gauge g = new Gauge(label, mode == 1, maxValue, currentValue);
            int r = showPrompt(title, okText, cancelText, g);
            return r == 1 ? g.getValue() : -1;
        } else {
            throw new CalcException(6, "Maximum value must be >0");
        }
    }

    public int messageForm(String title, String okText, String cancelText, String label, String text) {
        StringItem i = new StringItem(label, text);
        // Returns showPrompt's result directly: 1 for OK, -1 otherwise.
        return showPrompt(title, okText, cancelText, i);
    }

}
