package com.dorbevel.tools.text;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExceptionHelper
{
    /**
     * The platform default charset is used both when printing and when converting back to a
     * string.
     */
    public static String getStackTrace(Throwable th)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream pOut = new PrintStream(out);

        th.printStackTrace(pOut);

        pOut.flush();
        pOut.close();

        return out.toString();
    }

    /**
     * Prints partial stacktraces.
     *
     * This method tries to print relevant stacktrace elements only.
     * Each stacktrace up to the first element that it's classname is
     * equals to 'referenceClass' it's classname will be printed.
     *
     * This feature is usefull when printing stacktraces of internal
     * exceptions.
     */
    public static void printPartialStackTrace(Throwable th, Class referenceClass,    PrintStream out)
    {
        // Prints frames up to and including the first frame of referenceClass, or the whole trace
        // if no frame matches. Causes are printed recursively with the same cutoff.
        if (th == null)
            return;

        final String refClassName = referenceClass.getName();

        out.println(th.toString());
        StackTraceElement[] sts = th.getStackTrace();
        for (int i = 0; i < sts.length; i++)
        {
            final StackTraceElement st = sts[i];
            out.println("\t" + st.toString());

            if (st.getClassName().equals(refClassName))
            {
                // With 10 frames and a match at index 3, the remaining 6 are reported as skipped.
                final int left = sts.length - i - 1;
                if (left > 0)
                    out.println("\t... (" + left + " lines skipped)");
                break;
            }
        }


        if (th.getCause() != null)
        {
            out.print("Caused by: ");
            printPartialStackTrace(th.getCause(), referenceClass, out);
        }
    }

    /**
     * Produces the simple class name, the message (the text "null" when there is none) and the
     * file and line of the first frame outside the listed packages. For example, "IOException:
     * x(Foo.java:12)". If no frame qualifies, only the name and message remain.
     */
    public static String exceptionToString(Throwable th)
    {
        String ret = th.getClass().getName();
        int pos = ret.lastIndexOf(".");
        if (pos > -1)
            ret = ret.substring(pos + 1);

        ret += ": " + th.getMessage();

        StringWriter strw = new StringWriter();
        th.printStackTrace(new PrintWriter(strw, true));

        // The frames of "Caused by" sections are searched too, because the whole printed trace is
        // tokenized.
        StringTokenizer st = new StringTokenizer(strw.toString(), "\n\r");
        while (st.hasMoreTokens())
        {
            String line = st.nextToken().trim();
            if (!line.startsWith("at "))
                continue;

            if (line.startsWith("at java.")
                || line.startsWith("at sun.")
                || line.startsWith("at com.sun.")
                || line.startsWith("at org.w3c.")
                || line.startsWith("at org.xml.")
                || line.startsWith("at org.apache.")
                || line.startsWith("at net.sf.")
                || line.startsWith("at org.hibernate.")
                || line.startsWith("at com.dorbevel.eclipseplugins.")
               )
                continue;

            /*
            * This is the first line in the callstack that does not come from
            * one of the skipped packages, so we use only this line for the
            * exception output. Only the part starting at the file name and
            * line number is appended.
            */
            pos = line.indexOf("(");
            if (pos > -1)
                ret += line.substring(pos);
            else
                ret += line;
            break;
        }

        return ret;
    }

    /**
     * Adds information about a position in the specified data to the
     * message of an exception.
     *
     * The message is extended by up to 5 lines before the specified
     * line-number, the target line itself and a marker line with an arrow
     * to the target offset. In the marker line the characters before the
     * target offset are replaced with '~', tabs are copied to make sure
     * that the position will be aligned into different tab-widths.
     *
     * @param originalException is modified and returned.
     * @param text the text the position refers to
     * @param lineNumber line counter that is beginning with 1, not 0.
     * @param columnNumber character position that is beginning with 1, not 0.
     * @return the modified exception that is specified in originalException
     */
    public static <T extends Throwable> T createDebugExceptionWithTextContext(T originalException, String text, int lineNumber, int columnNumber)
    {
        try
        {
            BufferedReader in = new BufferedReader(new StringReader(text));

            List<String> linesBefore = new ArrayList<String>();
            List<String> linesAfter = new ArrayList<String>();
            String targetLine = null;

            String line = null;
            int currentLine = 1;
            // For lineNumber 8, firstLine is 3, so lines 3 to 7 (five lines) are kept before the
            // target.
            final int firstLine = (lineNumber - 5);
            final int lastLine = lineNumber;

            while  ((line = in.readLine()) != null)
            {
                if  (currentLine == lineNumber)
                    targetLine = line;
                else if (currentLine > lineNumber)
                    linesAfter.add(line);
                else if (currentLine >= firstLine)
                    linesBefore.add(line);

                currentLine++;
                // Reading stops right after the target line, so linesAfter always stays empty.
                if  (currentLine > lastLine)
                    break;
            }

            // If the text has fewer lines than lineNumber, the message is left unchanged.
            if (targetLine != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(originalException.getMessage()).append("\n");
                for (String l : linesBefore)
                    sb.append(l).append("\n");

                sb.append(targetLine).append("\n");
                // columnNumber 4 gives two fill characters, which makes '^' the third character of
                // the marker line. Tabs are copied so the marker lines up at any tab width.
                for (int i = 0; i < (columnNumber - 2); i++)
                {
                    char c;
                    if (targetLine.length() > i && (c = targetLine.charAt(i)) == '\t')
                        sb.append("\t");
                    else
                        sb.append("~");
                }
                sb.append("^ ").append(originalException.getMessage()).append("\n");

                for (String l : linesAfter)
                    sb.append(l).append("\n");

                // Throwable offers no setter for its message after construction, so the private
                // field is written by reflection. If access is refused, the catch below prints the
                // error and the exception is returned unchanged.
                Field messageField = Throwable.class.getDeclaredField("detailMessage");
                messageField.setAccessible(true);
                messageField.set(originalException, sb.toString());
            }

            return originalException;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return originalException;
    }

    /**
     * @see #createDebugExceptionWithTextContext(java.lang.Throwable, java.lang.String, int, int)
     */
    public static <T extends Throwable> T createDebugExceptionWithTextContext(T originalException, byte[] text, String encoding, int lineNumber, int columnNumber)
    {
        // Falls back to the platform default charset when encoding is null or unsupported.
        if (encoding != null)
        {
            try
            {
                return createDebugExceptionWithTextContext(originalException, new String(text, encoding), lineNumber, columnNumber);
            }
            catch (UnsupportedEncodingException ignore) {}
        }

        return createDebugExceptionWithTextContext(originalException, new String(text), lineNumber, columnNumber);
    }
}
