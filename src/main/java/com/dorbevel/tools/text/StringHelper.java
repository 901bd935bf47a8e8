/*
 * The general replaceAll walks the text once, looking up every {key} in a ReplaceMap. The array
 * and Map versions only adapt their values into a ReplaceMap and return the source unchanged when
 * given null values. isEmpty and equals are null-safe string checks.
 */
package com.dorbevel.tools.text;

import java.util.Map;

public class StringHelper
{
	/**
	 * Liefert den Wert zu einem Platzhalter oder null, wenn es keinen gibt.
	 */
	public static interface ReplaceMap
	{
		String get( String key );
	}
	
	
	public static boolean isEmpty( String value )
	{
		return value == null || value.length() == 0;
	}
	
	
	public static boolean equals( String a, String b )
	{
		return a == null ? b == null : a.equals( b );
	}
	
	
	/**
	 * Ersetzt jeden Platzhalter {key} durch seinen Wert. Ein Platzhalter ohne Wert bleibt stehen
	 * oder wird entfernt, wenn removeUnknown gesetzt ist.
	 */
	public static String replaceAll( String source, ReplaceMap values, boolean removeUnknown )
	{
		if( source == null || values == null )
			return source;
		
		StringBuilder result = new StringBuilder();
		int pos = 0;
		int start;
		// Each pass finds the next '{' from pos and the first '}' after it. Everything between
		// them is the key, so "{a{b}" asks for the key "a{b".
		while( ( start = source.indexOf( '{', pos ) ) >= 0 )
		{
			int end = source.indexOf( '}', start + 1 );
			// A '{' with no closing '}' ends the scan, and the rest is copied unchanged.
			if( end < 0 )
				break;
			
			String value = values.get( source.substring( start + 1, end ) );
			result.append( source, pos, start );
			if( value != null )
				result.append( value );
			else if( !removeUnknown )
				result.append( source, start, end + 1 );
			// Scanning resumes after the placeholder, so inserted values are never scanned again.
			// For example, "a{1}b{x}" with values {"V"} gives "aVb{x}", or "aVb" when
			// removeUnknown is set.
			pos = end + 1;
		}
		return result.append( source.substring( pos ) ).toString();
	}
	
	
	/**
	 * {1} ist der erste Wert.
	 */
	public static String replaceAll( String source, final String[] values, boolean removeUnknown )
	{
		if( values == null )
			return source;
		
		return replaceAll( source, new ReplaceMap()
		{
			@Override
			public String get( String key )
			{
				// A non-numeric key parses to 0 and so to index -1, giving null. "{1}" gives
				// values[0], and "{0}" or an index past the end counts as unknown.
				int index = ParseHelper.parseInt( key, 0 ) - 1;
				return index < 0 || index >= values.length ? null : values[ index ];
			}
		}, removeUnknown );
	}
	
	
	public static String replaceAll( String source, final Map<String, String> values, boolean removeUnknown )
	{
		if( values == null )
			return source;
		
		return replaceAll( source, new ReplaceMap()
		{
			@Override
			public String get( String key )
			{
				// A key mapped to null counts as unknown, just like a missing key.
				return values.get( key );
			}
		}, removeUnknown );
	}
}
