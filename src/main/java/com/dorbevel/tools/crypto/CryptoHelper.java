/*
 * Static helpers that wrap the JCA for key generation and key encoding, RSA encryption, signing
 * and object sealing, AES encryption and message digests, plus Base64 and hex text encodings. Keys
 * move between methods as raw encoded bytes. createRSAKeyPair and createAESKey produce them,
 * encodeBase64 turns them into text, and decodeBase64 followed by decodeRSAPrivateKey or
 * decodeRSAPublicKey turns that text back into keys. The digest overloads all end in
 * MessageDigest, and digestStr, digestHex and md5 only add an encoding step. Many methods return
 * null on failure instead of throwing, and encodeBase64 passes a null input back as null.
 */
package com.dorbevel.tools.crypto;

import org.apache.xerces.impl.dv.util.HexBin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
  /**
   * Reads one line from standard input. For 'aes' in any case, it prints a new Base64 AES key and
   * a round trip of the text 'test'. For 'rsa', it prints the Base64 PKCS#8 private and X.509
   * public encodings of a new pair. Any other input, including end of input where readLine yields
   * null, prints nothing further.
   */
  public static void main(String[] args) throws Exception {
    System.err.println("Enter 'rsa' to create a 1024bit rsa key pair or 'aes' to create a 256bit aes key'");
    String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
    if("aes".equalsIgnoreCase(line)) {
      // Only the raw bytes are kept, because encryptAES and decryptAES take the key as a byte
      // array and rebuild a SecretKeySpec from it.
      byte[] key = createAESKey(128).getEncoded();
      
      System.err.println("--- AES KEY ---");
      System.err.println(encodeBase64(key));
      
      // test...
      String source = "test";
      byte[] encrypted = encryptAES(key, source.getBytes("utf-8"));
      String decrypted = new String(decryptAES(key, encrypted), "utf-8");
      
      System.err.println("--- TEST ---");
      System.err.println("source:    " + source);
      System.err.println("encrypted: " + encodeBase64(encrypted));
      System.err.println("decrypted: " + decrypted);
      
      return;      
    }
    
    if("rsa".equalsIgnoreCase(line)) {
      KeyPair kp = createRSAKeyPair(1024);
      
      System.err.println("--- private key ---");
      System.err.println(encodeBase64(kp.getPrivate().getEncoded()));
      System.err.println("--- public key ---");
      System.err.println(encodeBase64(kp.getPublic().getEncoded()));
      
      return;
    }
  }
  
  /**
   * Hex encoding
   */
  public static String encodeHex(byte[] data) {
    return HexBin.encode(data);  
  }
  
  /**
   * base64 encoding.
   */
  public static String encodeBase64(byte[] data) {
    return encodeBase64(data, false);
  }
  
  /**
   * base64 encoding, with the possibility to create an url-safe variant
   */
  public static String encodeBase64(byte[] data, boolean urlSafe) {
    // Null in gives null out, so digestStr can forward a failed digest without a check.
    if(data == null) return null;
    String result = Base64.getEncoder().encodeToString(data);
    
    if(urlSafe) {
      // The three Base64 characters that need escaping in URLs become '~', '_' and '-'. For
      // example, the single byte 0xFB encodes to '+w==' and becomes '-w__'. decodeBase64(String,
      // true) reverses the same mapping.
      result = result.replace("/", "~").replace("=", "_").replace("+", "-");
    }
    
    return result;
  }

  /**
   * base64 encoding for a key object
   */
  public static String encodeBase64(Key key) {
    return encodeBase64(key.getEncoded());
  }
  
  /**
   * base64 decoding, optionally from the url-safe variant
   */
  public static byte[] decodeBase64(String data, boolean urlSafe) {    
    try {
      if(urlSafe) {
        // The mapping must be undone before decoding, because the MIME decoder silently skips
        // characters outside the Base64 alphabet and would drop '~', '_' and '-'.
        data = data.replace('~', '/').replace('_', '=').replace('-', '+');
      }
      // The MIME decoder accepts wrapped text with line breaks. Malformed padding still throws
      // IllegalArgumentException, which is turned into null.
      return Base64.getMimeDecoder().decode(data);
    } catch(IllegalArgumentException ex) {
      return null;
    }
  }
  
  /**
   * base64 decoding
   */
  public static byte[] decodeBase64(String data) {
    return decodeBase64(data, false);
  }
  
  /**
   * base64 decoding from inputstream
   */
  public static byte[] decodeBase64(InputStream in) {
    try {
      // Decodes while streaming until end of stream. A read error gives null, and the stream is
      // not closed here, so the caller still owns it.
      return Base64.getMimeDecoder().wrap(in).readAllBytes();
    } catch(IOException ex) {
      return null;
    }
  }
  
  /**
   * recovers a private key from raw key bytes
   */
  public static PrivateKey decodeRSAPrivateKey(byte[] key) throws GeneralSecurityException {
    // Expects PKCS#8 DER bytes, the form main prints for the private key. Other input throws
    // InvalidKeySpecException.
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
  }

  /**
   * recovers a public key from raw key bytes
   */
  public static PublicKey decodeRSAPublicKey(byte[] key) throws GeneralSecurityException {
    // Expects X.509 SubjectPublicKeyInfo bytes, the form main prints for the public key.
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
  }
  
  /**
   * creates a new aes key
   */
  public static SecretKey createAESKey(int bits) throws GeneralSecurityException {
    KeyGenerator keygen = KeyGenerator.getInstance( "AES" );
    // bits must be an AES key size the provider accepts, such as 128, 192 or 256. Other values
    // throw InvalidParameterException.
    keygen.init( bits );
    return keygen.generateKey();
  }
  
  /**
   * creates a new rsa key pair
   */
  public static KeyPair createRSAKeyPair(int bits) throws GeneralSecurityException {
    KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
    keygen.initialize(bits);
    return keygen.generateKeyPair();
  }
  
  /* ******************************************************************
   * Java
   **/
  
  /**
   * seals an object using rsa
   */
  public static SealedObject sealObjectRSA(Key key, Serializable object) throws GeneralSecurityException, IOException {
    // The serialised object is encrypted in one doFinal, so it must fit a single RSA block or
    // sealing throws. SealedObject records the algorithm it used, so unsealing needs only the key.
    Cipher rsa = Cipher.getInstance("RSA");
    rsa.init(Cipher.ENCRYPT_MODE, key);
    return new SealedObject(object, rsa);
  }
  
  /**
   * unseals an object using the given key.
   */
  public static Object unsealObject(Key key, SealedObject so) throws GeneralSecurityException, IOException, ClassNotFoundException {
    // The key must be the counterpart of the one used in sealObjectRSA. A wrong key surfaces as a
    // GeneralSecurityException.
    return so.getObject(key);
  }

  /* ******************************************************************
   * RSA
   **/
  
  /**
   * encrypt using rsa
   */
  public static byte[] encryptRSA(Key key, byte[] data) throws GeneralSecurityException {
    Cipher rsa = Cipher.getInstance("RSA");
    rsa.init(Cipher.ENCRYPT_MODE, key);
    // update only buffers the input, and doFinal encrypts everything as one block. With PKCS#1
    // padding and a 1024-bit key, input longer than 117 bytes makes doFinal throw.
    rsa.update(data);
    return rsa.doFinal();
  }
  
  /**
   * decrypt using rsa
   */
  public static byte[] decryptRSA(Key key, byte[] data) throws GeneralSecurityException {
    Cipher rsa = Cipher.getInstance("RSA");
    rsa.init(Cipher.DECRYPT_MODE, key);
    // data must be one whole ciphertext block, as produced by encryptRSA with the other key of the
    // pair.
    rsa.update(data);
    return rsa.doFinal();
  }

  /**
   * signs some data using the rsa private key
   */
  public static byte[] signRSA(PrivateKey key, byte[] data) throws GeneralSecurityException {
    // The algorithm must match verifyRSA, or every check fails.
    Signature sign = Signature.getInstance("SHA1withRSA");
    sign.initSign(key);
    sign.update(data);
    return sign.sign();
  }
  
  /**
   * validates a signature using the rsa public key
   */
  public static boolean verifyRSA(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
    Signature sign = Signature.getInstance("SHA1withRSA");
    sign.initVerify(key);
    sign.update(data);
    // A mismatch returns false, while a malformed signature can throw SignatureException.
    return sign.verify(signature);
  }
  
  /* ******************************************************************
   * AES
   **/
  
  /**
   * encrypt using aes
   */
  public static byte[] encryptAES(byte[] key, byte[] message) {
    try {
      Cipher encipher = Cipher.getInstance("AES"); // Get a cipher object.
      // The key array length selects the AES variant: 16, 24 or 32 bytes. Any other length makes
      // init fail, which is reported as null. 'AES' alone leaves mode and padding to the
      // provider's defaults, which decryptAES must share.
      encipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
      return encipher.doFinal(message); 
    } catch (Exception ex) {
      // Every failure, from a bad key to a missing algorithm, is swallowed into null.
      return null;
    }
  }

  /**
   * decrypt using aes
   */
  public static byte[] decryptAES(byte[] key, byte[] encryptedData) {
    try {
      Cipher decipher = Cipher.getInstance("AES"); // Get a cipher object.
      decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
      // A wrong key or corrupt input that breaks padding during doFinal yields null.
      return decipher.doFinal(encryptedData);
    } catch (Exception ex) {
      return null;
    }
  }
  
  /* ******************************************************************
   * Digest (SHA, MD5, ...)
   **/
  
  /**
   * Calculate the digest for the content of a file.
   */
  public static byte[] digest(String algorithm, File file) {
    try {
      // The finally block closes the stream even when hashing fails. A missing file and an unknown
      // algorithm both give null.
      InputStream in = new FileInputStream(file);
      try {
        return digest(algorithm, in);
      } finally { in.close(); }
    } catch(Exception ex) {
      return null;
    }    
  }

  /**
   * Calculate the digest of the content of an inputstream.
   */
  public static byte[] digest(String algorithm, InputStream in) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      // Reads in chunks of up to 65535 bytes, so large inputs are hashed without loading them
      // whole. Only -1 ends the loop, and a read of 0 adds nothing. This overload leaves the
      // stream open.
      byte[] buffer = new byte[65535];
      int read;
      while((read = in.read(buffer, 0, buffer.length)) > -1) {
        digest.update(buffer, 0, read);
      }
      // The length depends on the algorithm, for example 16 bytes for MD5 and 32 for SHA-256.
      return digest.digest();
    } catch(Exception ex) {
      return null;
    }
  }

  /**
   * Calculate the digest for a byte[]
   */
  public static byte[] digest(String algorithm, byte[] data) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      return digest.digest(data);
    } catch(Exception ex) {
      return null;
    }
  }

  /**
   * Calculate the digest for a string (utf-8 encoded)
   */
  public static byte[] digest(String algorithm, String data) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      // The string is hashed as its UTF-8 bytes, so 'é' contributes two bytes.
      return digest.digest(data.getBytes("UTF-8"));
    } catch(Exception ex) {
      return null;
    }
  }
  
  /**
   * calculate base64 encoded hash of byte[]
   */
  public static String digestStr(String algorithm, byte[] data) {
    // A 16-byte MD5 result becomes 24 Base64 characters ending in '=='.
    return encodeBase64(digest(algorithm, data));
  }

  /**
   * calculate base64 encoded hash of a string
   */
  public static String digestStr(String algorithm, String data) {
    return encodeBase64(digest(algorithm, data));
  }

  /**
   * calculate base64 encoded hash of an inputstream
   */
  public static String digestStr(String algorithm, InputStream in) {
    return encodeBase64(digest(algorithm, in));
  }

  /**
   * calculate base64 encoded hash of a file
   */
  public static String digestStr(String algorithm, File file) {
    return encodeBase64(digest(algorithm, file));
  }

  /**
   * calculate hex encoded hash of byte[]
   */
  public static String digestHex(String algorithm, byte[] data) {
    // Each byte becomes two hex characters, so an MD5 result gives 32.
    return encodeHex(digest(algorithm, data));
  }

  /**
   * These shortcuts fix the algorithm to MD5 and share the null-on-failure rule of the digest
   * methods.
   */
  public static byte[] md5(byte[] data) {
    return digest("MD5", data);
  }
  
  public static byte[] md5(String data) {
    return digest("MD5", data);
  }
  
  public static String md5Str(byte[] data) {
    return digestStr("MD5", data);
  }
  
  public static String md5Str(String data) {
    return digestStr("MD5", data);
  }
}
