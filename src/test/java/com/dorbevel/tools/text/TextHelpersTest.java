/*
 * Exercises the small text helpers of this package through their static methods, mostly by
 * comparing exact output strings. Command-line main methods are run through StdErr.capture, and
 * their captured text is compared after trimming. ExcelCSVWriter and Format are checked for
 * German-style numbers and dates, including a run on four threads where every result must match
 * its expected text. ExceptionHelper is checked for full and partial stack traces and for messages
 * that quote the surrounding input text.
 */
package com.dorbevel.tools.text;

import static org.junit.Assert.*;

import com.dorbevel.tools.StdErr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TextHelpersTest
{
    @Test
    public void passwordGenerators() throws Exception
    {
        String main = StdErr.capture(() -> PasswordGenerator.main(new String[0])).trim();
        assertTrue(main, main.matches("([bcdfghkmnpqrstvwxzBCDFGHKMNPQRSTVWXZ][aeouAEU2-9]){10}"));
        assertTrue(PasswordGenerator.getRandomPassword(30, "ab").matches("[ab]{30}"));
        String secure = PasswordGenerator.createRandomSecurePassword(12, 4);
        assertEquals(12, secure.length());
        // With a length of 12 and 4 non-letters requested, 12 - 4 = 8 letters remain.
        assertEquals(8, secure.replaceAll("[^a-zA-Z]", "").length());
        // Asking for 9 non-letters in a 5-character password yields 5 non-letters, so the count is
        // capped at the length.
        assertEquals(5, PasswordGenerator.createRandomSecurePassword(5, 9).replaceAll("[a-zA-Z]", "").length());
    }

    @Test
    public void caseConversions() throws Exception
    {
        assertEquals("dasIstMeinTest", StdErr.capture(() -> CaseHelper.main(new String[0])).trim());
        assertEquals("das-ist-mein-test", CaseHelper.camelCaseToDash("DasIstMeinTest"));
        assertEquals("my_value", CaseHelper.camelCaseToUnderscore("myValue"));
        assertEquals("myValueX", CaseHelper.underscoreToCamelCase("my_value_x"));
    }

    @Test
    public void htmlEntities() throws Exception
    {
        assertEquals("Hallo \"du!", StdErr.capture(() -> HTMLEntities.main(new String[0])).trim());
        // Known entities are decoded, but "&x&y;" and the lone "c;" stay as written. The next
        // check shows that an entity without its closing semicolon is also left alone.
        assertEquals("a &amp; \"b\" &x&y; c;", HTMLEntities.replaceAllEntities("a &amp; &quot;b&quot; &x&y; c;"));
        assertEquals("open &quot", HTMLEntities.replaceAllEntities("open &quot"));
    }

    @Test
    public void unicodeRotate()
    {
        // rotate reverses the text and maps each character to an upside-down form. "(up9)" read
        // backwards is ")9pu(", which becomes "(6dn)" because 9 turns into 6, p into d, u into n,
        // and the brackets swap.
        assertEquals("\u00a1o\u0283\u0283\u0250H", UnicodeRotateHelper.rotate("Hallo!"));
        assertEquals("(6dn)", UnicodeRotateHelper.rotate("(up9)"));
    }

    @Test
    public void excelCsv() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ExcelCSVWriter csv = new ExcelCSVWriter(bytes);
        // Fields are joined by ';' and each line ends with "\r\n". Every string field here comes
        // out quoted, an inner quote is doubled, and a "\r\n" inside a field becomes a bare "\n".
        csv.writeln("a\"b", "€ä", "x\r\ny");
        // There are eight fields on this line: null, number, timestamp, date, time, two skipped
        // fields and a null number. Both nulls write empty fields, so the line ends in ";;;"
        // before the line break.
        csv.write((String) null);
        // Numbers are written with a decimal comma. Timestamps use "dd.MM.yyyy HH:mm:ss", and
        // dates and times use the matching halves of that pattern.
        csv.write(new BigDecimal("1234.5"));
        csv.write(Timestamp.valueOf("2024-03-05 07:08:09"));
        csv.write(java.sql.Date.valueOf("2024-03-05"));
        csv.write(Time.valueOf("07:08:09"));
        csv.skip(2);
        csv.write((Number) null);
        csv.newline();
        csv.close();
        assertEquals("\"a\"\"b\";\"€ä\";\"x\ny\"\r\n;1234,5;05.03.2024 07:08:09;05.03.2024;07:08:09;;;\r\n",
            new String(bytes.toByteArray(), "cp1252"));
        // The output is in cp1252, so the euro sign is the single byte 0x80. It sits at index 8,
        // after the seven bytes `"a""b";"` that precede it.
        assertEquals((byte) 0x80, bytes.toByteArray()[8]);
    }

    @Test
    public void formatObject()
    {
        // Doubles and floats are printed without an exponent or trailing zeros, so 1e20 gives all
        // 21 digits.
        assertEquals("0.1", Format.formatObject(0.1));
        assertEquals("1", Format.formatObject(1.0));
        assertEquals("100000000000000000000", Format.formatObject(1e20));
        assertEquals("0.1", Format.formatObject(0.1f));
        assertEquals("-2.5", Format.formatObject(-2.50));
        assertEquals("", Format.formatObject(null));
        assertEquals("05.03.2024", Format.formatObject(java.sql.Date.valueOf("2024-03-05")));
        // Unlike the CSV writer, formatObject drops the seconds of a Timestamp and a Time.
        assertEquals("05.03.2024 07:08", Format.formatObject(Timestamp.valueOf("2024-03-05 07:08:09")));
        assertEquals("07:08", Format.formatObject(Time.valueOf("07:08:09")));
        assertEquals("1.234,50", Format.formatGermanNumber(1234.5));
        // replace(',', '.') keeps these checks independent of the decimal separator. -1536 / 1024
        // = -1.5 gives "-1.5 kB", and 999 stays below the kB step.
        assertEquals("999 Byte", Format.formatXBytes(999).replace(',', '.'));
        assertEquals("-1.5 kB", Format.formatXBytes(-1536).replace(',', '.'));
    }

    @Test
    public void datesFormatOnSeveralThreadsAtOnce() throws Exception
    {
        // each thread has a date and a writer of its own; Format is shared by all
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++)
        {
            // Builds the dates 1990-02-10, 1997-03-12, 2004-04-14 and 2011-05-16. The string
            // concatenation only yields valid dates while t stays below 4.
            final java.sql.Date date = java.sql.Date.valueOf((1990 + 7 * t) + "-0" + (t + 2) + "-1" + (2 * t));
            // The expected text comes from a SimpleDateFormat created here, so it does not depend
            // on Format.
            final String expected = new SimpleDateFormat("dd.MM.yyyy").format(date);
            threads[t] = new Thread(() -> {
                // Failures are collected instead of asserted inside the thread. An AssertionError
                // thrown on another thread would not fail the JUnit test.
                for (int i = 0; i < 5000; i++)
                {
                    try
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ExcelCSVWriter csv = new ExcelCSVWriter(bytes);
                        csv.write(date);
                        csv.close();
                        String written = new String(bytes.toByteArray(), "cp1252");
                        String formatted = Format.formatDate(date);
                        if (!written.equals(expected) || !formatted.equals(expected))
                            wrong.add(written + " " + formatted);
                    }
                    catch (Exception ex)
                    {
                        wrong.add(ex.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        // The message carries both the failure count and the first wrong value.
        assertTrue(wrong.size() + " wrong, first: " + (wrong.isEmpty() ? "" : wrong.get(0)), wrong.isEmpty());
    }

    /**
     * Throwing from a method of its own puts a TextHelpersTest.thrower frame into the trace, which
     * the partial-trace pattern below looks for.
     */
    private static void thrower() throws IOException
    {
        throw new IOException("kaputt", new IllegalStateException("cause"));
    }

    @Test
    public void exceptionHelper() throws Exception
    {
        IOException ex = null;
        try
        {
            thrower();
        }
        catch (IOException caught)
        {
            ex = caught;
        }
        assertTrue(ExceptionHelper.getStackTrace(ex).contains("Caused by: java.lang.IllegalStateException: cause"));
        // The expected form is the simple class name, then the message, then the first frame's
        // file and line in brackets, with no space before the bracket.
        assertTrue(ExceptionHelper.exceptionToString(ex), ExceptionHelper.exceptionToString(ex).startsWith("IOException: kaputt(TextHelpersTest.java:"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With this class as the boundary, the partial trace keeps the thrower frame, replaces the
        // remaining frames with "... (n lines skipped)" and still prints the cause.
        ExceptionHelper.printPartialStackTrace(ex, TextHelpersTest.class, new PrintStream(out, true));
        String partial = out.toString();
        assertTrue(partial, partial.matches("(?s)java.io.IOException: kaputt\\R\\t[^\\n]*TextHelpersTest.thrower[^\\n]*\\R\\t\\.\\.\\. \\(\\d+ lines skipped\\)\\RCaused by: java.lang.IllegalStateException: cause\\R.*"));

        String text = "l1\nl2\nl3\n\tab cd\nl5\n";
        RuntimeException debug = ExceptionHelper.createDebugExceptionWithTextContext(new RuntimeException("bad"), text.getBytes("UTF-8"), "UTF-8", 4, 5);
        assertEquals("bad\nl1\nl2\nl3\n\tab cd\n\t~~^ bad\n", debug.getMessage());
        assertEquals("bad", ExceptionHelper.createDebugExceptionWithTextContext(new RuntimeException("bad"), "one line", 3, 1).getMessage());
    }
}
