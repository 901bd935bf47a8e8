package com.dorbevel.tools.xslt;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.Test;

public class XSLTExtensionsTest {

   private static String transform(String select, String input) throws Exception {
      // The select text is spliced into a double-quoted attribute, so expressions may only use
      // single quotes. exclude-result-prefixes keeps the x namespace off the copied elements.
      String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:x=\"xalan://com.dorbevel.tools.xslt.XSLTExtensions\" exclude-result-prefixes=\"x\">"
            + "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/\"><xsl:copy-of select=\"" + select + "\"/></xsl:template></xsl:stylesheet>";
      Transformer t = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(xsl)));
      StringWriter out = new StringWriter();
      // The input is wrapped in <in> so that string(/in) gives its text after the parser has
      // resolved entities.
      t.transform(new StreamSource(new StringReader("<in>" + input + "</in>")), new StreamResult(out));
      return out.toString();
   }

   @Test
   public void bracketsToTagInAStylesheet() throws Exception {
      // Each {...} pair becomes an element named by the second argument, and an unmatched brace
      // stays literal.
      assertEquals("<b>abc</b>def<b>g</b>hij", transform("x:bracketsToTag(string(/in),'b')", "{abc}def{g}hij"));
      assertEquals("x{ab", transform("x:bracketsToTag(string(/in),'b')", "x{ab"));
   }

   @Test
   public void pageNavigator() throws Exception {
      // The current page is marked current, a run of hidden pages collapses into one <space/>, and
      // the first and last page stay listed. With only three pages nothing is collapsed.
      assertEquals("<num>1</num><space/><num>8</num><num>9</num><current>10</current><num>11</num><num>12</num><space/><num>20</num>",
            transform("x:createPageNavigator(1,20,10,9)", ""));
      assertEquals("<current>1</current><num>2</num><num>3</num>", transform("x:createPageNavigator(1,3,1,9)", ""));
      assertEquals("<num>1</num><num>2</num><current>3</current><num>4</num><space/><num>20</num>",
            transform("x:createPageNavigator(1,20,3,6)", ""));
      assertEquals("<num>1</num><space/><num>17</num><num>18</num><current>19</current><num>20</num>",
            transform("x:createPageNavigator(1,20,19,6)", ""));
   }

   @Test
   public void runParserAndErrors() throws Exception {
      // &#10; becomes a newline in the input, which NewlineParser turns into <br/>. The third
      // argument passes comma-separated name=value options.
      assertEquals("line one<br/>line two", transform("x:runParser(string(/in),'.NewlineParser')", "line one&#10;line two"));
      assertEquals("<w:p>a</w:p>", transform("x:runParser(string(/in),'.WikiParser','prefix=w:,tables=true')", "a"));
      String error = transform("x:runParser(string(/in),'.NoSuchParser')", "a");
      // An unknown parser class does not stop the transform; the output is a module-status ERROR
      // element whose text starts with the exception class name.
      assertTrue(error, error.startsWith("<module-status source=\"com.dorbevel.tools.xslt.XSLTExtensions\" type=\"ERROR\">java.lang.ClassNotFoundException"));
   }

   @Test
   public void replaceIsLiteral() throws Exception {
      // The $ in the replacement is kept as written and is not read as a group reference.
      assertEquals("price: $5", transform("x:replace('price: EUR','EUR','$5')", ""));
   }

   @Test
   public void fixForJsKeepsTheTextInsideTheLiteral() {
      // The input is a\"b</script>. Each backslash is doubled, the quote is escaped and "</"
      // becomes "<\/", giving a\\\"b<\/script>.
      assertEquals("a\\\\\\\"b<\\/script>", XSLTExtensions.fixForJs("a\\\"b</script>"));
   }

   @Test
   public void instanceFunctions() throws Exception {
      // The &amp; in the input arrives as &, which is encoded as %26, and the space becomes +.
      assertEquals("a+b%26c", transform("x:encodeUrl(string(/in))", "a b&amp;c"));
      // Only the four-digit year shape is checked, since the value depends on the clock.
      assertTrue(transform("x:now('yyyy','de')", "").matches("\\d{4}"));
      // One <i> element is produced for each number from 2 to 3.
      assertEquals("<i>2</i><i>3</i>", transform("x:iterate(2,3)", ""));
   }
}
