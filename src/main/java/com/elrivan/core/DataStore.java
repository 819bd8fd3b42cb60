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
     * No method here declares a checked exception. An implementation can therefore only report a
     * failure with an unchecked exception such as CalcException.
     */
    public String getName2(int id);
    
    public int recordSize(int id);

    public void setLabel(String label, String damp);

    public void drawString(String text, int x, int y, int anchor, int font);

    public void drawText(String text, int x, int y);

    public void drawLine(int x1, int y1, int x2, int y2);

    public void drawArc(int x1, int y1, int x2, int y2, int style, int sweep);

    public void fillArc(int x1, int y1, int x2, int y2, int style, int sweep);

    public void fillPolygon(int x, int y, int w, int h, int n, int m);

    public void drawPolygon(int x, int y, int w, int h, int n, int m);

    public void drawImage(String text, int x, int y);

    public void drawRoundRect(int x1, int y1, int x2, int y2, int x3, int y3);
    
    public void setTitle(String string);

    public void drawLabel(String label, int x, int y);

    public int indexOf(String text);

    public int lengthOf(String text);

    public int getHeight2();

    public int getWidth2();

    public int getX();

    public int getY();

    public int getDepth();

    public int getColor();

    public int getSize();

    public void drawRect(int x1, int y1, int x2, int y2);

    public void fillRect(int x1, int y1, int x2, int y2);

    public void setPixel(int x, int y, int style);

    public int getCount();

    public int getMode();

    public int getAnchor();

    public int getFont();

    public int getStyle();

    public int getBackground();

    public int compareStrings(String a, String b);

    /**
     * Returns a java.util.Enumeration, so callers walk it with hasMoreElements and nextElement.
     */
    public Enumeration listKeys(String string);

    public String getValue(String key, String def);

    public void flush();

    public String formatRow(String key, String value, String type, String search, String dateformat, int checknumeric, int utf8);

    public int getYear(Date date);

    public int getMonth(Date date);

    public int getHour(Date date);

    public int getMinute(Date date);

    public int getSecond(Date date);

    public int countMatches(String key, String search, String dateformat, String locale, String[] patterns, int header);

    public Date findDate(String key, String search, String dateformat, String locale, Date defaultDate, int periodsOnly);

    public int indexAt(String key, String search, String dateformat, String locale, int removeHeader, int offset, int count);

    public int lookup(String key, String search, String dateformat, String locale, String pattern);

    public int getDay(Date date);

    public int getWeekday(Date date);

    public int getFieldType(int field);

    public int getRowCount(int id);

    public void setName(String string);

    public void close();

    public void setRecordName(int row, String date);

    public void moveRecord(int row, int index);

    public void swapRecords(int row, int index);

    /**
     * Values written through this DataOutput must be read back through openInput's DataInput in
     * the same order and with the same types. The read and write methods of both streams declare
     * IOException, which callers must handle.
     */
    public DataOutput openOutput(int index);

    public DataInput openInput(int index);

    public void resize(int index, int newSize);

    public void sync();

    public void removeRecord(int recordNumber);

    public void setFlag(int flag, String value, boolean others);

    public void createStore(String string);

    public void deleteStore(String string);
}
