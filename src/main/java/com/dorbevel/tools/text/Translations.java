/*
 * Keeps a single flat key-to-text map, with no language level, filled from XML files and read
 * through get, which falls back to the key itself. loadTranslations records the file URLs and
 * calls reloadTranslations. At most every 500 ms, reloadTranslations compares file timestamps and,
 * on any change, clears the map and reloads all files. The get overloads that take values replace
 * 1-based numbered placeholders, or named ones from a map.
 */
package com.dorbevel.tools.text;

import com.dorbevel.tools.config.Configuration;
import com.dorbevel.tools.config.ConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Translations
{
	/**
	 * A raw map from keys to values; translate casts each value to String.
	 */
	protected static final Map translations = new HashMap();
	
	
	/**
	 * Copies entries in and replaces existing keys; a later reload clears these entries along with
	 * the ones from files.
	 */
	public synchronized static void addTranslations( Map translations )
	{
		Translations.translations.putAll( translations );
	}
	
	
	public synchronized static void addTranslation( String key, String value )
	{
		translations.put( key, value );
	}
	
	
	public synchronized static boolean loadTranslationFromXML( URL translations )
	{
		if( translations == null )
			return false;
		
		Logger.getLogger( "translations" ).info( "Loading translations from " + translations );

		try
		{
			InputStream in = translations.openStream();

			try
			{
				// Each text element contributes its key attribute and its own value; repeated keys
				// and later files overwrite earlier ones.
				Configuration[] texts = ConfigurationHelper.read( in ).getChildren( "text" );
				for( int i = 0; i < texts.length; i++ )
					Translations.translations.put( texts[ i ].getAttribute( "key" ), texts[ i ].getValue() );

				return true;
			}
			finally
			{
				in.close();
			}
		}
		catch( Exception ex )
		{
			Logger.getLogger( "translations" ).log( Level.SEVERE, "Unable to load translations", ex );
		}

		return false;
	}

	
	protected static URL[] translationUrls;
	protected static long[] translationUrlTS;
	protected static long nextReloadCheck;
	
	public static void loadTranslations( URL base, String[] paths )
	{
		translationUrls = new URL[ paths.length ];
		for( int i = 0; i < paths.length; i++ )
		{
			try
			{
				translationUrls[ i ] = new URL( base, paths[ i ] );
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
			}
		}
		
		// Fresh zeroed timestamps mark every file as unloaded, so the first reload loads them all.
		translationUrlTS = new long[ translationUrls.length ];
		nextReloadCheck = 0;
		
		reloadTranslations();
	}
	

	public static void loadTranslations( URL[] translationUrls )
	{
		// Keeps the caller's array, not a copy, so later changes to that array affect reloads.
		Translations.translationUrls = translationUrls;
		
		translationUrlTS = new long[ translationUrls.length ];
		nextReloadCheck = 0;
		
		reloadTranslations();
	}

	
	public synchronized static void reloadTranslations()
	{
		if( translationUrls == null )
			return;
		
		if( System.currentTimeMillis() < nextReloadCheck )
			return;
		
		nextReloadCheck = System.currentTimeMillis() + 500L;
		
		boolean changed = false;
		
		for( int i = 0; i < translationUrls.length; i++ )
		{			
			// A timestamp of 0 means never loaded or failed, and it always triggers a full reload.
			if( translationUrlTS[ i ] == 0 || translationUrlTS[ i ] != getTimestamp( translationUrls[ i ] ) )
			{
				changed = true;
				break;
			}
		}
				
		if( !changed )
			return;
		
		translations.clear();
		
		for( int i = 0; i < translationUrls.length; i++ )
		{
			if( loadTranslationFromXML( translationUrls[ i ] ) )
				translationUrlTS[ i ] = getTimestamp( translationUrls[ i ] );
			else
				translationUrlTS[ i ] = 0;
		}		
	}
	
	
	/**
	 * Only file URLs have a timestamp; other URLs, and files with no positive lastModified, give
	 * -1. After a successful load such a URL stores -1, which then matches every later check, so
	 * it reloads only when another file changes.
	 */
	protected static long getTimestamp( URL url )
	{
		if( !"file".equals( url.getProtocol() ) )
			return -1;
		
		long ts = new File( url.getFile() ).lastModified();
		if( ts <= 0 )
			return -1;
		
		return ts;
	}
	
	
	protected synchronized static String translate( String key )
	{
		return ( String )translations.get( key );
	}

	
	/**
	 * Missing keys are logged and the key itself is returned, so the result is never null for a
	 * non-null key.
	 */
	public static String get( String key )
	{
		String translation = translate( key );
		
		if( translation == null )
			Logger.getLogger( "translations" ).warning( "Missing translation for key '" + key + "'" );
		
		return translation != null ? translation : key;
	}
	
	
	public static String get( String key, String value1 )
	{
		return get( key, new String[] { value1 } );
	}
	
	
	public static String get( String key, String value1, String value2 )
	{
		return get( key, new String[] { value1, value2 } );
	}
	
	
	public static String get( String key, String value1, String value2, String value3 )
	{
		return get( key, new String[] { value1, value2, value3 } );
	}

	/**
	 * Placeholders are numbered from 1: with values {"a","b"}, "1" yields "a", while "3" and
	 * non-numeric names yield null. Because get(key) may return the key itself, placeholders in a
	 * missing key are filled too.
	 */
	public static String get( String key, final String[] values )
	{
		String translation = get( key );
		
		return StringHelper.replaceAll( translation, new StringHelper.ReplaceMap()
		{
			@Override
			public String get( String key )
			{
				try
				{
					int index = Integer.parseInt( key ) - 1;
					if( index < 0 || index >= values.length )
						return null;
										
					return values[ index ];
				}
				catch( NumberFormatException ex )
				{
					return null;
				}
			}

		}, false );
	}
		
	
	public static String get( String key, Map values )
	{
		String translation = get( key );
		
		return StringHelper.replaceAll( translation, values, false );
	}

}
