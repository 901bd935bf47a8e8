/*
 * Holds typed string, date and integer values, signs them with an RSA private key, and writes them
 * as line-based text that parse reads back for checking with the public key. Entries sit in a
 * sorted map under type-prefixed keys such as 'String:name', so buildString emits them in a fixed
 * order and the signed bytes can be rebuilt from the same content. sign and validate both run
 * buildString's UTF-8 output through CryptoHelper. Every setter clears the signature, so a changed
 * map reads as unsigned. toString adds the Base64 signature as a final 'Signature:=' line, which
 * parse recognises by its type.
 */
package com.dorbevel.tools.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class SignedDataMap {
  /**
   * Keys have the form 'Type:name'. A null value keeps its key but is skipped by buildString, so
   * it drops out of the signed text.
   */
  protected SortedMap<String, Object> values = new TreeMap<String, Object>();
  protected byte[] signature;
  
  public void setString(String key, String value) {
    signature = null;
    values.put("String:" + key, value);
  }
  
  public String getString(String key) {
    return (String)values.get("String:" + key);
  }

  public void setDate(String key, Date value) {
    signature = null;
    values.put("Date:" + key, value);
  }
  
  public Date getDate(String key) {
    return (Date)values.get("Date:" + key);
  }

  public void setInteger(String key, Integer value) {
    signature = null;
    values.put("Integer:" + key, value);
  }
  
  public Integer getInteger(String key) {
    return (Integer)values.get("Integer:" + key);
  }

  /**
   * The text signed here excludes the signature line, and the new signature replaces any older
   * one.
   */
  public void sign(PrivateKey key) throws GeneralSecurityException, IOException {
    StringBuilder sb = new StringBuilder();
    buildString(sb);
    signature = CryptoHelper.signRSA(key, sb.toString().getBytes("utf-8"));
  }

  public boolean validate(PublicKey key) throws GeneralSecurityException, IOException {
    // An unsigned map is reported invalid rather than throwing.
    if(!isSigned()) return false;
    StringBuilder sb = new StringBuilder();
    buildString(sb);
    // The text is rebuilt from the parsed values. Validation therefore passes only if decoding and
    // date formatting reproduce the signed text character for character.
    return CryptoHelper.verifyRSA(key, sb.toString().getBytes("utf-8"), signature);
  }

  public boolean isSigned() {
    return this.signature != null;
  }

  /**
   * Escapes CR, LF, tab and backslash so that no value spans lines, since parse splits its input
   * on line breaks. For example, 'a' LF 'b' becomes the four characters a, \, n, b. '=' and '.'
   * are left as they are.
   */
  protected void encode(StringBuilder sb, String s) {
    for(char c: s.toCharArray()) {
      switch(c) {
        case '\r':
          sb.append("\\r");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        default: 
          sb.append(c);
      }
    }
  }
  
  /**
   * Reverses encode. A backslash followed by n, r or t gives the control character, and a
   * backslash followed by anything else gives that character, so two backslashes give one. The ++i
   * consumes the escaped character. A lone trailing backslash fails the bound check and is kept as
   * it is.
   */
  protected String decode(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    
    char[] ch = s.toCharArray();
    int count = ch.length;
    
    for(int i = 0; i < count; i++) {
      char c = ch[i];
      if(c == '\\' && ++i < count) {
        char nextChar = ch[i];
        switch(nextChar) {
          case 'n': sb.append('\n'); break; // new line
          case 'r': sb.append('\r'); break; // carriage return
          case 't': sb.append('\t'); break; // tab
          default: sb.append(nextChar);
        }
      } else {
        sb.append(c);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Milliseconds are not written, so they are lost in the text form. The signed text is unaffected
   * because it is built from the same format.
   */
  public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss,z", Locale.ENGLISH);
  // each map has its own copy: parsing sets the copy's zone to the one in the text, so the rebuilt text is the signed one
  protected final DateFormat dateFormat = (DateFormat) df.clone();
  
  /**
   * Only String, Date and Integer can be written. Only strings are escaped, since formatted dates
   * and integers contain none of the escaped characters.
   */
  protected void toString(StringBuilder sb, Object o) {
    if(o instanceof String) {
      encode(sb, (String)o);
    } else if(o instanceof Date) {
      sb.append(dateFormat.format((Date)o));
    } else if(o instanceof Integer) {
      sb.append(o.toString());
    } else {
      throw new IllegalArgumentException("no encoding for type " + o.getClass().getName());
    }
  }
  
  protected Object fromString(String type, String value) throws ParseException {
    if("String".equals(type)) {
      return decode(value);
    } else if("Integer".equals(type)) {
      // Non-numeric text throws NumberFormatException.
      return new Integer(value);
    } else if("Date".equals(type)) {
      return dateFormat.parse(value);
    } else {
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * Emits one 'Type:key=value.' line per non-null entry, in key order. For example,
   * setInteger("n", 5) and setString("a", "x") give 'Integer:n=5.' before 'String:a=x.'.
   */
  protected void buildString(StringBuilder sb) {
    for(String key: values.keySet()) {
      Object value = values.get(key);
      if(value == null) continue;
      
      encode(sb, key); sb.append("=");
      toString(sb, value); sb.append(".\n");
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    buildString(sb);
    
    if(this.signature != null) {
      // An empty key lets parse's pattern match this line as type 'Signature'. No line break
      // follows the final '.'.
      sb.append("Signature:=");
      
      sb.append(Base64.getEncoder().encodeToString(signature));
      sb.append(".");
    }
    
    return sb.toString();
  }

  public static SignedDataMap parse(String source) throws IOException, ParseException {
    SignedDataMap data = new SignedDataMap();
    // The groups are the type in word characters, the key up to the first '=', and the value up to
    // the line's last '.'. A key must therefore not contain '=', while a value may contain both
    // '=' and '.'.
    Pattern splitPattern = Pattern.compile("(\\w+):(.*?)=(.*)\\.");
    
    // Consecutive CR and LF characters count as a single break, so blank lines are skipped.
    StringTokenizer st = new StringTokenizer(source, "\r\n", false);
    while(st.hasMoreTokens()) {
      // Lines that do not match the pattern are silently ignored.
      Matcher m = splitPattern.matcher(st.nextToken().trim());
      if(m.matches()) {
        String type = m.group(1);
        String key = m.group(2);
        String value = m.group(3);
        
        if("Signature".equals(type)) {
          // The signature is stored without any check; it is only checked in validate.
          data.signature = Base64.getMimeDecoder().decode(value);
        } else {
          // The map key is rebuilt exactly as the setters store it. An unknown type throws
          // IllegalArgumentException.
          data.values.put(type + ":" + data.decode(key), data.fromString(type, value));
        }
      }
    }
    
    return data;
  }
}
