/*
 * Each number parser trims and parses the text and catches RuntimeException. This way null text (a
 * NullPointerException from trim) and malformed text (a NumberFormatException) both give the
 * default. The three SQL parsers share parseDate, which gives null for null or unparsable text.
 * They then wrap its milliseconds in the java.sql type asked for, or return the default.
 */
package com.dorbevel.tools.text;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Parst Texte; null oder ein nicht lesbarer Text ergibt den Standardwert.
 */
public class ParseHelper
{
	public static int parseInt( String text, int defaultValue )
	{
		try
		{
			// For example " 42 " gives 42, while "4.2" or "3000000000" (outside the int range)
			// gives the default.
			return Integer.parseInt( text.trim() );
		}
		catch( RuntimeException ex )
		{
			return defaultValue;
		}
	}
	
	
	public static long parseLong( String text, long defaultValue )
	{
		try
		{
			return Long.parseLong( text.trim() );
		}
		catch( RuntimeException ex )
		{
			return defaultValue;
		}
	}
	
	
	public static float parseFloat( String text, float defaultValue )
	{
		try
		{
			// Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity", so these do
			// not fall back to the default.
			return Float.parseFloat( text.trim() );
		}
		catch( RuntimeException ex )
		{
			return defaultValue;
		}
	}
	
	
	public static double parseDouble( String text, double defaultValue )
	{
		try
		{
			return Double.parseDouble( text.trim() );
		}
		catch( RuntimeException ex )
		{
			return defaultValue;
		}
	}
	
	
	public static boolean parseBoolean( String text, boolean defaultValue )
	{
		// There is no trim here: " true" gives the default. null matches neither string, because
		// equalsIgnoreCase(null) is false.
		if( "true".equalsIgnoreCase( text ) )
			return true;
		if( "false".equalsIgnoreCase( text ) )
			return false;
		return defaultValue;
	}
	
	
	public static Timestamp parseSqlTimestamp( String text, String pattern, Timestamp defaultValue )
	{
		java.util.Date date = parseDate( text, pattern );
		return date == null ? defaultValue : new Timestamp( date.getTime() );
	}
	
	
	public static Date parseSqlDate( String text, String pattern, Date defaultValue )
	{
		java.util.Date date = parseDate( text, pattern );
		return date == null ? defaultValue : new Date( date.getTime() );
	}
	
	
	public static Time parseSqlTime( String text, String pattern, Time defaultValue )
	{
		java.util.Date date = parseDate( text, pattern );
		return date == null ? defaultValue : new Time( date.getTime() );
	}
	
	
	protected static java.util.Date parseDate( String text, String pattern )
	{
		if( text == null )
			return null;
		try
		{
			// A new SimpleDateFormat per call, lenient by default. "32.01.2024" with "dd.MM.yyyy"
			// rolls over to 1 February, and text after a full match, as in "05.03.2024x", is
			// ignored.
			return new SimpleDateFormat( pattern ).parse( text );
		}
		catch( ParseException ex )
		{
			return null;
		}
	}
}
