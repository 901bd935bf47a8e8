package com.dorbevel.tools.text;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional Unix crypt, handed to commons-codec's UnixCrypt.
 */
public class JCrypt
{
    /**
     * verschluesselt ein Passwort mit einem zufaelligen Salt
     */
    public static String encryptPassword( String plaintextPassword )
    {
    	// UnixCrypt picks a random salt here.
    	return UnixCrypt.crypt( plaintextPassword );
    }
    
    
    /**
     * Vergleicht ein Klartext-Passwort mit dem Salt, mit dem das verschluesselte Passwort beginnt
     */
    public static boolean comparePassword( String plaintextPassword, String encryptedPassword )
    {
    	try
    	{
    		// Passing the stored hash as the salt reuses its salt, so an equal result means the
    		// password matches. An unusable salt throws IllegalArgumentException, which yields
    		// false.
    		return encryptedPassword.equals( UnixCrypt.crypt( plaintextPassword, encryptedPassword ) );
    	}
    	catch( IllegalArgumentException ex )
    	{
    		return false;
    	}
    }
}
