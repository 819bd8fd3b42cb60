/*
 * Runs a line-numbered BASIC dialect. Typed text enters through execute or enterListing and
 * reaches enter. Enter either stores a numbered line in the sorted parallel vectors numbers and
 * lines, or runs the text as a direct line through run. Run and statement step through one shared
 * static cursor made of text, pos, line and start. Expressions are parsed by recursive descent
 * straight from that cursor and give Integer, Decimal or String values. Every field is static, so
 * all instances share one program, one set of variables and one host. Failures are thrown as
 * CalcException (or another RuntimeException) and are printed only by enter.
 */
package com.elrivan.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The BASIC interpreter: the program store, the line editor and the language. All host services go
 * through the DataStore handed to the constructor.
 */
public class Interpreter {

    /**
     * A decimal value in DecimalMath's packed form
     */
    private static class Decimal {
        /**
         * Wrapping the packed int keeps a decimal apart from an Integer, which always holds a
         * plain whole number; the int is only ever handed to DecimalMath.
         */
        int value;

        Decimal(int value) {
            this.value = value;
        }
    }

    /**
     * Messages of the interpreter's own error codes; 6 and 8 belong to DecimalMath
     */
    private static final String[] MESSAGES = { "", "Syntax error", "Type mismatch", "Out of memory",
            "Line not found", "RETURN without GOSUB", null, "NEXT without FOR", null, "Bad subscript", "Stopped",
            "Division by zero" };

    /**
     * Each keyword's index is its case number in statement(), so reordering this array means
     * renumbering that switch. A word not found here is treated as an implicit LET.
     */
    private static final String[] STATEMENTS = { "REM", "LET", "DIM", "PRINT", "INPUT", "IF", "GOTO", "GOSUB",
            "RETURN", "FOR", "NEXT", "END", "DEG", "RAD", "RUN", "LIST", "NEW", "SAVE", "LOAD", "ENTER", "DELETE",
            "DIR", "OPEN", "CLOSE", "PUT", "GET", "NOTE", "POINT", "CLS", "SETCOLOR", "DRAWLINE", "DRAWRECT",
            "FILLRECT", "DRAWROUNDRECT", "FILLROUNDRECT", "DRAWARC", "FILLARC", "DRAWSTRING", "BLIT", "GELGRAB",
            "GELDRAW", "SPRITEGEL", "SPRITEMOVE", "BYE" };

