/*
 * Extension functions for XSLT stylesheets: some build small DOM fragments, each call on its own
 * new Xerces DocumentImpl, and others transform strings or numbers. bracketsToTag splits text into
 * plain text nodes and elements for curly-bracketed parts. runParser loads an IStringToSAXParser
 * by class name, passes it comma-separated options and collects its SAX output through
 * Sax2DomFragment. createPageNavigator lays out page-number elements with spacer elements between
 * them. bracketsToTag and runParser print failures and return them as nodes instead of throwing.
 * The only shared state is the SecureRandom field used by rndXofN.
 */
package com.dorbevel.tools.xslt;

import com.dorbevel.tools.xml.Sax2DomFragment;
import com.dorbevel.tools.xml.parsing.IStringToSAXParser;
import org.apache.xerces.dom.DocumentImpl;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** some useful XPath extensions. To use the extension from within a xsl-file declare the appropriate namespace
 * and this function as extensionFunction in the xsl file.
 **/
public class XSLTExtensions {
   
   /**
    * put each bracketted text (e.g. "{abc}def{g}hij") into a separate node with the specified tagname 
    * @param source the string to be processed
    * @param tagName the name of the tag that shall represent the bracketted areas
    * @return a dom representation of found text tokens and bracketted tokens.
    */
   public static Node bracketsToTag(String source, String tagName)
   {
      try
      {
         // Each call creates its own document, and the returned fragment belongs to that document.
         DocumentImpl doc = new DocumentImpl();
         DocumentFragment ret = doc.createDocumentFragment();
         
         char chars[] = source.toCharArray();
         int end = chars.length;
         int start=0;
         boolean inBrackets = false;
         
         // Trace for "{abc}def{g}hij": the '{' at 0 sets start=0; the '}' at 4 emits element "abc"
         // and sets start=5; the '{' at 8 emits text "def"; the '}' at 10 emits element "g"; the
         // tail "hij" becomes text after the loop.
         for (int i=0;i<end;i++)
         {
            char c = chars[i];
            if (inBrackets)
            {
               if (c=='}')
               {
                  if (start!=i)
                  {
                     // start still points at the opening brace, so the substring starts at start+1
                     // to leave it out, and it ends before the closing brace.
                     ret.appendChild(doc.createElement(tagName))
                        .appendChild(doc.createTextNode(new String(chars,start+1,i-start-1)));
                  }
                  inBrackets = false;
                  start=i+1;
               }       
            } else
            {
               // A '{' seen inside brackets is kept as ordinary content, so "{a{b}" yields one
               // element with text "a{b".
               if (c=='{')
               {
                  if (start!=i)
                  {
                     ret.appendChild(doc.createTextNode(new String(chars,start,i-start)));
                  }
                  inBrackets = true;
                  start=i;
               }
            }
         }
         
         // Unclosed brackets are kept as text: "ab{cd" gives text "ab" and then text "{cd", brace
         // included.
         if (start<end)
         {
            ret.appendChild(doc.createTextNode(new String(chars,start,end-start)));
         }
         
         return ret;
      } catch (Throwable th)
      {
         // The exception's toString becomes a text node, so the stylesheet gets output instead of
         // a failure.
         th.printStackTrace();
         return toNode(th);
      }
   }

   private static Node toNode(Throwable th) {
      return new DocumentImpl().createTextNode(th.toString());
   }

   public static Object getIf(boolean condition, Object ifYes, Object ifNo)
   {
      // The caller evaluates both values, and this returns one of them as is.
      return condition?ifYes:ifNo;
   }

   public String now(String format, String locale) {
      // Only "de" and "en" are mapped; any other code falls back to the JVM default locale.
      Locale loc;
      if (locale.equals("de")) {
         loc = Locale.GERMAN;
      } else if (locale.equals("en")) {
         loc = Locale.ENGLISH;
      } else {
         loc = Locale.getDefault();
      }
      return new SimpleDateFormat(format, loc).format(new Date());
   }
   
   
   
   public static Object runParser(String source, String parserClass)
   {
      return runParser(source, parserClass, null);
   }   
   
