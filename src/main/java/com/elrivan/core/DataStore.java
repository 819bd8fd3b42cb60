/*
 * Declares the host services a program can request without knowing how they are provided: text
 * output and error reporting, drawing shapes, text and sprites, reading key state, modal forms
 * that return the user's entry, splitting a Date into fields, and reading or writing numbered
 * channels. The interface holds no state of its own, so each implementation decides what the int
 * results and channel numbers mean.
 */
package com.elrivan.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Date;
import java.util.Enumeration;

/**
 * Host services used by the interpreter.
 */
public interface DataStore {
    
    /**
     * Channel reads and writes address a stream only by its int number, the same number passed to
     * openChannel, so callers must keep those numbers consistent across calls.
     */
    public String readUTF(int channel);
    
    public int getPosition(int channel);

    public void spriteGel(String sprite, String gel);

    public void gelGrab(String gel, int x, int y, int width, int height);

    public void gelDraw(String gel, int x, int y);

    public void drawLine(int x1, int y1, int x2, int y2);

    /**
     * The arc width and height set the curvature of the corners, as separate int arguments after
     * the rectangle's bounds.
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void spriteMove(String sprite, int x, int y);

    public void blit(int x, int y, int width, int height, int toX, int toY);
    
    public void deleteStore(String name);

    public void drawString(String text, int x, int y);

    public int stringWidth(String text);

    public int stringHeight(String text);

    public int getScreenHeight();

    public int getScreenWidth();

    public int isColor();

    public int numColors();

    public int keyUp();

    public int keyDown();

    public int keyLeft();

    public void fillRect(int x, int y, int width, int height);

    public void drawRect(int x, int y, int width, int height);

    public void setColor(int red, int green, int blue);

    public int keyRight();

    public int keyFire();

    public int keyGameA();

    public int keyGameC();

    public int keyGameB();

    public int keyGameD();

    /**
     * Takes two sprite names and reports their overlap as an int rather than a boolean.
     */
    public int spriteHit(String a, String b);

    /**
     * Returns a raw Enumeration, so callers must cast each element themselves.
     */
    public Enumeration listStores(String pattern);

    public String input(String prompt, String prefill);

    public void exit();

    public String editForm(String title, String okText, String cancelText, String label, String value, int maxSize, int format);

    public int getYear(Date date);

    public int getMonth(Date date);

    public int getDay(Date date);

    public int getHour(Date date);

    public int getMinute(Date date);

    /**
     * The chosen option comes back as an int, not as the option's text.
     */
    public int choiceForm(String title, String okText, String cancelText, String label, String[] options, int format);

    public Date dateForm(String title, String okText, String cancelText, String label, Date defaultValue, int format);

    public int gaugeForm(String title, String okText, String cancelText, String label, int maxValue, int currentValue, int mode);

    public int messageForm(String title, String okText, String cancelText, String label, String text);

    public int getSecond(Date date);

    public int getMillisecond(Date date);

    public int readByte(int channel);

    public int readInt(int channel);

    public void print(String text);

    public void clearScreen();

    public void writeUTF(int channel, String value);

    public void writeInt(int channel, int value);

    public void writeByte(int channel, int value);

    /**
     * Returns a raw DataOutput for the channel, alongside the typed helpers writeUTF, writeInt and
     * writeByte.
     */
    public DataOutput openOutput(int channel);

    public DataInput openInput(int channel);

    public void setPosition(int channel, int position);

    public void closeChannels();

    public void closeChannel(int channel);

    /**
     * The read flag picks the direction in which the named store is opened for this channel.
     */
    public void openChannel(int channel, String name, boolean read);

    public void list(String line);

    public void printError(String message);
}