    /**
     * Each index is a case number in function(): 2 to 10 are the one-argument decimal functions,
     * and entries from ARGUMENTS on take no parentheses or arguments.
     */
    private static final String[] FUNCTIONS = { "ABS", "INT", "SQR", "LOG", "EXP", "SIN", "COS", "TAN", "ASIN",
            "ACOS", "ATAN", "LEN", "MID$", "CHR$", "ASC", "STR$", "VAL", "SPRITEHIT", "STRINGWIDTH", "STRINGHEIGHT",
            "EDITFORM$", "DATEFORM", "CHOICEFORM", "GAUGEFORM", "MESSAGEFORM", "SCREENWIDTH", "SCREENHEIGHT",
            "ISCOLOR", "NUMCOLORS", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "GAMEA", "GAMEB", "GAMEC", "GAMED", "YEAR",
            "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "MILLISECOND" };

    /**
     * Functions before this index take arguments in parentheses
     */
    private static final int ARGUMENTS = 25;

    /**
     * Index of CHOICEFORM in FUNCTIONS; its fifth argument is read as the name of a string array
     * rather than as an expression.
     */
    private static final int CHOICEFORM = 22;

    /**
     * Two-character relations come before their one-character prefixes, so "<=" is not matched as
     * "<" and then "="; the index chooses the test in not().
     */
    private static final String[] RELATIONS = { "<=", ">=", "<>", "<", ">", "=" };

    /**
     * The channel that SAVE, LOAD, LIST "name" and ENTER use: the last of the host's channels
     */
    private static final int CHANNEL = 9;

    /**
     * Static, so constructing another Interpreter rebinds the host for every caller.
     */
    private static DataStore host;

    /**
     * Limit in the units that used counts: text length plus 4 per stored line.
     */
    private static int memory;

    /**
     * Line numbers (Integer, ascending) and the text of each line
     */
    private static Vector numbers = new Vector();

    /**
     * Parallel to numbers; the same index gives a line's number and its text.
     */
    private static Vector lines = new Vector();

    /**
     * Memory taken by the program: each line's length plus 4
     */
    private static int used;

    /**
     * Scalars: Integer (a decimal packed, for names without a suffix) or String
     */
    private static Hashtable variables = new Hashtable();

    /**
     * Arrays: int[] or String[]
     */
    private static Hashtable arrays = new Hashtable();

    /**
     * Each entry is an int[] {line index, pos} pushed by GOSUB, with pos just after the target
     * expression; RETURN pops the last one.
     */
    private static Vector gosubs = new Vector();

    /**
     * Each entry is an Object[] {name, limit, step, line index, pos after FOR}; the innermost loop
     * is last.
     */
    private static Vector loops = new Vector();

    /**
     * Set by DEG and RAD; neither RUN nor NEW resets it, so it lasts across runs.
     */
    private static boolean degrees;

    /**
     * Volatile so that a stop() from another thread is seen by the check at the top of run's loop.
     */
    private static volatile boolean stopped;

    /**
     * Becomes true as soon as any program line is made current; enter then closes the host
     * channels once the direct line ends.
     */
    private static boolean running;

    /**
     * The direct line, the text being run, the position in it and its line index (-1: the direct line)
     */
    private static String direct = "";

    /**
     * Either direct or one element of lines; parsing reads it only through pos.
     */
    private static String text = "";

    /**
     * Index of the next character to parse in text.
     */
    private static int pos;

    /**
     * Index into lines, not a line number; -1 while the direct line runs and again after a normal
     * end.
     */
    private static int line = -1;

    /**
     * True where a statement may start: the start of a line or after ':' or THEN
     */
    private static boolean start;

    /**
     * Keeps the host and the memory size for all later calls; the program already entered stays
     */
    public Interpreter(DataStore dataStore, int memorySize) {
        // The fields are static, so these values replace those set by any earlier instance.
        host = dataStore;
        memory = memorySize;
    }

    /**
     * Runs one typed line; with edit, a numbered line is stored into the program instead
     */
    public static void execute(String s, boolean edit) {
        // Without edit, a leading number is not split off, so the whole text runs as a direct line
        // and name() rejects the digits with a syntax error.
        enter(s, edit);
    }

    /**
     * Ends the running program before its next statement
     */
    public static void stop() {
        // Run throws error 10 at its next iteration; enter clears the flag before each new direct
        // line.
        stopped = true;
    }

    /**
     * Clears program and variables
     */
    public static void newProgram() {
        // Clearing the vectors together keeps the indexes of numbers and lines aligned. The GOSUB
        // and FOR stacks and the DEG/RAD setting are left as they are.
        numbers.removeAllElements();
        lines.removeAllElements();
        used = 0;
        variables.clear();
        arrays.clear();
    }

    /**
     * Writes the lines from..to in the program's binary form or as a text listing
     */
    public static void saveProgram(DataOutput out, int from, int to, boolean listing) throws IOException {
        int first = find(from);
        int last = find(to + 1);
        if (!listing) {
            // The binary form is a count, then an int number and a UTF text per line; loadProgram
            // reads the same layout back.
            out.writeInt(last - first);
        }
        for (int i = first; i < last; i++) {
            if (listing) {
                // getBytes() uses the platform default charset; readLine turns each byte back into
                // one char.
                out.write(listing(i).getBytes());
            } else {
                out.writeInt(number(i));
                out.writeUTF((String) lines.elementAt(i));
            }
        }
    }

    /**
     * Replaces the program with one written by saveProgram
     */
    public static void loadProgram(DataInput in) {
        // The lines are read into new vectors so that a failed read or an oversized program leaves
        // the current program untouched.
        Vector n = new Vector();
        Vector t = new Vector();
        int size = 0;
        try {
            // A count of zero or below gives an empty program. The order of the lines is kept
            // exactly as written.
            for (int c = in.readInt(); c > 0; c--) {
                n.addElement(new Integer(in.readInt()));
                String s = in.readUTF();
                t.addElement(s);
                // Counted the same way as storeLine does, so used stays comparable with memory.
                size += s.length() + 4;
            }
        } catch (IOException e) {
            // Any read failure, including the data ending early, becomes error 4101 carrying the
            // exception class name.
            throw new CalcException(4101, e.getClass().getName());
        }
        if (size > memory) {
            throw error(3);
        }
        // Variables and arrays are kept; only the program is swapped.
        numbers = n;
        lines = t;
        used = size;
    }

    /**
     * Enters each line of a listing as if typed; true when any line failed
     */
    public static boolean enterListing(DataInput in) {
        boolean failed = false;
        try {
            String s;
            while ((s = readLine(in)) != null) {
                // Blank lines are skipped. Each other line goes through enter with edit, so
                // numbered lines are stored and unnumbered ones run at once; enter prints its own
                // errors, and reading goes on after a failure.
                if (s.trim().length() > 0 && !enter(s, true)) {
                    failed = true;
                }
            }
        } catch (IOException e) {
            // Only a read failure other than a clean end of data gets here, and it stops the
            // listing.
            failed = true;
        }
        return failed;
    }

    /**
     * Reads one line of bytes up to a newline, dropping any carriage return; null at the end
     */
    public static String readLine(DataInput in) throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            for (;;) {
                // Each byte becomes one char, with no multi-byte decoding.
                int c = in.readByte() & 0xff;
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
        } catch (EOFException e) {
            // End of data with no characters read means no more lines. A last line without a
            // newline is still returned, so "AB\r\nC" gives "AB", then "C", then null.
            if (sb.length() == 0) {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Reads one line for a caller that handles no IOException
     */
    public static String readString(DataInput in) {
        try {
            return readLine(in);
        } catch (IOException e) {
            // Any read failure is reported just like the end of data.
            return null;
        }
    }

    /**
     * Reads the remaining lines; null when there are none
     */
    public static Vector readList(DataInput in) throws IOException {
        Vector v = null;
        String s;
        while ((s = readLine(in)) != null) {
            // The vector is created only once a line exists, so a caller gets null rather than an
            // empty vector.
            if (v == null) {
                v = new Vector();
            }
            v.addElement(s);
        }
        return v;
    }

    /**
     * Stores a numbered line or runs a direct one; errors are printed and give false
     */
    private static boolean enter(String s, boolean edit) {
        // Upper-cases everything outside quotes, so keywords and names match the upper-case tables
        // while string literals keep their case.
        s = upper(s).trim();
        int i = 0;
        while (i < s.length() && isDigit(s.charAt(i))) {
            i++;
        }
        // Leading digits count as a line number only in edit mode.
        boolean numbered = edit && i > 0;
        try {
            if (numbered) {
                // More than five digits is rejected at once, even with leading zeros, which also
                // keeps parseInt clear of int overflow.
                int n = i > 5 ? 65536 : Integer.parseInt(s.substring(0, i));
                if (n > 65535) {
                    throw error(1);
                }
                // The rest of the line is trimmed, and an empty rest deletes the line.
                storeLine(n, s.substring(i).trim());
            } else {
                // A direct line starts fresh: no stop request, no pending GOSUB or FOR, and no
                // program line run yet. Variables are kept, so a direct line can inspect them
                // after a run.
                stopped = false;
                running = false;
                gosubs.removeAllElements();
                loops.removeAllElements();
                direct = s;
                goLine(-1, 0);
                try {
                    run();
                } finally {
                    // Channels are closed only if a program line was entered, so a lone direct
                    // OPEN keeps its channel open for later direct lines.
                    if (running) {
                        host.closeChannels();
                    }
                }
            }
            return true;
        } catch (RuntimeException e) {
            String m = e.getMessage();
            int code = 0;
            if (e instanceof CalcException) {
                code = ((CalcException) e).errorCode;
            } else if (e instanceof ArithmeticException) {
                code = 11;
                m = MESSAGES[11];
            } else {
                // Any other runtime exception is shown with code 0 and its own description.
                m = e.toString();
            }
            // Line still holds the failing program line because run resets it only on a normal
            // end. While a line is being stored, it may hold a stale index, so the suffix is left
            // off.
            report(code, m, line >= 0 && !numbered);
            return false;
        }
    }

    /**
     * Prints an error, naming the line being run where inLine
     */
    private static void report(int code, String m, boolean inLine) {
        host.printError("Error " + code + ": " + m + (inLine ? " in line " + number(line) : "") + "\n");
    }

    /**
     * Stores, replaces or deletes line n while keeping used equal to the sum of each stored line's
     * length plus 4.
     */
    private static void storeLine(int n, String s) {
        int i = find(n);
        boolean exists = i < numbers.size() && number(i) == n;
        // Memory the existing line frees; 0 when line n is new.
        int old = exists ? ((String) lines.elementAt(i)).length() + 4 : 0;
        if (s.length() == 0) {
            if (exists) {
                numbers.removeElementAt(i);
                lines.removeElementAt(i);
            }
        } else {
            // The test counts the new line minus the old one. With memory 100 and used 90,
            // replacing a 6-character line (10) with a 12-character one (16) gives 90 - 10 + 16 =
            // 96, which fits.
            if (used - old + s.length() + 4 > memory) {
                throw error(3);
            }
            if (exists) {
                lines.setElementAt(s, i);
            } else {
                numbers.insertElementAt(new Integer(n), i);
                lines.insertElementAt(s, i);
            }
            used += s.length() + 4;
        }
        // The old share is subtracted whether the line was replaced or deleted; when nothing
        // existed, old is 0.
        used -= old;
    }

    /**
     * Index of the first line numbered n or above
     */
    private static int find(int n) {
        // A linear scan. It gives numbers.size() when every line is below n, so the result serves
        // both as a lookup and as an insertion point.
        int i = 0;
        while (i < numbers.size() && number(i) < n) {
            i++;
        }
        return i;
    }

    private static int number(int i) {
        return ((Integer) numbers.elementAt(i)).intValue();
    }

    private static String listing(int i) {
        return number(i) + " " + lines.elementAt(i) + "\n";
    }

    /**
     * A double quote toggles the quoted state, and subtracting 32 turns ASCII a-z into A-Z. So
     * print "hi" becomes PRINT "hi".
     */
    private static String upper(String s) {
        StringBuffer sb = new StringBuffer(s);
        boolean quoted = false;
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c >= 'a' && c <= 'z') {
                sb.setCharAt(i, (char) (c - 32));
            }
        }
        return sb.toString();
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Called only with codes whose entry in MESSAGES is not null.
     */
    private static CalcException error(int code) {
        return new CalcException(code, MESSAGES[code]);
    }

    /**
     * Continues at a position of a program line, or of the direct line for -1
     */
    private static void goLine(int i, int p) {
        line = i;
        // Line -1 selects the direct line, which lets RETURN and NEXT come back into it.
        text = i < 0 ? direct : (String) lines.elementAt(i);
        pos = p;
        // A statement may start at any position goLine moves to, including a RETURN or NEXT target
        // just after an earlier statement.
        start = true;
        if (i >= 0) {
            running = true;
        }
    }

    private static void jump(int n) {
        int i = find(n);
        // The line number must exist exactly; the next higher line is not used.
        if (i >= numbers.size() || number(i) != n) {
            throw error(4);
        }
        goLine(i, 0);
    }

    private static void end() {
        // Moving pos to the end of the direct line makes run's next step see the end of text with
        // line -1 and return, which also drops anything after END on the direct line.
        goLine(-1, direct.length());
    }

    /**
     * Runs statements until the direct line or the program ends
     */
    private static void run() {
        for (;;) {
            // Checked before every step, so a stop request ends even a tight GOTO loop.
            if (stopped) {
                throw error(10);
            }
            skipSpaces();
            if (pos >= text.length()) {
                // Ending the direct line or the last program line finishes the run. After RUN from
                // a direct line, control does not come back to the rest of that direct line.
                if (line < 0 || line + 1 >= lines.size()) {
                    line = -1;
                    return;
                }
                goLine(line + 1, 0);
            } else if (text.charAt(pos) == ':') {
                pos++;
                start = true;
            } else if (!start) {
                throw error(1);
            } else {
                start = false;
                statement();
            }
        }
    }

    private static void statement() {
        // An unknown first word is rewound and read again as the variable of a LET, so A=5 and LET
        // A=5 behave the same. A first token that is not a name fails inside name() with a syntax
        // error.
        int p = pos;
        int k = indexOf(STATEMENTS, name());
        if (k < 0) {
            pos = p;
            k = 1;
        }
        String s;
        String v;
        int n;
        int[] a;
        switch (k) {
        case 0: // REM
            // The rest of the line is skipped, including anything after ':'.
            pos = text.length();
            break;
        case 1: // LET
            v = name();
            n = subscript();
            expect('=');
            assign(v, n, expr());
            break;
        case 2: // DIM
            do {
                v = name();
                expect('(');
                // One more than the bound, so DIM A(10) allows subscripts 0 to 10. A new DIM
                // replaces any existing array of that name.
                n = whole(expr()) + 1;
                expect(')');
                if (v.endsWith("$")) {
                    String[] t = new String[n];
                    for (int i = 0; i < n; i++) {
                        // Filled with empty strings so that reading an element never gives null.
                        t[i] = "";
                    }
                    arrays.put(v, t);
                } else {
                    arrays.put(v, new int[n]);
                }
            } while (comma());
            break;
        case 3: // PRINT
            StringBuffer sb = new StringBuffer();
            boolean newLine = true;
            while (!atEnd()) {
                char c = text.charAt(pos);
                // Only a trailing ';' or ',' suppresses the newline. PRINT 1;2 prints "12\n",
                // PRINT "A", prints "A " with no newline, and a bare PRINT prints just "\n".
                newLine = c != ';' && c != ',';
                if (newLine) {
                    sb.append(format(expr()));
                } else {
                    pos++;
                    if (c == ',') {
                        sb.append(' ');
                    }
                }
            }
            if (newLine) {
                sb.append('\n');
            }
            host.print(sb.toString());
            break;
        case 4: // INPUT
            s = "? ";
            skipSpaces();
            // An optional quoted prompt followed by ';' replaces the default "? ".
            if (pos < text.length() && text.charAt(pos) == '"') {
                s = text(primary());
                expect(';');
            }
            v = name();
            n = subscript();
            // Asks again until the reply fits. A string variable takes the reply as typed, and a
            // numeric one goes through number(), whose error is printed before the next try.
            for (;;) {
                String r = host.input(s, null);
                try {
                    assign(v, n, v.endsWith("$") ? r : number(r.trim()));
                    break;
                } catch (CalcException e) {
                    report(e.errorCode, e.getMessage(), false);
                }
            }
            break;
        case 5: // IF
            boolean b = truth(expr());
            // THEN is required even when it is followed by a line number.
            if (!keyword("THEN")) {
                throw error(1);
            }
            skipSpaces();
            if (!b) {
                // A false condition skips the rest of the line, including any statements after
                // ':'.
                pos = text.length();
            } else if (pos < text.length() && isDigit(text.charAt(pos))) {
                jump(whole(expr()));
            } else {
                // Otherwise the text after THEN is run as a statement.
                start = true;
            }
            break;
        case 6: // GOTO
            jump(whole(expr()));
            break;
        case 7: // GOSUB
            // The target is evaluated first so that the saved pos lies after it, and RETURN
            // resumes right there.
            n = whole(expr());
            gosubs.addElement(new int[] { line, pos });
            jump(n);
            break;
        case 8: // RETURN
            if (gosubs.isEmpty()) {
                throw error(5);
            }
            a = (int[]) gosubs.lastElement();
            gosubs.removeElementAt(gosubs.size() - 1);
            goLine(a[0], a[1]);
            break;
        case 9: // FOR
            v = name();
            expect('=');
            Object first = expr();
            if (!keyword("TO")) {
                throw error(1);
            }
            Object limit = expr();
            Object step = keyword("STEP") ? expr() : new Integer(1);
            // The variable is set and the frame pushed without testing the limit, so the body
            // always runs at least once. Limit and step are evaluated only once.
            assign(v, -1, first);
            // A new FOR on a variable that already has a frame drops that frame and every inner
            // one before pushing.
            for (int i = 0; i < loops.size(); i++) {
                if (v.equals(((Object[]) loops.elementAt(i))[0])) {
                    loops.setSize(i);
                }
            }
            loops.addElement(new Object[] { v, limit, step, new Integer(line), new Integer(pos) });
            break;
        case 10: // NEXT
            // A bare NEXT takes the innermost frame. A named NEXT searches outward and drops every
            // inner frame it passes.
            v = atEnd() ? null : name();
            n = loops.size() - 1;
            while (n >= 0 && v != null && !v.equals(((Object[]) loops.elementAt(n))[0])) {
                n--;
            }
            if (n < 0) {
                throw error(7);
            }
            loops.setSize(n + 1);
            Object[] f = (Object[]) loops.elementAt(n);
            v = (String) f[0];
            assign(v, -1, arith('+', value(v), f[2]));
            int c = compare(value(v), f[1]);
            if (compare(f[2], new Integer(0)) < 0 ? c >= 0 : c <= 0) {
                goLine(((Integer) f[3]).intValue(), ((Integer) f[4]).intValue());
            } else {
                loops.setSize(n);
            }
            break;
        case 11: // END
            end();
            break;
        case 12: // DEG
        case 13: // RAD
            degrees = k == 12;
            break;
        case 14: // RUN
            // Clears data, stacks and channels but not the DEG/RAD setting.
            variables.clear();
            arrays.clear();
            gosubs.removeAllElements();
            loops.removeAllElements();
            host.closeChannels();
            if (lines.isEmpty()) {
                end();
            } else {
                // Starting at index 0 also marks the run as a program run.
                goLine(0, 0);
            }
            break;
        case 15: // LIST
            int from = 0;
            int to = 65535;
            if (!atEnd()) {
                if (text.charAt(pos) == '"') {
                    save(true);
                    break;
                }
                from = whole(expr());
                if (comma()) {
                    to = whole(expr());
                }
            }
            for (int i = find(from); i < numbers.size() && number(i) <= to; i++) {
                host.list(listing(i));
            }
            break;
        case 16: // NEW
            newProgram();
            // The current line index may no longer exist, so control moves to the end of the
            // direct line.
            end();
            break;
        case 17: // SAVE
            save(false);
            break;
        case 18: // LOAD
        case 19: // ENTER
            s = text(expr());
            // True opens the channel for input, the same flag OPEN passes for mode "INPUT".
            host.openChannel(CHANNEL, s, true);
            try {
                if (k == 18) {
                    loadProgram(host.openInput(CHANNEL));
                } else {
                    enterListing(host.openInput(CHANNEL));
                }
            } finally {
                // The shared channel is closed even when loading fails.
                host.closeChannel(CHANNEL);
            }
            // When LOAD or ENTER runs inside a program, the program may have changed under the
            // current index, so the run ends.
            if (line >= 0) {
                end();
            }
            break;
        case 20: // DELETE
            host.deleteStore(text(expr()));
            break;
        case 21: // DIR
            // With no argument, "*" is passed as the pattern. A null enumeration lists nothing.
            Enumeration e = host.listStores(atEnd() ? "*" : text(expr()));
            while (e != null && e.hasMoreElements()) {
                host.list(e.nextElement() + "\n");
            }
            break;
        case 22: // OPEN
            n = channel();
            expect(',');
            s = text(expr());
            expect(',');
            // The mode is compared exactly. Since upper() leaves quoted text alone, "input" in
            // lower case does not select input.
            host.openChannel(n, s, text(expr()).equals("INPUT"));
            break;
        case 23: // CLOSE
            host.closeChannel(channel());
            break;
        case 24: // PUT
            n = channel();
            while (comma()) {
                Object o = expr();
                if (o instanceof String) {
                    // Each value is tagged with a byte: 0 for an Integer, 1 for a packed decimal,
                    // 2 for a string. GET reads these tags back.
                    host.writeByte(n, 2);
                    host.writeUTF(n, (String) o);
                } else {
                    host.writeByte(n, o instanceof Integer ? 0 : 1);
                    host.writeInt(n, o instanceof Integer ? whole(o) : decimal(o));
                }
            }
            break;
        case 25: // GET
            n = channel();
            while (comma()) {
                v = name();
                int i = subscript();
                int t = host.readByte(n);
                if (t == 2) {
                    assign(v, i, host.readUTF(n));
                } else {
                    int r = host.readInt(n);
                    // The tag restores the stored type, and assign then converts it to the
                    // variable's type; a string read into a numeric variable is a type mismatch.
                    assign(v, i, t == 0 ? (Object) new Integer(r) : new Decimal(r));
                }
            }
            break;
        case 26: // NOTE
            n = channel();
            expect(',');
            v = name();
            assign(v, subscript(), new Integer(host.getPosition(n)));
            break;
        case 27: // POINT
            n = channel();
            expect(',');
            host.setPosition(n, whole(expr()));
            break;
        case 28: // CLS
            host.clearScreen();
            break;
        case 29: // SETCOLOR
            // Every drawing argument goes through whole(), so a decimal argument is cut to an int.
            a = integers(3);
            host.setColor(a[0], a[1], a[2]);
            break;
        case 30: // DRAWLINE
            a = integers(4);
            host.drawLine(a[0], a[1], a[2], a[3]);
            break;
        case 31: // DRAWRECT
            a = integers(4);
            host.drawRect(a[0], a[1], a[2], a[3]);
            break;
        case 32: // FILLRECT
            a = integers(4);
            host.fillRect(a[0], a[1], a[2], a[3]);
            break;
        case 33: // DRAWROUNDRECT
            a = integers(6);
            host.drawRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
            break;
        case 34: // FILLROUNDRECT
            a = integers(6);
            host.fillRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
            break;
        case 35: // DRAWARC
            a = integers(6);
            host.drawArc(a[0], a[1], a[2], a[3], a[4], a[5]);
            break;
        case 36: // FILLARC
            a = integers(6);
            host.fillArc(a[0], a[1], a[2], a[3], a[4], a[5]);
            break;
        case 37: // DRAWSTRING
            s = text(expr());
            expect(',');
            a = integers(2);
            host.drawString(s, a[0], a[1]);
            break;
        case 38: // BLIT
            a = integers(6);
            host.blit(a[0], a[1], a[2], a[3], a[4], a[5]);
            break;
        case 39: // GELGRAB
            s = text(expr());
            expect(',');
            a = integers(4);
            host.gelGrab(s, a[0], a[1], a[2], a[3]);
            break;
        case 40: // GELDRAW
            s = text(expr());
            expect(',');
            a = integers(2);
            host.gelDraw(s, a[0], a[1]);
            break;
        case 41: // SPRITEGEL
            s = text(expr());
            expect(',');
            host.spriteGel(s, text(expr()));
            break;
        case 42: // SPRITEMOVE
            s = text(expr());
            expect(',');
            a = integers(2);
            host.spriteMove(s, a[0], a[1]);
            break;
        case 43: // BYE
            // Whatever host.exit does, the switch then returns to run as usual.
            host.exit();
            break;
        }
    }

    /**
     * SAVE "name" or LIST "name": the program, binary or as a listing, into a record store
     */
    private static void save(boolean listing) {
        // False opens the shared channel for output. The whole line range 0 to 65535 is written.
        host.openChannel(CHANNEL, text(expr()), false);
        try {
            saveProgram(host.openOutput(CHANNEL), 0, 65535, listing);
        } catch (IOException e) {
            // A write failure gets the same code 4101 that loadProgram uses.
            throw new CalcException(4101, e.getClass().getName());
        } finally {
            host.closeChannel(CHANNEL);
        }
    }

    private static int channel() {
        // Channel numbers must be written with a leading '#', as in CLOSE #1.
        expect('#');
        return whole(expr());
    }

    /**
     * n whole numbers separated by commas
     */
    private static int[] integers(int n) {
        // Reads exactly n comma-separated values and converts each with whole(); a missing one is
        // a syntax error.
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                expect(',');
            }
            a[i] = whole(expr());
        }
        return a;
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private static void skipSpaces() {
        // Only the space character is skipped; tabs are not.
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    private static boolean atEnd() {
        skipSpaces();
        // A ':' ends a statement as well as the end of the line.
        return pos >= text.length() || text.charAt(pos) == ':';
    }

    private static boolean keyword(String k) {
        skipSpaces();
        // A prefix match only: the characters after the keyword are not examined.
        if (text.startsWith(k, pos)) {
            pos += k.length();
            return true;
        }
        return false;
    }

    private static boolean comma() {
        return keyword(",");
    }

    private static void expect(char c) {
        if (!keyword(String.valueOf(c))) {
            throw error(1);
        }
    }

    /**
     * A letter, then letters and digits, then $ or % for strings or integers
     */
    private static String name() {
        // The first character must be an upper-case letter, and digits may follow it. One '$' or
        // '%' suffix is taken, and it fixes the type: "A1$" is a string, "N%" an integer, and a
        // name without a suffix a decimal. "1A" is a syntax error.
        skipSpaces();
        int p = pos;
        while (pos < text.length()
                && (Character.isUpperCase(text.charAt(pos)) || (pos > p && isDigit(text.charAt(pos))))) {
            pos++;
        }
        if (pos == p) {
            throw error(1);
        }
        if (pos < text.length() && (text.charAt(pos) == '$' || text.charAt(pos) == '%')) {
            pos++;
        }
        return text.substring(p, pos);
    }

    /**
     * An array subscript in parentheses, or -1 where there is none
     */
    private static int subscript() {
        // Only an opening parenthesis right after the name starts a subscript.
        if (keyword("(")) {
            int i = whole(expr());
            expect(')');
            return i;
        }
        return -1;
    }

    /**
     * The array named, checking the subscript
     */
    private static Object array(String v, int i) {
        Object a = arrays.get(v);
        // An undeclared array and an out-of-range subscript both give error 9. After DIM A(10),
        // the length is 11, so subscript 11 fails.
        if (a == null || i < 0 || i >= (a instanceof int[] ? ((int[]) a).length : ((String[]) a).length)) {
            throw error(9);
        }
        return a;
    }

    private static Object value(String v) {
        Object o = variables.get(v);
        // An unset string reads as "", and an unset number reads as the int 0 wrapped according to
        // the name's suffix.
        if (v.endsWith("$")) {
            return o == null ? "" : o;
        }
        return typed(v, o == null ? 0 : ((Integer) o).intValue());
    }

    private static Object typed(String v, int x) {
        // Only names ending in '%' give an Integer; all other numeric names give a Decimal,
        // because their stored int is in packed form.
        return v.endsWith("%") ? (Object) new Integer(x) : new Decimal(x);
    }

    /**
     * Sets a variable, or an array element for i >= 0, converting numbers to the name's type
     */
    private static void assign(String v, int i, Object o) {
        // A string name needs a String value, and a numeric name needs a number.
        if (v.endsWith("$") != o instanceof String) {
            throw error(2);
        }
        if (!v.endsWith("$")) {
            // Numbers are normalised before storing: a '%' name keeps whole(o) and any other name
            // keeps the packed decimal(o). Both are stored as an Integer in variables, or as an
            // int in arrays.
            o = new Integer(v.endsWith("%") ? whole(o) : decimal(o));
        }
        if (i < 0) {
            variables.put(v, o);
        } else if (o instanceof String) {
            ((String[]) array(v, i))[i] = (String) o;
        } else {
            ((int[]) array(v, i))[i] = ((Integer) o).intValue();
        }
    }

    private static Object number(String s) {
        // Upper-casing lets "1e3" from INPUT or VAL match, since neither is upper-cased by
        // upper().
        s = s.toUpperCase();
        // A '.' or an 'E' makes the number a decimal. So "12" gives Integer 12, while "1.5" and
        // "1E3" give Decimal values.
        if (s.indexOf('.') >= 0 || s.indexOf('E') >= 0) {
            return new Decimal(DecimalMath.parse(s));
        }
        try {
            return new Integer(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            // Text that is not an integer, including values beyond int range, gives code 8 with
            // the offending text.
            throw new CalcException(8, "Bad number: " + s);
        }
    }

    private static String format(Object o) {
        if (o instanceof Decimal) {
            // Integers and strings print through toString(); only decimals need DecimalMath.
            return DecimalMath.format(((Decimal) o).value);
        }
        return o.toString();
    }

    private static String text(Object o) {
        if (!(o instanceof String)) {
            throw error(2);
        }
        return (String) o;
    }

    /**
     * A number as an integer, a decimal truncated
     */
    private static int whole(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        // A string fails inside decimal() with a type mismatch.
        return DecimalMath.toInteger(decimal(o));
    }

    /**
     * A number as a DecimalMath value
     */
    private static int decimal(Object o) {
        if (o instanceof Integer) {
            return DecimalMath.fromInteger(((Integer) o).intValue());
        }
        if (o instanceof Decimal) {
            return ((Decimal) o).value;
        }
        throw error(2);
    }

    private static boolean truth(Object o) {
        // True when the packed value is not 0, so both Integer and Decimal conditions work.
        return decimal(o) != 0;
    }

    private static Object bool(boolean b) {
        // Comparisons and logic give Integer 1 or 0, which PRINT shows as whole numbers.
        return new Integer(b ? 1 : 0);
    }

    private static int compare(Object a, Object b) {
        // If either side is a string, both must be strings; comparing a string with a number is a
        // type mismatch. Strings compare by char values.
        if (a instanceof String || b instanceof String) {
            return text(a).compareTo(text(b));
        }
        // Two Integers are compared directly; any Decimal makes both sides go through DecimalMath.
        if (a instanceof Integer && b instanceof Integer) {
            int x = whole(a);
            int y = whole(b);
            return x < y ? -1 : (x > y ? 1 : 0);
        }
        return DecimalMath.compare(decimal(a), decimal(b));
    }

    private static Object arith(char op, Object a, Object b) {
        // '+' with a string concatenates only when both sides are strings; otherwise text() raises
        // a type mismatch.
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        // Integer +, - and * stay in int arithmetic and wrap on overflow. '/' and '^' always give
        // a Decimal, so 7/2 is a decimal even though both sides are integers.
        if (a instanceof Integer && b instanceof Integer && op != '/' && op != '^') {
            int x = whole(a);
            int y = whole(b);
            return new Integer(op == '+' ? x + y : (op == '-' ? x - y : x * y));
        }
        int x = decimal(a);
        int y = decimal(b);
        switch (op) {
        case '+':
            return new Decimal(DecimalMath.add(x, y));
        case '-':
            return new Decimal(DecimalMath.subtract(x, y));
        case '*':
            return new Decimal(DecimalMath.multiply(x, y));
        case '/':
            return new Decimal(DecimalMath.divide(x, y));
        default:
            return new Decimal(DecimalMath.power(x, y));
        }
    }

    /**
     * Expressions, lowest precedence first: OR, AND, NOT, comparisons, + -, * /, ^, unary -
     */
    private static Object expr() {
        // Both sides are always evaluated, with no short-circuiting, and the result is Integer 1
        // or 0.
        Object a = and();
        while (keyword("OR")) {
            Object b = and();
            a = bool(truth(a) | truth(b));
        }
        return a;
    }

    private static Object and() {
        Object a = not();
        while (keyword("AND")) {
            Object b = not();
            a = bool(truth(a) & truth(b));
        }
        return a;
    }

    private static Object not() {
        if (keyword("NOT")) {
            // NOT applies to a whole comparison, so NOT A=B means NOT (A=B).
            return bool(!truth(not()));
        }
        Object a = sum();
        skipSpaces();
        // At most one relation is taken. In A<B<C the trailing "<C" is left unparsed and usually
        // ends in a syntax error.
        for (int k = 0; k < RELATIONS.length; k++) {
            if (keyword(RELATIONS[k])) {
                int c = compare(a, sum());
                return bool(k == 0 ? c <= 0 : k == 1 ? c >= 0 : k == 2 ? c != 0 : k == 3 ? c < 0 : k == 4 ? c > 0
                        : c == 0);
            }
        }
        return a;
    }

    private static Object sum() {
        Object a = term();
        for (;;) {
            // Left-associative, so 10-3-2 is (10-3)-2 = 5.
            if (keyword("+")) {
                a = arith('+', a, term());
            } else if (keyword("-")) {
                a = arith('-', a, term());
            } else {
                return a;
            }
        }
    }

    private static Object term() {
        Object a = power();
        for (;;) {
            if (keyword("*")) {
                a = arith('*', a, power());
            } else if (keyword("/")) {
                a = arith('/', a, power());
            } else {
                return a;
            }
        }
    }

    private static Object power() {
        Object a = unary();
        // Left-associative, and a unary minus binds tighter: 2^3^2 is (2^3)^2 = 64, and -2^2 is
        // (-2)^2 = 4.
        while (keyword("^")) {
            a = arith('^', a, unary());
        }
        return a;
    }

    private static Object unary() {
        if (keyword("-")) {
            Object a = unary();
            // Negating an Integer keeps it an Integer; anything else is negated as a decimal.
            if (a instanceof Integer) {
                return new Integer(-whole(a));
            }
            return new Decimal(DecimalMath.negate(decimal(a)));
        }
        return primary();
    }

    private static Object primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw error(1);
        }
        char c = text.charAt(pos);
        int p = pos;
        if (c == '"') {
            // A string literal runs to the next quote, with no escape for a quote inside it; ""
            // gives the empty string.
            int e = text.indexOf('"', p + 1);
            if (e < 0) {
                throw error(1);
            }
            pos = e + 1;
            return text.substring(p + 1, e);
        }
        if (keyword("(")) {
            Object a = expr();
            expect(')');
            return a;
        }
        if (isDigit(c) || c == '.') {
            // Digits and dots are gathered first, then an optional exponent with a sign; number()
            // decides between Integer and Decimal.
            while (pos < text.length() && (isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < text.length() && text.charAt(pos) == 'E') {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < text.length() && isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
            return number(text.substring(p, pos));
        }
        String v = name();
        // Function names are looked up before variables, so a variable named exactly like a
        // function can never be read.
        int f = indexOf(FUNCTIONS, v);
        if (f >= 0) {
            return function(f);
        }
        int i = subscript();
        if (i < 0) {
            return value(v);
        }
        Object a = array(v, i);
        // Numeric elements are stored as plain ints and wrapped according to the array name's
        // suffix, as value() does for scalars.
        return a instanceof int[] ? typed(v, ((int[]) a)[i]) : ((String[]) a)[i];
    }

    private static Object argument(Vector a, int i) {
        // A missing argument is a syntax error; extra arguments are ignored.
        if (i >= a.size()) {
            throw error(1);
        }
        return a.elementAt(i);
    }

    private static String text(Vector a, int i) {
        return text(argument(a, i));
    }

    private static int whole(Vector a, int i) {
        return whole(argument(a, i));
    }

    private static Object function(int f) {
        Vector a = new Vector();
        if (f < ARGUMENTS) {
            expect('(');
            do {
                // The fifth argument of CHOICEFORM is the name of a DIMmed string array, as in
                // CHOICEFORM(T$,A$,B$,C$,L$,1); any other kind of name gives error 9.
                if (f == CHOICEFORM && a.size() == 4) {
                    Object o = arrays.get(name());
                    if (!(o instanceof String[])) {
                        throw error(9);
                    }
                    a.addElement(o);
                } else {
                    a.addElement(expr());
                }
            } while (comma());
            expect(')');
        }
        // Functions 2 to 10 convert their argument to a decimal and always return a Decimal. The
        // trigonometric ones use the degree variants after DEG.
        if (f >= 2 && f <= 10) {
            int x = decimal(argument(a, 0));
            switch (f) {
            case 2:
                x = DecimalMath.sqrt(x);
                break;
            case 3:
                x = DecimalMath.log(x);
                break;
            case 4:
                x = DecimalMath.exp(x);
                break;
            case 5:
                x = degrees ? DecimalMath.sinDeg(x) : DecimalMath.sin(x);
                break;
            case 6:
                x = degrees ? DecimalMath.cosDeg(x) : DecimalMath.cos(x);
                break;
            case 7:
                x = degrees ? DecimalMath.tanDeg(x) : DecimalMath.tan(x);
                break;
            case 8:
                x = degrees ? DecimalMath.asinDeg(x) : DecimalMath.asin(x);
                break;
            case 9:
                x = degrees ? DecimalMath.acosDeg(x) : DecimalMath.acos(x);
                break;
            default:
                x = degrees ? DecimalMath.atanDeg(x) : DecimalMath.atan(x);
            }
            return new Decimal(x);
        }
        int r;
        // The time is taken once per call, so YEAR through MILLISECOND each read the current
        // moment; DATEFORM replaces it with its own result.
        Date d = new Date();
        switch (f) {
        case 0: // ABS
            Object o = argument(a, 0);
            // ABS of an Integer stays an Integer. A decimal is negated only when it compares below
            // 0, and is otherwise returned unchanged.
            if (o instanceof Integer) {
                return new Integer(Math.abs(whole(o)));
            }
            return DecimalMath.compare(decimal(o), 0) < 0 ? new Decimal(DecimalMath.negate(decimal(o))) : o;
        case 1: // INT
            r = whole(a, 0);
            break;
        case 11: // LEN
            r = text(a, 0).length();
            break;
        case 12: // MID$
            // The start is 1-based and the third argument is a length, so MID$("HELLO",2,3) takes
            // substring(1,4), which is "ELL".
            r = whole(a, 1) - 1;
            return text(a, 0).substring(r, r + whole(a, 2));
        case 13: // CHR$
            return String.valueOf((char) whole(a, 0));
        case 14: // ASC
            // The char code of the first character becomes the Integer result.
            r = text(a, 0).charAt(0);
            break;
        case 15: // STR$
            return format(argument(a, 0));
        case 16: // VAL
            return number(text(a, 0).trim());
        case 17: // SPRITEHIT
            r = host.spriteHit(text(a, 0), text(a, 1));
            break;
        case 18: // STRINGWIDTH
            r = host.stringWidth(text(a, 0));
            break;
        case 19: // STRINGHEIGHT
            r = host.stringHeight(text(a, 0));
            break;
        case 20: // EDITFORM$
            String s = host.editForm(text(a, 0), text(a, 1), text(a, 2), text(a, 3), text(a, 4), whole(a, 5),
                    whole(a, 6));
            // A null from the host becomes the empty string, so string code never sees null.
            return s == null ? "" : s;
        case 21: // DATEFORM
            // The date is passed as whole seconds, and a negative value means no date. For
            // example, 86400 becomes new Date(86400000). The chosen date comes back in seconds, or
            // -1 when the host returns null.
            r = whole(a, 4);
            d = host.dateForm(text(a, 0), text(a, 1), text(a, 2), text(a, 3), r < 0 ? null : new Date(r * 1000L),
                    whole(a, 5));
            r = d == null ? -1 : (int) (d.getTime() / 1000);
            break;
        case 22: // CHOICEFORM
            r = host.choiceForm(text(a, 0), text(a, 1), text(a, 2), text(a, 3), (String[]) argument(a, 4),
                    whole(a, 5));
            break;
        case 23: // GAUGEFORM
            r = host.gaugeForm(text(a, 0), text(a, 1), text(a, 2), text(a, 3), whole(a, 4), whole(a, 5), whole(a, 6));
            break;
        case 24: // MESSAGEFORM
            r = host.messageForm(text(a, 0), text(a, 1), text(a, 2), text(a, 3), text(a, 4));
            break;
        case 25:
            r = host.getScreenWidth();
            break;
        case 26:
            r = host.getScreenHeight();
            break;
        case 27: // ISCOLOR
            r = host.isColor();
            break;
        case 28: // NUMCOLORS
            r = host.numColors();
            break;
        case 29: // UP
            r = host.keyUp();
            break;
        case 30: // DOWN
            r = host.keyDown();
            break;
        case 31: // LEFT
            r = host.keyLeft();
            break;
        case 32: // RIGHT
            r = host.keyRight();
            break;
        case 33: // FIRE
            r = host.keyFire();
            break;
        case 34: // GAMEA
            r = host.keyGameA();
            break;
        case 35: // GAMEB
            r = host.keyGameB();
            break;
        case 36: // GAMEC
            r = host.keyGameC();
            break;
        case 37: // GAMED
            r = host.keyGameD();
            break;
        case 38: // YEAR
            r = host.getYear(d);
            break;
        case 39: // MONTH
            r = host.getMonth(d);
            break;
        case 40: // DAY
            r = host.getDay(d);
            break;
        case 41: // HOUR
            r = host.getHour(d);
            break;
        case 42: // MINUTE
            r = host.getMinute(d);
            break;
        case 43: // SECOND
            r = host.getSecond(d);
            break;
        default: // MILLISECOND
            r = host.getMillisecond(d);
        }
        // Every branch that reaches here gives an int, which is wrapped as an Integer.
        return new Integer(r);
    }
}
