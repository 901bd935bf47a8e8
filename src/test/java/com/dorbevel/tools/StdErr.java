/*
 * capture swaps System.err for a UTF-8 PrintStream over a byte buffer and runs main. It puts the
 * old stream back in finally, even when main throws. Only then does it decode the captured bytes
 * as UTF-8.
 */
package com.dorbevel.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a program's main prints to System.err.
 */
public class StdErr
{
    public interface Main
    {
        void run() throws Exception;
    }

    public static String capture(Main main) throws Exception
    {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer right away.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try
        {
            main.run();
        }
        finally
        {
            System.setErr(old);
        }
        // This is reached only when main returns normally. If main throws, the exception
        // propagates and the captured text is lost.
        return err.toString("UTF-8");
    }
}