   public static Object runParser(String source, String parserClass, String parserOptions)
   {
      DocumentImpl doc = new DocumentImpl();
      try
      {
         
         // a leading dot refers to a parser in the default parsing package
         if (parserClass.charAt(0)=='.')
         {
            parserClass = "com.dorbevel.tools.xml.parsing" +parserClass;
         }
         IStringToSAXParser parser = (IStringToSAXParser)Class.forName(parserClass).newInstance();
         if (parserOptions!=null)
         {
            // Options "a=1,b,c=x=y" lead to setOption("a","1"), setOption("b","") and
            // setOption("c","x=y"), because the split is at the first '='.
            StringTokenizer st = new StringTokenizer(parserOptions,",");
            while (st.hasMoreTokens())
            {
               String s = st.nextToken();
               int pos = s.indexOf("=");
               if (pos>-1)
               {
                  parser.setOption(s.substring(0, pos),s.substring(pos+1));
               } else
               {
                  parser.setOption(s,"");
               }
            }
         }
         
         // The parser sends its SAX events into this handler, which builds nodes in doc; getResult
         // returns what was collected.
         Sax2DomFragment sax2dom = new Sax2DomFragment(doc);
         parser.parse(sax2dom, source);
         return sax2dom.getResult();
      } catch (Throwable ex)
      {
         ex.printStackTrace();

         // Any failure, from class loading to parsing, yields <module-status type="ERROR"
         // source="...XSLTExtensions"> holding the exception text.
         Element error = doc.createElement("module-status");
         Attr attr = doc.createAttribute("type");
         attr.setValue("ERROR");
         error.setAttributeNode(attr);
         attr = doc.createAttribute("source");
         attr.setValue(XSLTExtensions.class.getName());
         error.setAttributeNode(attr);
         error.appendChild(doc.createTextNode(ex.toString()));
         return error;
      }
   }
   
   public String encodeUrl(String s) {
      // The one-argument encode uses the platform default charset.
      return URLEncoder.encode(s);
   }
   
   
   public static DocumentFragment createPageNavigator(int start, int end, int pos, int size)
   {
      DocumentImpl doc = new DocumentImpl();
      DocumentFragment root = doc.createDocumentFragment();
      // Few pages: all pages from start to end, with no spacers; for example 1..5 with size 9
      // lists 1 to 5.
      if (end-start<size) {
         for (int i=start;i<=end;i++) {
            appendPageNumber(doc, root, i, pos);
         }
      }
      else if (pos-start < size/2)
      {
         // Near the start, size-2 leading pages, a spacer and the last page fill exactly size
         // slots: start 1, end 20, pos 2, size 9 gives 1..7, space, 20.
         for (int i=start;i<size-2+start;i++)
         {
            appendPageNumber(doc, root, i, pos);
         }
         appendSpacer(doc, root);
         appendPageNumber(doc, root, end, pos);
      }
      else if (end-pos < size/2)
      {
         appendPageNumber(doc, root, start, pos);
         appendSpacer(doc, root);

         // Mirror case: first page, spacer, then the last size-2 pages; end 20 with size 9 gives
         // 1, space, 14..20.
         for (int i=end-size+3;i<=end;i++)
         {
            appendPageNumber(doc, root, i ,pos);
         }
      }
      else
      {
         appendPageNumber(doc, root, start, pos);
         appendSpacer(doc, root);

          // Middle case: four slots go to the two ends and two spacers. start 1, end 20, pos 10,
          // size 9 gives rest 5, restL 2, restR 3, so 1, space, 8..12, space, 20.
          int rest = size-4;
          int restL = rest/2;
          int restR = rest-restL;
         for (int i=pos-restL;i<pos+restR;i++)
         {
            appendPageNumber(doc, root, i, pos);
         }

         appendSpacer(doc, root);
         appendPageNumber(doc, root, end, pos);
         
      }

      return root;

   }

   private static void appendPageNumber(DocumentImpl doc, DocumentFragment root, int num, int current) {
      // The page equal to pos is tagged "current" so the stylesheet can style it differently from
      // "num".
      Element item = doc.createElement( num==current ? "current" : "num");
      item.appendChild(doc.createTextNode(""+num));
      root.appendChild(item);
   }

   private static void appendSpacer(DocumentImpl doc, DocumentFragment root) {
      Element item = doc.createElement("space");
      root.appendChild(item);
   }
   
