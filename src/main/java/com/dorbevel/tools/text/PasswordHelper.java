/*
 * Hashes passwords into strings that carry a scheme prefix such as {BCRYPT} or {SMD5}, and checks
 * plaintext against such strings. encryptPassword picks the scheme from HashType and prepends its
 * prefix. checkPassword reads the prefix back, strips it and calls the matching routine, so a
 * value written by encryptPassword can be verified by checkPassword. The md5, sha1 and smd5
 * helpers all return Base64 text, and the salted variant appends its salt to the digest so the
 * check can recover it. isPasswordUpgradeRequired tells callers which stored values are not yet
 * bcrypt.
 */
package com.dorbevel.tools.text;

import com.dorbevel.tools.crypto.CryptoHelper;

import java.security.SecureRandom;
import java.util.Random;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordHelper
{
	/* ====================================================================== */
	/* CONSTANTS                                                              */
	/* ====================================================================== */
	protected final static int BCRYPT_LOG_ROUNDS = 12;
	
	
	/* ====================================================================== */
	/* PUBLIC ENTITY classes                                                  */
	/* ====================================================================== */
    public enum HashType{ CRYPT, MD5, SMD5, SHA1, BCRYPT }
    
    /**
     * Values that StringHelper.isEmpty accepts, and values that already start with the exact
     * prefix {BCRYPT}, need no upgrade; any other string, including one with no prefix at all,
     * returns true.
     */
    public static boolean isPasswordUpgradeRequired( String encryptedPassword )
    {
    	if( StringHelper.isEmpty( encryptedPassword ) )
    		return false;
    	
    	if( encryptedPassword.startsWith( "{BCRYPT}" ) )    	
    		return false;
    	
    	/* currently the upgrade to BCRYPT is always supported */
    	return true;    	
    }
	
	/* ====================================================================== */
	/* USER METHODS                                                           */
	/* ====================================================================== */
    
    /**
     * Vergleicht einen geklartext-String mit einem gehashten String.
     * Die Methode ermannt selbst die Verschluesselung. Es werden die goenlichen Praefixe in
     * dem encryptedPassword unterstuetzt.
     * 
     * @return TRUE wenn die Passwoerter bereinstimmen
     */
    public static boolean checkPassword( String encryptedPassword,
                                         String plaintextPassword
                                        )
    {
        // A null or empty plaintext matches only a null or empty stored value, so a blank password
        // never reaches a hash routine.
        if (   plaintextPassword == null
            || plaintextPassword.length()==0
           )
            return encryptedPassword == null
                || encryptedPassword.length()==0;

        if (   encryptedPassword == null 
            || encryptedPassword.length()==0 
           )
            return  false;
        
        // Prefixes are matched case-insensitively through toUpperCase, so {bcrypt} also takes this
        // branch; the substring then drops the same number of characters whatever their case.
        if( encryptedPassword.toUpperCase().startsWith( "{BCRYPT}" ))
        {
        	// BCrypt.checkpw reads the cost and salt from the stored hash itself, so no salt
        	// handling is needed here.
        	return BCrypt.checkpw( plaintextPassword, encryptedPassword.substring( "{BCRYPT}".length() ) );
        }
        else if( encryptedPassword.toUpperCase().startsWith( "{MD5}" ))
        {
            // Unsalted schemes rehash the plaintext and compare Base64 strings; if md5 returns
            // null, equals yields false.
            return encryptedPassword.substring( "{MD5}".length() ).equals( md5( plaintextPassword ) );
        }
        else if( encryptedPassword.toUpperCase( ).startsWith( "{SHA1}"))
        {
        	return encryptedPassword.substring( "{SHA1}".length() ).equals( sha1( plaintextPassword ) );
        }
        else if (encryptedPassword.toUpperCase().startsWith("{SMD5}"))
        {
        	// The stored Base64 is passed as the second argument so smd5 reuses its trailing four
        	// salt bytes; the recomputed value equals the stored one only when the plaintext
        	// matches.
        	return encryptedPassword.substring("{SMD5}".length()).equals(smd5(plaintextPassword, encryptedPassword.substring("{SMD5}".length())));
        }
        else if (encryptedPassword.toUpperCase().startsWith("{CRYPT}"))
        {
        	return jcryptComparePassword( plaintextPassword, encryptedPassword.substring("{CRYPT}".length()) );
        }

        // With no recognized prefix the stored value is compared as plain text, which is also what
        // encryptPassword returns for a null HashType.
        return encryptedPassword.equals( plaintextPassword );

    }
    
    
    /**
     * Vergleicht einen geklartext-String mit einem gehashten String.
     * Passworte die mit jcrypt verschluesselt wurden,
     * koennen mit dieser Methode ueberprueft werden
     *  
     * @return TRUE wenn die Passwoerter bereinstimmen, ansonsten false
     */
    protected static boolean jcryptComparePassword( String plaintextPassword,
    		                                        String encryptedPassword
                                                   )
    {
    	return JCrypt.comparePassword( plaintextPassword , encryptedPassword );
    }
    
    protected static String jcrypt( String plaintextPassword )
    {
    	return JCrypt.encryptPassword( plaintextPassword );
    }
    
    /**
     * verschluesselt ein Passwort in ein Standard-Base64 kodiertes
     * zusammen mit den goenlichen Praefixen
     * @param plaintextPassword
     * @param hashType
     * @return
     */
    public static String encryptPassword( String plaintextPassword,
                                          HashType hashType
                                         )
    {
    	// Null or empty plaintext yields an empty string, which checkPassword treats as matching
    	// only an empty password.
    	if( plaintextPassword==null 
            || plaintextPassword.length()==0 
           )
            return "";
    	
        if( hashType==null )
        	return plaintextPassword;
        
        // A log-rounds value of 12 makes bcrypt run 2^12 = 4096 key-expansion rounds; gensalt
        // embeds that cost and a fresh salt in the returned hash.
        if( hashType==HashType.BCRYPT )
        	return "{BCRYPT}"+BCrypt.hashpw( plaintextPassword, BCrypt.gensalt( BCRYPT_LOG_ROUNDS ) );
        
        if( hashType==HashType.MD5 )
        	return "{MD5}"+md5( plaintextPassword );
        
        // Passing null makes smd5 draw a new random salt instead of reading one from an existing
        // hash.
        if( hashType==HashType.SMD5 )
            return "{SMD5}"+smd5( plaintextPassword, null );
        
        if( hashType==HashType.SHA1 )
        	return "{SHA1}"+sha1( plaintextPassword );

        if( hashType==HashType.CRYPT )
            return "{CRYPT}"+jcrypt( plaintextPassword );
        
        // Reached only by a HashType constant that has no branch above, so a new enum value needs
        // its own case here.
        throw new IllegalArgumentException("Invalid HashType: "+hashType);
    }

    /**
     * Defaults to BCRYPT, the scheme that isPasswordUpgradeRequired treats as current.
     */
    public static String encryptPassword( String plaintextPassword )
    {
    	return encryptPassword( plaintextPassword, HashType.BCRYPT );
    }
    
    /**
     * Erzeugt einen Base64-kodierten MD5-Hash.
     * 
     * @param text
     * @return
     */
    protected static String md5( String text )
    {
    	byte[] hash = CryptoHelper.md5( text );
    			
    	if( hash==null )
    		return null;
    	
    	return CryptoHelper.encodeBase64( hash );    	
    }
    
    protected static String sha1( String text )
    {
    	byte[] hash = CryptoHelper.digest( "sha1", text );
    	
    	if( hash == null )
    		return null;
    	
    	return CryptoHelper.encodeBase64( hash );
    }
    
    /**
     * A separate SecureRandom that is used only to pick salt characters in smd5.
     */
    protected static Random rnd = new SecureRandom();
    /**
     * Salt bytes are drawn from the ALPHANUM alphabet, so a generated salt is four letters or
     * digits.
     */
    protected static byte[] SALT_CHARS = PasswordGenerator.ALPHANUM.getBytes();
    
    protected static String smd5(String text, String encryptedText)
    {
    	try
    	{
    		
    	// The salt is four bytes both when it is generated and when it is read back from a stored
    	// hash.
    	byte[] salt = new byte[ 4 ];
    	
    	if( encryptedText == null )
    	{
    		for( int i=0; i < salt.length; i++ )
    			salt[ i ] = SALT_CHARS[ rnd.nextInt( SALT_CHARS.length ) ];
    	}
    	else
    	{
    		// The stored value decodes to the digest followed by the salt, so the salt is the last
    		// four decoded bytes; a null or too-short result throws, and the catch below turns
    		// that into null.
    		byte[] data = CryptoHelper.decodeBase64( encryptedText );
    		
    		for( int i = 0; i < salt.length; i++ )
    		{
    			salt[ i ] = data[ data.length - salt.length + i ];
    		}
    	}
    	    	
    	// The text is encoded as UTF-8 before hashing, so the digest does not depend on the
    	// platform charset.
    	byte[] textData = text.getBytes( "utf-8" );
    	
    	// The hash input is the text bytes followed by the salt bytes; for example, a 3-byte
    	// password plus the 4-byte salt gives 7 bytes.
    	byte[] md5Source = new byte[ textData.length + salt.length ];
    	System.arraycopy( textData, 0, md5Source, 0, textData.length );
    	System.arraycopy( salt, 0, md5Source, textData.length, salt.length );
    		    	
    	byte[] md5 = CryptoHelper.md5( md5Source );
    	if( md5 == null )
    		return null;
    	
    	// The output layout is digest then salt, which is the layout the else branch above relies
    	// on when it takes the tail as the salt.
    	byte[] md5Result = new byte[ md5.length + salt.length ];
    	System.arraycopy( md5, 0, md5Result, 0, md5.length );
    	System.arraycopy( salt, 0, md5Result, md5.length, salt.length );
    	    	
    	return CryptoHelper.encodeBase64( md5Result );
    	
    	}
    	catch( Exception ex)
    	{
    		// Any failure, including encoding or decode errors, returns null, which the equals in
    		// checkPassword treats as a mismatch.
    		return null;
    	}
    }
    
    /* ====================================================================== */
	/* MAIN                                                                   */
	/* ====================================================================== */
    public static void main( String[] args )
    	throws Exception
    {    	
    }
}
