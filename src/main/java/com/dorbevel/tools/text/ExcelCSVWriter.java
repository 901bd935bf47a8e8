/*
 * Writes semicolon-separated rows: quoted text, numbers with a German decimal comma, and dates as
 * dd.MM.yyyy. The first flag records whether the current row has a field yet, so every write or
 * skip puts ";" before each field but the first. newline ends the row with CRLF, flushes and
 * resets the flag. Null values become empty fields through skip, as do empty strings in
 * write(String), which keeps the columns aligned.
 */
package com.dorbevel.tools.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExcelCSVWriter
{
    protected final PrintWriter out;
    /**
     * True at the start of each row, until the first field is written.
     */
    protected boolean first;

    public ExcelCSVWriter(File out) throws IOException
    {
        this(out, "cp1252");
    }

    public ExcelCSVWriter(OutputStream out) throws IOException
    {
        this(out, "cp1252");
    }

    public ExcelCSVWriter(File out, String encoding) throws IOException
    {
        this(new FileOutputStream(out), encoding);
    }

    public ExcelCSVWriter(OutputStream out, String encoding) throws IOException
    {
        // Autoflush is off, so bytes reach the stream on newline, close or a full buffer.
        // PrintWriter does not throw on write errors, so callers use checkError.
        this.out = new PrintWriter(new OutputStreamWriter(out, encoding), false);
        first = true;
    }

    public boolean checkError()
    {
        return out.checkError();
    }


    public void newline()
    {
        out.print('\r');
        out.print('\n');
        out.flush();
        first = true;
    }

    /**
     * Emits one empty field: nothing at row start and ";" otherwise. Mid-row, skip(3) writes
     * ";;;".
     */
    public void skip()
    {
        if (first)
            first = false;
        else
            out.print(';');
    }

    public void skip(int count)
    {
        for (int i = 0; i < count; i++)
            skip();
    }

    /**
     * Wraps the value in quotes and doubles embedded quotes, so a"b becomes "a""b". CR is dropped,
     * so line breaks inside a field are LF only. An empty string gives an empty field, not "".
     */
    public void write(String fieldValue)
    {
        if (fieldValue == null || fieldValue.length() == 0)
        {
            skip();
            return;
        }

        if (first)
            first = false;
        else
            out.print(';');

        out.print('\"');

        if (fieldValue != null)
        {
            char chars[] = fieldValue.toCharArray();

            for (char c : chars)
            {
                switch (c)
                {
                    case '\"':
                        out.write('\"');
                        out.write('\"');
                        break;
                    case '\r':
                        break;
                    default:
                        out.write(c);
                }
            }

        }

        out.print('\"');
    }

    /**
     * Writes the data unquoted and unescaped, so it must contain no ";" or line break; it is used
     * for formatted numbers and dates.
     */
    protected void writeRaw(String data)
    {
        if (data == null)
        {
            skip();
            return;
        }

        if (first)
            first = false;
        else
            out.print(';');

        out.print(data);
    }


    /**
     * The German locale gives a comma decimal separator, and with grouping off 1234.5 becomes
     * "1234,5". Each writer has formatters of its own, because they are not thread-safe.
     */
    protected NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
    protected DateFormat dfDate;
    protected DateFormat dfTime;
    protected DateFormat dfDateTime;

    {
        // Allows no fraction digits and has no grouping: 3 gives "3", 2.5 gives "2,5", and the
        // default maximum of three digits turns 1.23456 into "1,235".
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);

        dfDate = new SimpleDateFormat("dd.MM.yyyy");
        dfTime = new SimpleDateFormat("HH:mm:ss");
        dfDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    public void write(Number n)
    {
        if (n == null)
            skip();
        else
            writeRaw(nf.format(n));
    }

    public void write(java.sql.Date date)
    {
        writeDate(date);
    }

    public void write(java.sql.Time time)
    {
        writeTime(time);
    }

    public void write(java.sql.Timestamp datetime)
    {
        writeDateTime(datetime);
    }

    public void writeDate(java.util.Date date)
    {
        if (date == null)
            skip();
        else
            writeRaw(dfDate.format(date));
    }

    public void writeTime(java.util.Date time)
    {
        if (time == null)
            skip();
        else
            writeRaw(dfTime.format(time));
    }

    public void writeDateTime(java.util.Date datetime)
    {
        if (datetime == null)
            skip();
        else
            writeRaw(dfDateTime.format(datetime));
    }

    /**
     * The two fixed parameters keep a single-argument write("x") bound to write(String) and not to
     * this overload.
     */
    public void write(String fieldValue1, String fieldValue2, String ... fieldValues)
    {
        write(fieldValue1);
        write(fieldValue2);
        for (String s : fieldValues)
            write(s);
    }

    public void writeln(String fieldValue1, String fieldValue2, String ... fieldValues)
    {
        write(fieldValue1);
        write(fieldValue2);
        for (String s : fieldValues)
            write(s);
        newline();
    }

    /**
     * Writes no final CRLF, so an unfinished row is left as it stands.
     */
    public void close()
    {
        out.flush();
        out.close();
    }

}
