/*
 * Exercises the CryptoHelper utilities: its console main for AES and RSA keys, hex and Base64
 * codecs, message digests, AES and RSA encryption, signatures, sealed objects and the
 * SignedDataMap text format. The main tests feed a command through runMain and pick the keys out
 * of standard-error output with regular expressions, so they depend on the exact banner lines main
 * prints. The other tests mostly check round trips, where one helper's output is fed to its
 * inverse. They also check that bad input, such as malformed Base64, an unknown algorithm, a
 * missing file or a wrong key, yields null rather than an exception.
 */
package com.dorbevel.tools.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SealedObject;

import org.junit.Test;

public class CryptoHelperTest {

  /**
   * Runs CryptoHelper.main with the given text as standard input and returns what it wrote to
   * standard error, decoded as UTF-8. Both streams are restored in finally, so a failing main
   * cannot leave later tests on the redirected streams; standard output is not captured.
   */
  private static String runMain(String input) throws Exception {
    InputStream oldIn = System.in;
    PrintStream oldErr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
      // Autoflush is on, so each println reaches the buffer before it is read after main returns.
      System.setErr(new PrintStream(err, true, "UTF-8"));
      CryptoHelper.main(new String[0]);
    } finally {
      System.setIn(oldIn);
      System.setErr(oldErr);
    }
    return err.toString("UTF-8");
  }

  @Test
  public void mainAesPrintsKeyAndRoundTrip() throws Exception {
    String out = runMain("aes\n");
    // \R matches any line break, so the pattern holds whatever separator main prints; the key must
    // be one non-blank token on the line after the banner.
    Matcher m = Pattern.compile("--- AES KEY ---\\R(\\S+)\\R").matcher(out);
    assertTrue(out, m.find());
    // Sixteen decoded bytes is a 128-bit AES key.
    assertEquals(16, CryptoHelper.decodeBase64(m.group(1)).length);
    // main encrypts and decrypts the word test with that key and prints both lines, so their
    // presence shows the round trip.
    assertTrue(out.contains("source:    test"));
    assertTrue(out.contains("decrypted: test"));
  }

  @Test
  public void mainRsaPrintsKeysThatDecodeBack() throws Exception {
    String out = runMain("rsa\n");
    Matcher m = Pattern.compile("--- private key ---\\R(\\S+)\\R--- public key ---\\R(\\S+)").matcher(out);
    assertTrue(out, m.find());
    byte[] data = "signed".getBytes(StandardCharsets.UTF_8);
    // Signing with the decoded private key and verifying with the decoded public key succeeds only
    // if both decode to halves of the same pair.
    byte[] signature = CryptoHelper.signRSA(CryptoHelper.decodeRSAPrivateKey(CryptoHelper.decodeBase64(m.group(1))), data);
    assertTrue(CryptoHelper.verifyRSA(CryptoHelper.decodeRSAPublicKey(CryptoHelper.decodeBase64(m.group(2))), data, signature));
  }

  @Test
  public void hexAndBase64() {
    // The assertions show the Base64 text contains '+', '/' and '=' padding, and the URL-safe form
    // (flag true) writes '-', '~' and '_' in their place; each form decodes back only with its
    // matching flag.
    byte[] data = new byte[] { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x01 };
    assertEquals("FBFFBF01", CryptoHelper.encodeHex(data));
    assertEquals("+/+/AQ==", CryptoHelper.encodeBase64(data));
    assertEquals("-~-~AQ__", CryptoHelper.encodeBase64(data, true));
    assertArrayEquals(data, CryptoHelper.decodeBase64("-~-~AQ__", true));
    assertArrayEquals(data, CryptoHelper.decodeBase64("+/+/AQ=="));
    // long input is encoded on one line, and line breaks are accepted on decoding
    byte[] big = new byte[200];
    String encoded = CryptoHelper.encodeBase64(big);
    assertFalse(encoded.contains("\n"));
    // A CRLF is inserted into the one-line text, and decoding from a String or a stream must skip
    // it.
    assertArrayEquals(big, CryptoHelper.decodeBase64(encoded.substring(0, 76) + "\r\n" + encoded.substring(76)));
    assertArrayEquals(big, CryptoHelper.decodeBase64(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII))));
    // '=' followed by a data character is malformed, so decoding gives null instead of throwing;
    // the cast below selects the byte[] overload, which also returns null for null.
    assertNull(CryptoHelper.decodeBase64("QQ=A"));
    assertNull(CryptoHelper.encodeBase64((byte[]) null));
  }

  @Test
  public void digests() throws Exception {
    // The same expected MD5 value, in Base64, must come from a String, a byte array, a file and a
    // stream, so every overload hashes the same bytes.
    assertEquals("XUFAKrxLKna5cZ2REBfFkg==", CryptoHelper.md5Str("hello"));
    assertEquals("XUFAKrxLKna5cZ2REBfFkg==", CryptoHelper.md5Str("hello".getBytes(StandardCharsets.UTF_8)));
    // digestHex takes the algorithm name and writes upper-case hex, as encodeHex does.
    assertEquals("AAF4C61DDCC5E8A2DABEDE0F3B482CD9AEA9434D", CryptoHelper.digestHex("SHA1", "hello".getBytes(StandardCharsets.UTF_8)));
    File file = File.createTempFile("digest", ".txt");
    file.deleteOnExit();
    Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    assertEquals("XUFAKrxLKna5cZ2REBfFkg==", CryptoHelper.digestStr("MD5", file));
    assertEquals("XUFAKrxLKna5cZ2REBfFkg==", CryptoHelper.digestStr("MD5", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
    // An unknown algorithm and an unreadable file both give null.
    assertNull(CryptoHelper.digest("NO-SUCH-ALGORITHM", "x"));
    assertNull(CryptoHelper.digestStr("MD5", new File(file.getPath() + ".missing")));
  }

  @Test
  public void aesRoundTripAndWrongKey() throws Exception {
    byte[] key = CryptoHelper.createAESKey(128).getEncoded();
    byte[] encrypted = CryptoHelper.encryptAES(key, "geheim".getBytes(StandardCharsets.UTF_8));
    assertEquals("geheim", new String(CryptoHelper.decryptAES(key, encrypted), StandardCharsets.UTF_8));
    // A second, independently generated key cannot decrypt the data, and decryptAES reports that
    // as null.
    assertNull(CryptoHelper.decryptAES(CryptoHelper.createAESKey(128).getEncoded(), encrypted));
  }

  @Test
  public void rsaEncryptSignAndSeal() throws Exception {
    KeyPair kp = CryptoHelper.createRSAKeyPair(1024);
    byte[] encrypted = CryptoHelper.encryptRSA(kp.getPublic(), "abc".getBytes(StandardCharsets.UTF_8));
    assertEquals("abc", new String(CryptoHelper.decryptRSA(kp.getPrivate(), encrypted), StandardCharsets.UTF_8));
    byte[] sig = CryptoHelper.signRSA(kp.getPrivate(), "abc".getBytes(StandardCharsets.UTF_8));
    // A signature over abc must not verify for abd.
    assertFalse(CryptoHelper.verifyRSA(kp.getPublic(), "abd".getBytes(StandardCharsets.UTF_8), sig));
    SealedObject sealed = CryptoHelper.sealObjectRSA(kp.getPublic(), "sealed");
    // Sealed with the public key and opened with the private key of the same pair.
    assertEquals("sealed", CryptoHelper.unsealObject(kp.getPrivate(), sealed));
    // Decoding the public key's standard encoding yields a key equal to the original.
    assertEquals(kp.getPublic(), CryptoHelper.decodeRSAPublicKey(kp.getPublic().getEncoded()));
  }

  @Test
  public void signedDataMapSignPrintParseValidate() throws Exception {
    KeyPair kp = CryptoHelper.createRSAKeyPair(1024);
    SignedDataMap map = new SignedDataMap();
    Date date = new Date(1700000000000L);
    // The value holds a tab, a backslash and a newline, which the text form must escape for the
    // parsed value to come back unchanged.
    map.setString("name", "a\tb\\c\nd");
    map.setDate("valid", date);
    map.setInteger("count", 42);
    // An unsigned map does not validate.
    assertFalse(map.validate(kp.getPublic()));
    map.sign(kp.getPrivate());

    // toString and parse must carry both the entries and the signature, so a parsed map validates
    // against the key that signed the original.
    SignedDataMap parsed = SignedDataMap.parse(map.toString());
    assertTrue(parsed.validate(kp.getPublic()));
    assertEquals("a\tb\\c\nd", parsed.getString("name"));
    assertEquals(date, parsed.getDate("valid"));
    assertEquals(Integer.valueOf(42), parsed.getInteger("count"));
    // a map from another time zone, parsed meanwhile, leaves this one as it was signed
    SignedDataMap.parse("Date:other=1969-12-31,19:00:00,EST.");
    // Validation is repeated after that foreign parse and must still succeed.
    assertTrue(parsed.validate(kp.getPublic()));

    // Each entry is written as Type:key=value followed by '.', so replacing one value in the text
    // breaks the signature.
    SignedDataMap changed = SignedDataMap.parse(map.toString().replace("Integer:count=42.", "Integer:count=43."));
    assertFalse(changed.validate(kp.getPublic()));
    // A public key from another pair does not validate the signature.
    assertFalse(SignedDataMap.parse(map.toString()).validate(CryptoHelper.createRSAKeyPair(1024).getPublic()));
  }
}
