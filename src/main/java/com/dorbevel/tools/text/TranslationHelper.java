/*
 * Looks up translated strings by language and key in a static map filled from XML files, then
 * fills numbered or named placeholders in the result. The language comes from a pluggable
 * ILanguageFactory and falls back to defaultLanguage when no factory is set or the factory returns
 * null. loadTranslations resolves the file URLs once. reloadTranslationHelper then clears the map
 * and reloads every file whenever any file's timestamp has changed, checking at most every 500 ms.
 * Lookups, loads and reloads are synchronized on the class, so a lookup does not interleave with a
 * clear-and-reload done through these methods.
 */
package com.dorbevel.tools.text;

import com.dorbevel.tools.config.Configuration;
import com.dorbevel.tools.config.ConfigurationHelper;
import com.dorbevel.tools.io.URLHelper;
import com.dorbevel.tools.thread.ThreadLocalMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TranslationHelper
{
    /* ====================================================================== */
    /* TRANSLATION MAP                                                        */
    /* ====================================================================== */    
    /**
     * speichert alle Uebersetzungen mit dazugehörigem Language-Code
     */
    protected static Map<String, Map<String, String>> translationMap = new HashMap<String, Map<String, String>>();


    /**
     * Replaces the store with the given map object itself, so a later reload clears and refills
     * the caller's map.
     */
    public static void setTranslationMap( Map<String, Map<String, String>> transMap )
    {
        translationMap = transMap;
    }
    
    
    /* ====================================================================== */
    /* CLASS TranslationHelper                                                */
    /* ====================================================================== */    
    /**
     * die Standard-Sprache, z.B. de, en, fr...
     */
    protected static String defaultLanguage = "de";   
    /**
     * Last-resort locale for getLocale when neither the current language nor the default language
     * has an entry in locales.
     */
    protected static Locale defaultLocale;
    static
    {
        defaultLocale = Locale.GERMAN;
    }
    
    
    
    /* ====================================================================== */
    /* FACTORY METHODS                                                        */
    /* ====================================================================== */    
    protected static ILanguageFactory factory;
    
    
    /**
     * With no factory set, setLanguage is ignored and getLanguage always returns defaultLanguage.
     */
    public static void setLanguageFactory(ILanguageFactory factory)
    {
        TranslationHelper.factory = factory;
    }
    
    
    /**
     * This changes only the fallbacks used by getLanguage and getLocale; it does not change what
     * the factory returns.
     */
    public static void setDefaultLanguage(String defaultLanguage)
    {
        TranslationHelper.defaultLanguage = defaultLanguage;
    }
    
    
    public static void setLanguage(String language)
    {
        if(factory != null)
            factory.setLanguage( language );
    }
    
    
    /**
     * Returns the factory's language when it is non-null, otherwise defaultLanguage; for example,
     * a factory returning null gives "de" unless setDefaultLanguage was called.
     */
    public static String getLanguage()
    {
        String language = getCurrentLanguage();
        if(language == null)
            language = defaultLanguage;
        return language;
    }
    

    /**
     * Unlike getLanguage this may return null, which lets getLocale try the default language next.
     */
    protected static String getCurrentLanguage()
    {
        return factory == null ? null : factory.getLanguage();
    }
    
    
    /* ====================================================================== */
    /* HELP METHODS                                                           */
    /* ====================================================================== */    
    

    public static interface ILanguageFactory
    {
        public String getLanguage();
        
        public void setLanguage(String language);
    }
    
    
    /**
     * Holds one language in an instance field, shared by every caller that uses this factory
     * instance.
     */
    public static class GlobalLanguageFactory
    	implements ILanguageFactory
    {
        protected String language;
        
        public String getLanguage()
        {
            return language;
        }

        
        public void setLanguage(String language)
        {
            this.language = language;
        }
    }
    
    
    /**
     * Keeps the language in ThreadLocalMap under a fixed key rather than in a field, so set and
     * get go through that map.
     */
    public static class ThreadLanguageFactory
        implements ILanguageFactory
    {
        @Override
        public String getLanguage()
        {
            return (String) ThreadLocalMap.get( "ThreadLanguageFactory.language" );
        }

        
        @Override
        public void setLanguage( String language )
        {
            ThreadLocalMap.put( "ThreadLanguageFactory.language", language );
        }        
    }
    
    
    
    
    /* ====================================================================== */
    /* HELP METHODS                                                           */
    /* ====================================================================== */
    
    protected static String translate(String key,String defaultText)
    {
        return translateTo(getLanguage(),key,defaultText);
    }
    
    
    /**
     * Sucht die uebergebene Language in der Translation-Map. Danach wird der uebergebene Key in
     * den Inhalten der Sprachen gesucht. Standardmaessig ist die Map folgendermassen aufgebaut: 
     * de - 
     *      - key - translatedcontent
     * en -
     *      - key - translatedcontent
     * ...
     * 
     * @param language the langauge in which to translate the key
     * @param key to be translated
     * @param defaultText to use when no translation is available
     * 
     * @return String value of the translation
     */
    protected synchronized static String translateTo(String language,String key,String defaultText)
    {
        // A missing language, a missing key or a null value all fall back to defaultText; for
        // example, with only "de" loaded, translateTo("fr", k, "x") returns "x".
        Map<String, String> texts = translationMap.get( language );
        String translation = texts == null ? null : texts.get( key );
        if(translation==null)
            return defaultText;
        return translation;
    }
    
    
	/* ====================================================================== */
	/* Versionen der translate-Methoden                                       */
	/* ====================================================================== */
    
    public static String getForLanguage(String language,String key,String defaultText,Object...extraInfo)
    {
    	return replaceExtraInfo( translateTo(language,key,defaultText), extraInfo );
    }
    
    
    /**
     * Java picks this String varargs overload over the Object one when every extra argument is a
     * String, so the two overloads resolve placeholders by different routes.
     */
    public static String getForLanguage(String language,String key,String defaultText,String...extraInfo)
    {
    	return replaceExtraInfo( translateTo(language,key,defaultText), extraInfo );
    }
    
    
    public static String getForLanguage(String language,String key,String defaultText,Map<String,String> extraInfo)
    {
    	return replaceExtraInfo( translateTo(language,key,defaultText), extraInfo );
    }
    
    
    /**
     * Same as getForLanguage, but the language comes from getLanguage, so the result depends on
     * the factory state at call time.
     */
    public static String get(String key,String defaultText,Object...extraInfo)
    {
        return replaceExtraInfo( translate(key,defaultText), extraInfo );
    }
    
    
    public static String get(String key,String defaultText,String ... extraInfo)
    {
        return replaceExtraInfo( translate(key,defaultText), extraInfo );
    }
    
    
    public static String get(String key,String defaultText,Map<String,String> extraInfo)
    {
        return replaceExtraInfo( translate(key,defaultText), extraInfo );
    }
    
    
    
    /* ====================================================================== */
	/* Methoden um Platzhalter automatisch zu ersetzen                        */
	/* ====================================================================== */
    
    protected static String replaceExtraInfo(String translation,final Object...extraInfo)
    {
        // Null or empty extraInfo returns the translation untouched and skips replaceAll.
        if(extraInfo!=null && extraInfo.length>0)
        {
            translation = StringHelper.replaceAll( translation, new StringHelper.ReplaceMap(){
                @Override
                public String get(String key)
                {
                    // Placeholder names are 1-based numbers: with two arguments, key "1" gives
                    // index 0, while "3" gives index 2, which is out of range and yields null, as
                    // does any name parsed to 0 or below.
                    int index = ParseHelper.parseInt(key,0)-1;
                    // String.valueOf turns each argument into text, so a null argument becomes
                    // "null".
                    return index<0 || index>=extraInfo.length?null:String.valueOf( extraInfo[index] );
                }
            }, false );
        }
        return translation;
    }
    
    
    /**
     * The array goes straight to StringHelper.replaceAll, which decides how the values match
     * placeholders.
     */
    protected static String replaceExtraInfo(String translation,String...extraInfo)
    {
        if(extraInfo!=null && extraInfo.length>0)
            translation = StringHelper.replaceAll( translation, extraInfo , false);
        return translation;
    }
    
    
    protected static String replaceExtraInfo(String translation,Map<String,String> extraInfo)
    {
        if(extraInfo!=null && extraInfo.size()>0)
            translation = StringHelper.replaceAll( translation, extraInfo , false);
        return translation;
    }
    
    
    
    
    
    
	/* ====================================================================== */
	/* LOCALES                                                                */
	/* ====================================================================== */
    protected static Map<String,Locale> locales = new HashMap<String, Locale>();
    /**
     * Only de, en and fr map to locales; any other code falls through getLocale's fallbacks.
     */
    static
    {
        locales.put( "de", Locale.GERMAN );
        locales.put( "en", Locale.ENGLISH );
        locales.put( "fr", Locale.FRENCH );
    }
    
    
    public static Locale getLocale()
    {
        // Uses the factory's language directly; a null or unmapped code such as "it" falls to
        // defaultLanguage, and if that is unmapped too, to Locale.GERMAN.
        Locale locale = locales.get( getCurrentLanguage() );
        if(locale!=null)
            return locale;
        locale = locales.get( defaultLanguage );
        if(locale!=null)
            return locale;
        return defaultLocale;
    }

    
	/* ====================================================================== */
	/* TRANSLATION FILE STUFF                                                 */
	/* ====================================================================== */
    protected static URL[] translationUrls;
    /**
     * Last-modified time per URL from its last successful load; 0 marks a file that was never
     * loaded or failed, and 0 always counts as changed.
     */
    protected static long[] translationUrlTS;
    /**
     * Earliest time in milliseconds at which reloadTranslationHelper will compare timestamps
     * again.
     */
    protected static long nextReloadCheck;
    
    
    public static void loadTranslations( URL base, String[] paths )
	{
		loadTranslations( base, paths, null );
	}
    
    
	/**
	 * This must run before any reload, because reloadTranslationHelper returns early while no URL
	 * list is set.
	 */
	public synchronized static void loadTranslations( URL base, String[] paths, Map<String, String> replaceMap )
	{
		translationUrls = new URL[ paths.length ];
		// Resetting the timestamps and the check time forces the reload below to load every file
		// immediately.
		translationUrlTS = null;
		nextReloadCheck = 0;
		for( int i = 0; i < paths.length; i++ )
		{
			try
			{
				// Paths resolve relative to base; a malformed path is only printed and leaves a
				// null entry, which fails to load and keeps timestamp 0.
				translationUrls[ i ] = new URL( base, paths[ i ] );
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
			}
		}
		
		// replaceMap is applied only in this load; the no-argument reload passes null, so values
		// reloaded that way are stored without it.
		reloadTranslationHelper( replaceMap );
	}
	

	public synchronized static void reloadTranslationHelper()
	{
		reloadTranslationHelper( null );
	}

	
	/**
	 * Does nothing before loadTranslations has set the URLs, or within 500 ms of the previous
	 * check.
	 */
	public synchronized static void reloadTranslationHelper( Map<String, String> replaceMap )
	{
		if( translationUrls == null )
			return;
		
		// Allocated lazily because loadTranslations sets it to null to force a full reload.
		if( translationUrlTS == null )
			translationUrlTS = new long[ translationUrls.length ];
		
		if( System.currentTimeMillis() < nextReloadCheck )
			return;
		
		// The window is set before the file checks, so the next check waits 500 ms even when this
		// one finds nothing.
		nextReloadCheck = System.currentTimeMillis() + 500L;
		
		boolean changed = false;
		
		for( int i = 0; i < translationUrls.length; i++ )
		{			
			// A single URL with timestamp 0 or a differing last-modified value marks the whole set
			// as changed, so a file that failed to load causes a full reload at every check.
			if( translationUrlTS[ i ] == 0L || translationUrlTS[ i ] != URLHelper.getLastModified( translationUrls[ i ] ) )
			{
				changed = true;
				break;
			}
		}
				
		if( !changed )
			return;
		
		// All languages are dropped and every file is reloaded in order, so a key defined in two
		// files for the same language ends with the later file's text.
		translationMap.clear();
		
		for( int i = 0; i < translationUrls.length; i++ )
		{
			// A successful load records the current last-modified value; a failed load stores 0 so
			// the file is retried.
			if( loadTranslationFromXML( translationUrls[i], replaceMap ) )
				translationUrlTS[ i ] = URLHelper.getLastModified( translationUrls[ i ] );
			else
				translationUrlTS[i] = 0;
		}	
	}
	
    
    
    /**
     * Laed die uebersetzungen aus einem XML-File in die Translation-HashMap/
     * TranslationHelper - ein
     * @param translations die URL zu der translation.xml
     * 
     * @return true if translations have been loaded, otherwise false
     */
    public static boolean loadTranslationFromXML(URL translations)
    {
    	// Loads without replacements and merges into the existing map without clearing it.
    	return loadTranslationFromXML( translations, null );
    }
    
    
    /**
     * Laed die uebersetzungen aus einem XML-File in die Translation-HashMap/
     * TranslationHelper - ein
     * @param translations die URL zu der translation.xml
     * 
     * @return true if translations have been loaded, otherwise false
     */
    public synchronized static boolean loadTranslationFromXML(URL translations, Map<String, String> replaceMap)
    {
        if(translations==null)
            return false;
        
        Logger.getLogger( "translations" ).info( "Loading translations from " + translations );
        
        try
        {
            InputStream in = translations.openStream();
            try
            {
            	// Expects text children that each carry a key attribute and hold one child per
            	// language, for example a text element with de and en children.
            	Configuration translationConfig = ConfigurationHelper.read( in );
            	Configuration[] texts = translationConfig.getChildren( "text" );
            	
                for(Configuration text : texts)
                {
                	Configuration[] translationConfigs = text.getChildren();
                	
                	for( Configuration translation : translationConfigs )
                	{
                		// Element names are lowercased, so DE and de land in the same language
                		// map.
                		String language = translation.getName().toLowerCase();
                		if(!translationMap.containsKey( language ))
                		{
                			translationMap.put( language, new HashMap<String, String>() );
                		}
                		try
                		{
                			// replaceMap is applied to each value before it is stored; a failure
                			// on one entry is logged and skips only that entry.
                			translationMap.get( language ).put( text.getAttribute( "key" ), StringHelper.replaceAll( translation.getValue(), replaceMap, false ) );

                		}
                		catch( Exception e )
                		{
                			Logger.getLogger( "translations" ).warning( "no translation (" + language + ") found for " + text.getAttribute( "key" ));
                		}
                	}
                }
                
                return true;
            }
            finally
            {
                // The finally closes the stream on both success and failure, before the outer
                // catch logs.
                in.close();
            }
        }
        catch( Exception ex )
        {
            // If reading fails partway, entries put so far stay in the map while the method
            // returns false.
            Logger.getLogger( "translations" ).log( Level.SEVERE, "Unable to load translations", ex );
        }

        return false;
    }
}
