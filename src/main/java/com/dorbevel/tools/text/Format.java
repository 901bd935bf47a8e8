/*
 * Turns values into display strings: sql date and time types with German-style patterns, Double
 * and Float as plain decimals, byte counts with size units, and doubles with German separators.
 * Null values give "". The static date formats are shared, and every method that uses them holds
 * the class lock.
 */
package com.dorbevel.tools.text;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Format
{
    // The shared date formats are not thread-safe, so the methods that use them are synchronized.
    protected static final DateFormat FMT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    protected static final DateFormat FMT_DATETIME = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    protected static final DateFormat FMT_TIME = new SimpleDateFormat("HH:mm");

    /**
     * java.sql.Date, Timestamp and Time are separate subclasses of java.util.Date, so the order of
     * checks does not matter. A plain java.util.Date matches none of them and goes to
     * String.valueOf.
     */
    public static synchronized String formatObject(Object o)
    {
        if (o == null)
            return "";

        if (o instanceof Date)
            return FMT_DATE.format((Date)o);

        if (o instanceof Timestamp)
            return FMT_DATETIME.format((Timestamp)o);

        if (o instanceof Time)
            return FMT_TIME.format((Time)o);
        
        // The shortest decimal that stands for the value, without exponent: 0.1 gives "0.1",
        // 1.0 gives "1" and 1e20 gives "100000000000000000000".
        if (o instanceof Double || o instanceof Float)
            return new BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
        
        return String.valueOf(o);
    }

    public static synchronized String formatDate(java.util.Date date)
    {
        if (date == null)
            return "";

        return FMT_DATE.format(date);
    }

    public static synchronized String formatDateTime(java.util.Date date)
    {
        if (date == null)
            return "";

        return FMT_DATETIME.format(date);
    }

    public static synchronized String formatTime(java.util.Date date)
    {
        if (date == null)
            return "";

        return FMT_TIME.format(date);
    }

    private final static String[] units = { "Byte", "kB", "MB", "GB"  };
    /**
     * Divides by 1024 while the value is above 999.9, stopping at GB. 1536 gives 1.5 kB, and 1000
     * gives 0.977, shown as "1 kB". The sign is removed for the loop and restored after it, so
     * -2048 gives "-2 kB". The default locale sets the decimal separator.
     */
    public static String formatXBytes(long bytes)
    {
        double bt = bytes;
        int unit = 0;

        boolean negative = false;
        if(bt < 0)
        {
            bt *= -1;
            negative = true;
        }

        while (unit + 1 < units.length && (bt > 999.9))
        {
            unit++;
            bt /= 1024;
        }

        if(negative)
            bt *= -1;

        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);

        return nf.format(bt) + " " + units[unit];
    }

    public static String formatGermanNumber(double number)
    {
        return formatGermanNumber(number, 2, 2);
    }

    /**
     * Locale.GERMAN groups thousands with "." and uses "," for decimals: 1234.5 with the 2/2
     * default gives "1.234,50".
     */
    public static String formatGermanNumber(double number, int minFractions, int maxFractions)
    {
        NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
        nf.setMaximumFractionDigits(maxFractions);
        nf.setMinimumFractionDigits(minFractions);
        return nf.format(number);

    }
}
