/*
 * Treats one MIDP record store as a random-access file. The constructor loads record 1 into a byte
 * array, and after that every read and write works on that array at one shared position. Typed
 * reads go through a DataInputStream that pulls bytes from the array. Typed writes go through a
 * DataOutputStream wrapped around this object, so they all end in write(int). Nothing reaches the
 * store until close, which saves the array as the first record.
 */
package com.elrivan.midlet;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.elrivan.core.CalcException;
import com.elrivan.core.Interpreter;

/**
 * A record store opened as a file: its content (record 1) is held in memory and read and written at a position
 */
public class FileChannel extends OutputStream implements DataInput, DataOutput {
    private RecordStore store;

    private byte[] data;

    private int size;

    /**
     * Shared by reads and writes, so a read after a write continues after the written bytes unless
     * seek moves it back.
     */
    private int pos;

    /**
     * Set by any write, so a file that was only read is closed without touching its record.
     */
    private boolean written;

    private DataInputStream in = new DataInputStream(new InputStream() {
        public int read() {
            // Returns -1 once pos reaches size, so typed reads past the content end in an
            // end-of-file exception instead of reading spare capacity.
            return pos < size ? data[pos++] & 0xff : -1;
        }
    });

    /**
     * Routes every typed write back through write(int), so growth, size and the written flag are
     * kept in one place.
     */
    private DataOutputStream out = new DataOutputStream(this);

    /**
     * Opens the named store to read, or deletes it and makes a new one to write
     */
    public FileChannel(String name, boolean read, Main main) {
        if (!read) {
            // Writing always starts from an empty store, because the old one is removed before it
            // is opened.
            main.deleteStore(name);
        }
        try {
            // Only a write may create the store, so opening a missing store to read raises
            // RecordStoreNotFoundException.
            store = RecordStore.openRecordStore(name, !read);
            // Only record 1 is loaded; a store with no records gives zero-length content.
            data = new byte[size = store.getNumRecords() > 0 ? store.getRecordSize(1) : 0];
            if (size > 0) {
                store.getRecord(1, data, 0);
            }
        } catch (RecordStoreException e) {
            // Both kinds of failure become error 4101.
            throw new CalcException(4101, e instanceof RecordStoreNotFoundException ? "File not found" : e.toString());
        }
    }

    /**
     * Returns the position
     */
    public long position() {
        return pos;
    }

    /**
     * Sets the position
     */
    public void seek(int p) {
        pos = p;
    }

    /**
     * Writes a byte at the position, growing the content past its end
     */
    public void write(int b) {
        if (pos >= data.length) {
            // The buffer doubles plus 16 and keeps the first size bytes: writing at pos 0 into an
            // empty buffer gives 16 bytes, and at pos 16 of a full 16-byte buffer gives 48.
            byte[] d = new byte[pos * 2 + 16];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[pos++] = (byte) b;
        // Writing inside the content overwrites it, and only writing past the end makes it longer.
        if (pos > size) {
            size = pos;
        }
        written = true;
    }

    /**
     * Writes the content back into the store if anything was written, and closes the store
     */
    public void close() throws IOException {
        try {
            try {
                if (written) {
                    // A store with no record gets one added; otherwise its first record is
                    // replaced.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, size);
                    } else {
                        store.setRecord(1, data, 0, size);
                    }
                }
            } finally {
                // Closing in finally keeps the store from staying open when saving fails.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }

    public char readChar() throws IOException {
        return in.readChar();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public String readLine() throws IOException {
        return Interpreter.readLine(this);
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }

    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeChar(int v) throws IOException {
        out.writeChar(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        out.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        out.writeDouble(v);
    }

    public void writeBytes(String s) {
        // Each char is stored as its low 8 bits, because write keeps one byte.
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    public void writeChars(String s) throws IOException {
        out.writeChars(s);
    }

    public void writeUTF(String s) throws IOException {
        out.writeUTF(s);
    }
}
