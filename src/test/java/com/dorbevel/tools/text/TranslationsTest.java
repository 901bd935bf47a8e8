/*
 * Tests two static translation stores that read XML files from a base URL. Translations maps each
 * key to one text; TranslationHelper maps key and language to a text, and chooses the current
 * language through a pluggable factory. Both keep their state in static members, so each test
 * loads its own files before reading. Reloading is checked by rewriting a file with a later
 * modification time, waiting, and then asking for a reload.
 */
package com.dorbevel.tools.text;

import static org.junit.Assert.*;

import com.dorbevel.tools.text.TranslationHelper.GlobalLanguageFactory;
import com.dorbevel.tools.text.TranslationHelper.ThreadLanguageFactory;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslationsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the modification time explicitly, in milliseconds, so a later rewrite with a larger
     * value counts as newer.
     */
    private File write( String name, String content, long modified ) throws Exception
    {
        File file = new File( folder.getRoot(), name );
        Files.write( file.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
        file.setLastModified( modified );
        return file;
    }

    @Test
    public void translationsLoadGetAndReload() throws Exception
    {
        // "{1}" and "{2}" are positional placeholders, while "{v}" is filled from a map.
        File file = write( "t.xml", "<translations><text key=\"hello\">Hallo {1} und {2}</text><text key=\"named\">Wert {v}</text></translations>", 1000000L );
        write( "u.xml", "<translations><text key=\"other\">Anderes</text></translations>", 1000000L );
        Translations.loadTranslations( folder.getRoot().toURI().toURL(), new String[] { "t.xml", "u.xml" } );

        assertEquals( "Hallo Anna und Bert", Translations.get( "hello", "Anna", "Bert" ) );
        // A placeholder with no matching argument stays in the text.
        assertEquals( "Hallo Anna und {2}", Translations.get( "hello", "Anna" ) );
        assertEquals( "Wert 7", Translations.get( "named", Collections.singletonMap( "v", "7" ) ) );
        assertEquals( "Anderes", Translations.get( "other" ) );
        // An unknown key comes back as the key itself.
        assertEquals( "missing.key", Translations.get( "missing.key" ) );

        write( "t.xml", "<translations><text key=\"hello\">Servus</text></translations>", 2000000L );
        Thread.sleep( 600 );
        Translations.reloadTranslations();
        // After the reload, the rewritten t.xml wins: "hello" has its new text, and "named", which
        // is no longer in the file, falls back to its key.
        assertEquals( "Servus", Translations.get( "hello" ) );
        assertEquals( "named", Translations.get( "named" ) );

        // loadTranslationFromXML returns true for a readable file and false for a missing file or
        // a null URL.
        assertTrue( Translations.loadTranslationFromXML( file.toURI().toURL() ) );
        assertFalse( Translations.loadTranslationFromXML( new File( folder.getRoot(), "none.xml" ).toURI().toURL() ) );
        assertFalse( Translations.loadTranslationFromXML( null ) );
    }

    @Test
    public void translationHelperLanguagesPlaceholdersAndReload() throws Exception
    {
        write( "th.xml", "<texts><text key=\"greet\"><de>Hallo {1}, {NAME}</de><en>Hello {1}, {NAME}</en></text>"
            + "<text key=\"named\"><de>Wert {v}</de></text></texts>", 1000000L );
        URL base = folder.getRoot().toURI().toURL();
        // The map supplies global placeholders such as {NAME}, which are filled in every language
        // alongside the positional ones.
        TranslationHelper.loadTranslations( base, new String[] { "th.xml" }, Collections.singletonMap( "NAME", "Firma" ) );

        // With no factory, the language comes from the default, here "de".
        TranslationHelper.setLanguageFactory( null );
        TranslationHelper.setDefaultLanguage( "de" );
        assertEquals( "de", TranslationHelper.getLanguage() );
        assertEquals( Locale.GERMAN, TranslationHelper.getLocale() );
        // Positional arguments are turned into text, so the integer 5 behaves like the string "x".
        assertEquals( "Hallo 5, Firma", TranslationHelper.get( "greet", "default", 5 ) );
        assertEquals( "Hallo x, Firma", TranslationHelper.get( "greet", "default", "x" ) );
        Map<String, String> values = new HashMap<String, String>();
        values.put( "v", "9" );
        assertEquals( "Wert 9", TranslationHelper.get( "named", "default", values ) );
        // An unknown key uses the default text, and an empty argument array leaves "{1}" unfilled.
        assertEquals( "fehlt {1}", TranslationHelper.get( "unknown", "fehlt {1}", new Object[0] ) );
        assertEquals( "Hello y, Firma", TranslationHelper.getForLanguage( "en", "greet", null, "y" ) );
        // "named" has no English text, so the default is used and its {1} is filled with 3.
        assertEquals( "dflt 3", TranslationHelper.getForLanguage( "en", "named", "dflt {1}", 3 ) );

        TranslationHelper.setLanguageFactory( new GlobalLanguageFactory() );
        TranslationHelper.setLanguage( "en" );
        assertEquals( "Hello z, Firma", TranslationHelper.get( "greet", null, "z" ) );
        assertEquals( Locale.ENGLISH, TranslationHelper.getLocale() );

        // ThreadLanguageFactory keeps the language per thread, so a new thread still sees the
        // default "de" while this thread sees "fr".
        TranslationHelper.setLanguageFactory( new ThreadLanguageFactory() );
        TranslationHelper.setLanguage( "fr" );
        assertEquals( Locale.FRENCH, TranslationHelper.getLocale() );
        final String[] inOther = new String[1];
        Thread other = new Thread( () -> inOther[0] = TranslationHelper.getLanguage() );
        other.start();
        other.join();
        assertEquals( "de", inOther[0] );
        assertEquals( "fr", TranslationHelper.getLanguage() );
        TranslationHelper.setLanguage( "es" );
        // After "es" is set, the locale is expected to be the default's, Locale.GERMAN.
        assertEquals( Locale.GERMAN, TranslationHelper.getLocale() );

        write( "th.xml", "<texts><text key=\"greet\"><en>Hi</en></text></texts>", 2000000L );
        Thread.sleep( 600 );
        TranslationHelper.reloadTranslationHelper();
        assertEquals( "Hi", TranslationHelper.getForLanguage( "en", "greet", null, new String[0] ) );
        // After the reload, "greet" exists only in English, so the German lookup falls back to
        // "x".
        assertEquals( "x", TranslationHelper.getForLanguage( "de", "greet", "x", new String[0] ) );
        TranslationHelper.setLanguageFactory( null );

        // loaded again at once with one more file, which is read too
        write( "th2.xml", "<texts><text key=\"bye\"><en>Bye</en></text></texts>", 1000000L );
        TranslationHelper.loadTranslations( base, new String[] { "th.xml", "th2.xml" } );
        // The key from th2.xml is found, so the new file list took effect.
        assertEquals( "Bye", TranslationHelper.getForLanguage( "en", "bye", null, new String[0] ) );
    }
}
