/*
 * Checks that PasswordHelper can round-trip passwords for every hash type. encryptPassword puts a
 * "{TYPE}" prefix on each hash, checkPassword reads that prefix to choose the algorithm, and
 * isPasswordUpgradeRequired flags any stored value that is not a BCRYPT hash. The tests also fix
 * how empty and null values are handled: an absent hash and an absent password count as a match,
 * while any other mismatch fails.
 */
package com.dorbevel.tools.text;

import static org.junit.Assert.*;

import com.dorbevel.tools.text.PasswordHelper.HashType;

import org.junit.Test;

public class PasswordHelperTest
{
    @Test
    public void everyHashTypeChecksAndRefusesWrongPassword()
    {
        // Loops over HashType.values(), so a new enum constant is covered without editing the
        // test. The wrong password differs only by one missing character and must still be
        // refused.
        for( HashType type : HashType.values() )
        {
            String hash = PasswordHelper.encryptPassword( "Geheim123", type );
            assertTrue( hash, hash.startsWith( "{" + type + "}" ) );
            assertFalse( hash.contains( "Geheim123" ) );
            assertTrue( type + " " + hash, PasswordHelper.checkPassword( hash, "Geheim123" ) );
            assertFalse( type + " " + hash, PasswordHelper.checkPassword( hash, "Geheim23" ) );
        }
        // The one-argument overload is expected to use BCRYPT with cost 12, which shows in the
        // "$2a$12$" prefix.
        assertTrue( PasswordHelper.encryptPassword( "x" ).startsWith( "{BCRYPT}$2a$12$" ) );
        // hashes stored with the former cost 6 still check
        assertTrue( PasswordHelper.checkPassword( "{BCRYPT}" + org.mindrot.jbcrypt.BCrypt.hashpw( "x", org.mindrot.jbcrypt.BCrypt.gensalt( 6 ) ), "x" ) );
    }

    @Test
    public void saltedHashesDiffer()
    {
        // Two SMD5 hashes of "pw" must differ, so that type adds something random to each hash.
        // Plain MD5 must give the same text both times.
        assertNotEquals( PasswordHelper.encryptPassword( "pw", HashType.SMD5 ), PasswordHelper.encryptPassword( "pw", HashType.SMD5 ) );
        assertEquals( PasswordHelper.encryptPassword( "pw", HashType.MD5 ), PasswordHelper.encryptPassword( "pw", HashType.MD5 ) );
    }

    @Test
    public void emptyNullAndPlainCases()
    {
        assertEquals( "", PasswordHelper.encryptPassword( "", HashType.MD5 ) );
        assertEquals( "", PasswordHelper.encryptPassword( null, HashType.MD5 ) );
        // A null type leaves the password as it is. The plain value is then compared directly by
        // checkPassword, as the "plain" check below shows.
        assertEquals( "plain", PasswordHelper.encryptPassword( "plain", null ) );
        assertTrue( PasswordHelper.checkPassword( null, "" ) );
        assertTrue( PasswordHelper.checkPassword( "", null ) );
        assertFalse( PasswordHelper.checkPassword( "x", "" ) );
        assertFalse( PasswordHelper.checkPassword( null, "x" ) );
        assertTrue( PasswordHelper.checkPassword( "plain", "plain" ) );
        // A bare "{CRYPT}" prefix with nothing after it is expected to match no password.
        assertFalse( PasswordHelper.checkPassword( "{CRYPT}", "x" ) );
    }

    @Test
    public void upgradeRequiredForAllButBcrypt()
    {
        assertFalse( PasswordHelper.isPasswordUpgradeRequired( null ) );
        assertFalse( PasswordHelper.isPasswordUpgradeRequired( PasswordHelper.encryptPassword( "a" ) ) );
        assertTrue( PasswordHelper.isPasswordUpgradeRequired( PasswordHelper.encryptPassword( "a", HashType.SHA1 ) ) );
        // A value without a prefix also counts as needing an upgrade, but null does not.
        assertTrue( PasswordHelper.isPasswordUpgradeRequired( "plain" ) );
    }
}