   public static DocumentFragment iterate(int start, int end)
   {
      DocumentImpl doc = new DocumentImpl();
      DocumentFragment root = doc.createDocumentFragment();
      // The range includes both ends; if start > end, the fragment is empty.
      for (int i=start;i<=end;i++) {
         Element el = doc.createElement("i");
         el.appendChild(doc.createTextNode(""+i));
         root.appendChild(el);
      }
      return root;
   }
   
   public static int minmax(int min, int should, int max) {
      // If min > max, min wins because it is checked first.
      if (should<min) {
         return min;
      }
      if (should>max) {
         return max;
      }
      return should;
   }




   /**
    * Escapes line breaks, backslashes, both quote kinds and the slash of "</" so the text can sit
    * inside a JavaScript string literal in a script element.
    */
   public static String fixForJs(String s) {
      StringBuilder ret = new StringBuilder(s.length()+10);
      char[] chars = s.toCharArray();
      for (int i=0;i<chars.length;i++)
      {
         char c = chars[i];
         if (c=='\r') {
            ret.append("\\r");
         } else if (c=='\n') {
            ret.append("\\n");
         } else if (c=='"') {
            ret.append("\\\"");
         } else if (c=='\'') {
            ret.append("\\'");
         } else if (c=='\\') {
            ret.append("\\\\");
         } else if (c=='/' && i>0 && chars[i-1]=='<') {
            ret.append("\\/");
         } else {
            ret.append(c);
         }
      }

      return ret.toString();
   }

   public static String cut(String s, int maxLength) {
      if (s.length()<=maxLength) {
         return s;
      }
      else {
         // The result has exactly maxLength characters: "abcdefghij" with 6 becomes "abc...".
         return s.substring(0, maxLength-3)+"...";
      }
   }

   public static String firstToUpper(String s) {
      // The empty string is returned unchanged.
      if (s.length()<1) {
         return s.toUpperCase();
      }
      return s.substring(0,1).toUpperCase()+s.substring(1);
   }

   public static String toLowerCase(String s) {
      return s.toLowerCase();
   }

   public static String toUpperCase(String s) {
      return s.toUpperCase();
   }

   public static int random(int n) {
      // Math.random lies in [0,1), so the ceiling gives 1..n, or 0 only when Math.random returns
      // exactly 0.
      return (int) Math.ceil(Math.random()*n);
   }

   public static String getFilenameFromURL(String url) {
      // With no slash, lastIndexOf gives -1, so the whole string is returned.
      return url.substring(url.lastIndexOf("/")+1);
   }

   public static boolean matches(String regex, String input) {
      // The regex must match the whole input, not only part of it.
      return Pattern.matches(regex,input);
   }

   public static boolean endsWith(String input, String suffix) {
      // A null input matches only a null suffix.
      if (input==null) {
         return suffix==null;
      } else {
         return input.endsWith(suffix);
      }
   }

   
   /**
    * One generator is shared by all calls of rndXofN.
    */
   protected static SecureRandom rnd = new SecureRandom();
   
   /**
    * picks x distinct random numbers from 1 to n
    */
   public static DocumentFragment rndXofN(int x, int n)
   {
      DocumentImpl doc = new DocumentImpl();
      DocumentFragment ret = doc.createDocumentFragment();
      // Limiting x to n ensures enough distinct values exist, so the retry loop below can end.
      if (x>n) x = n;
      int values[] = new int[x];
      int val = -1;
      for (int i=0;i<x;i++)
      {
         // Draws are repeated until the value differs from every earlier pick; val must be -1 when
         // this loop starts.
         while (val<0)
         {
            val = rnd.nextInt(n)+1;
            for (int j=0;j<i;j++)
            {
               if (values[j]==val)
               {
                  val = -1;
                  break;
               }
            }
         }
         values[i]=val;
         
         {
            Element el = doc.createElement("num");
            el.appendChild(doc.createTextNode(""+val));
            ret.appendChild(el);
         }
         
         // Resetting val makes the next outer iteration draw a new value instead of reusing this
         // one.
         val = -1;
      }
      return ret;
   }

   public static String replace(String source, String oldText, String newText)
   {
      // A plain text replacement of every occurrence, not a regex.
      return source.replace(oldText,newText);
   }
   
   
}
