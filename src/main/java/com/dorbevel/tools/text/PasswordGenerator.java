package com.dorbevel.tools.text;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    public static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
    public static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static final String DIGITS = "1234567890";

    public static final String SPECIAL = "!§$%&/()=?.-_:;#+";

    public static final String LETTERS = LOWERCASE + UPPERCASE;

    public static final String ALPHANUM = LOWERCASE + UPPERCASE + DIGITS;

    public static final String ALL = LOWERCASE + UPPERCASE + DIGITS + SPECIAL;



    public static void main( String[] args )
    {
        System.err.println( getConsonantVowelPassword( 20 ) );
    }


    /**
     * Erstellt ein sicheres Passwort mit einer angegebenen Anzahl
     * von Sonderzeichen.
     *
     * @param passwordLength the length of the new password
     * @param amountSpecialChars the amount of special characters to be replaced in the password
     *
     * @return the new password
     */
    public static String createRandomSecurePassword(int passwordLength, int amountSpecialChars)
        {
        // The array is first filled with letters only, so any character from specialChars in it
        // must come from the replacement loop below.
        char[] pass = new char[passwordLength];
        String specialChars = SPECIAL + DIGITS;
        int lengthSpecialChars = specialChars.length(), lengthNormalChars = LETTERS.length(),pos;
        char specialChar;

        for (int i = 0; i < passwordLength; i++)
            pass[i] = LETTERS.charAt(rnd.nextInt(lengthNormalChars));
        // each position is replaced at most once, so no more than passwordLength replacements are possible
        for (int i = 0; i < Math.min(amountSpecialChars, passwordLength); i++)
            {
            specialChar = specialChars.charAt(rnd.nextInt(lengthSpecialChars));
            pos = rnd.nextInt( passwordLength);
            // A position already holding a special character or digit is picked again and the
            // counter undone. The result therefore has exactly min(amount, length) characters from
            // specialChars. A zero or negative amount leaves the letters untouched.
            if (specialChars.contains(new String(new char[] { pass[pos] })))
                i--;
            else
                pass[pos] = specialChar;
            }
        return new String(pass);
        }


    /**
     * Erstellt ein zufaelliges Passwort.
     *
     * @param length the length of the new password
     * @param validCharacters the charaters the password may be made of
     *
     * @return the new password
     */
    public static String getRandomPassword(int length, String validCharacters)
        {
        char[] pass = new char[length];
        int chars = validCharacters.length();

        for (int i = 0; i < length; i++)
            pass[i] = validCharacters.charAt(rnd.nextInt(chars));

        return new String(pass);
        }


    /**
     * Creates a password with alternating consonants and vowels.
     *
     * @param length length of requested password
     *
     * @return the new password
     */
    public static String getConsonantVowelPassword(int length)
        {
        char[] pass = new char[length];
        int consonantCount = _CONSONANTS.length();
        int vowelCount = _VOWELS.length();

        for (int i = 0; i < length; i++)
            if (i % 2 == 0)
                pass[i] = _CONSONANTS.charAt(rnd.nextInt(consonantCount));
            else
                pass[i] = _VOWELS.charAt(rnd.nextInt(vowelCount));

        return new String(pass);
        }


    /**
     * One SecureRandom instance is shared by all generator methods.
     */
    protected static final Random rnd = new SecureRandom();
    protected static final String _CONSONANTS = "bcdfghkmnpqrstvwxzBCDFGHKMNPQRSTVWXZ";
    /**
     * The vowel pool also contains the digits 2 to 9, so odd positions may hold digits.
     */
    protected static final String _VOWELS = "aeouAEU23456789";
}
