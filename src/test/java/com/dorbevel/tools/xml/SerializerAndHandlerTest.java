/*
 * Drives SAX event pipelines. XMLFragmentParser or SAXHelper produce events, handlers and
 * decorators pass them on, and serializers turn them into text that the tests compare exactly.
 * Some checks parse the serialized text back with a DOM parser to show that escaping preserves the
 * content. Further tests build DOM fragments from events, run XPath with the document's own
 * prefixes, and feed a file with an external entity through XMLPipeHelper.
 */
package com.dorbevel.tools.xml;

import static org.junit.Assert.*;

import com.dorbevel.tools.xml.parsing.XMLFragmentParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SerializerAndHandlerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Contains one of each case the serializer handles differently: an escaped attribute, an empty
     * element, escaped text, a comment and a CDATA section.
     */
    private static final String SAMPLE = "<a x=\"1 &amp; &quot;2&quot;\"><b/>t &lt;&amp;&gt; \"q\"<!-- n & m --><c><![CDATA[a & b <c>]]></c></a>";

    private static Document parseDom(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixed names such as p:i bound to their namespace, which the
        // XPath test relies on.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void toStringSerializerEscapesTextButNotCommentsAndCdata() throws Exception
    {
        SimpleSAXToStringSerializer ser = new SimpleSAXToStringSerializer();
        XMLFragmentParser.parseXMLFragment(SAMPLE, ser);
        // Text and attributes are escaped again, while comment and CDATA content is written as is.
        // A quote in text stays unescaped, and empty elements become "<b />".
        assertEquals("<a x=\"1 &amp; &quot;2&quot;\"><b />t &lt;&amp;&gt; \"q\"<!-- n & m --><c><![CDATA[a & b <c>]]></c></a>", ser.toString());
        // the output reads back as the same text
        Document doc = parseDom(ser.toString());
        assertEquals("a & b <c>", doc.getElementsByTagName("c").item(0).getTextContent());
        // The children of a are b at index 0, the text at 1 and the comment at 2.
        assertEquals(" n & m ", doc.getDocumentElement().getChildNodes().item(2).getNodeValue());
    }

    @Test
    public void streamSerializersWithAndWithoutDeclaration() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleSAXSerializer ser = new SimpleSAXSerializer(out, "UTF-8");
        // With an encoding given, an XML declaration is written, followed by two line separators.
        new SAXHelper(ser).startDocument();
        SAXHelper helper = new SAXHelper(ser);
        helper.elementWithText("t", "€");
        helper.endDocument();
        String nl = System.lineSeparator();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl + nl + "<t>€</t>", out.toString("UTF-8"));

        out.reset();
        // Without an encoding, no declaration is written.
        SimpleSAXSerializer plain = new SimpleSAXSerializer(out);
        helper = new SAXHelper(plain);
        helper.startDocument();
        helper.element("e");
        helper.endDocument();
        assertEquals("<e />", out.toString());

        out.reset();
        // Nesting is indented by two spaces per level with each element on its own line. An
        // element holding only text, such as a, stays on one line.
        IndentingSAXSerializer indenting = new IndentingSAXSerializer(out);
        helper = new SAXHelper(indenting);
        helper.startDocument();
        helper.startElement("r");
        helper.elementWithText("a", "x");
        helper.startElement("b");
        helper.element("c");
        helper.endElement("b");
        helper.endElement("r");
        helper.endDocument();
        assertEquals("<r>" + nl + "  <a>x</a>" + nl + "  <b>" + nl + "    <c />" + nl + "  </b>" + nl + "</r>", out.toString());
    }

    @Test
    public void saxHelperBuildsElementsAndLeavesOutNullAttributes() throws Exception
    {
        SimpleSAXToStringSerializer ser = new SimpleSAXToStringSerializer();
        SAXHelper helper = new SAXHelper(ser);
        helper.startDocument();
        // A null value drops its attribute, and "<" in a value is escaped.
        helper.startElement("r", helper.atts().add("a", "1").add("skip", null).add("b", "<"));
        helper.characters("x");
        helper.element("e", helper.atts().add("k", "v"));
        helper.elementWithText("t", "y", helper.atts().add("n", null));
        helper.endElement("r");
        helper.endDocument();
        assertEquals("<r a=\"1\" b=\"&lt;\">x<e k=\"v\" /><t>y</t></r>", ser.toString());
    }

    @Test
    public void multiplexerAndCopyDecoratorFeedBothTargets() throws Exception
    {
        SimpleSAXToStringSerializer a = new SimpleSAXToStringSerializer();
        SimpleSAXToStringSerializer b = new SimpleSAXToStringSerializer();
        // Both handlers receive every event, so both produce the same string.
        XMLFragmentParser.parseXMLFragment("<x y=\"1\">t<z/></x>", new ContentHandlerMultiplexer(a, b));
        assertEquals("<x y=\"1\">t<z /></x>", a.toString());
        assertEquals(a.toString(), b.toString());

        SimpleSAXToStringSerializer c = new SimpleSAXToStringSerializer();
        SimpleSAXToStringSerializer d = new SimpleSAXToStringSerializer();
        // Two top-level elements are accepted because this is a fragment. Both c and d end up with
        // the full output.
        XMLFragmentParser.parseXMLFragment("<p>q</p><p/>", new CopyContentHandlerDecorator(c, d));
        assertEquals("<p>q</p><p />", c.toString());
        assertEquals(c.toString(), d.toString());
    }

    @Test
    public void loggingDecoratorLogsAndForwards() throws Exception
    {
        final StringBuilder log = new StringBuilder();
        // Collects each log message followed by ';' so that the order of calls can be searched.
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                log.append(record.getMessage()).append(';');
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // The decorator's messages are expected on the logger named "SAX". The handler is removed
        // in the finally block because loggers are shared by the whole JVM.
        Logger.getLogger("SAX").addHandler(handler);
        try
        {
            SimpleSAXToStringSerializer target = new SimpleSAXToStringSerializer();
            XMLFragmentParser.parseXMLFragment("<a>t</a>", new LoggingContentHandlerDecorator(target));
            assertEquals("<a>t</a>", target.toString());
            assertTrue(log.toString(), log.toString().contains("startElement(a);characters(t);endElement(a);"));
        }
        finally
        {
            Logger.getLogger("SAX").removeHandler(handler);
        }
    }

    @Test
    public void stackContentHandlerChecksAndClosesElements() throws Exception
    {
        SimpleSAXToStringSerializer target = new SimpleSAXToStringSerializer();
        StackContentHandler stack = new StackContentHandler(target);
        SAXHelper helper = new SAXHelper(stack);
        helper.startDocument();
        helper.startElement("a");
        helper.startElement("b");
        try
        {
            // Closing "a" while "b" is open throws, and b stays open. The text then lands inside
            // b, and endDocument closes both open elements.
            helper.endElement("a");
            fail();
        }
        catch (SAXException ex)
        {
            assertEquals("Invalid closing tag (was: 'a', expected: 'b').", ex.getMessage());
        }
        helper.characters("t");
        helper.endDocument();
        assertEquals("<a><b>t</b></a>", target.toString());

        // A second document on the same handler appends to the same target. finish closes "c"
        // without endDocument, after which ending "c" fails because nothing is open.
        stack.startDocument();
        helper.startElement("c");
        stack.finish();
        assertEquals("<a><b>t</b></a><c />", target.toString());
        try
        {
            helper.endElement("c");
            fail();
        }
        catch (SAXException ex)
        {
            assertEquals("Invalid closing tag (was: 'c', expected: (none)).", ex.getMessage());
        }

        SimpleSAXToStringSerializer lexical = new SimpleSAXToStringSerializer();
        // Comments and CDATA pass through StackContentHandler unchanged.
        XMLFragmentParser.parseXMLFragment("<a><!-- note --><b><![CDATA[x < y]]></b></a>", new StackContentHandler(lexical));
        assertEquals("<a><!-- note --><b><![CDATA[x < y]]></b></a>", lexical.toString());
    }

    @Test
    public void sax2DomFragmentBuildsNodes() throws Exception
    {
        Sax2DomFragment sax2dom = new Sax2DomFragment();
        XMLFragmentParser.parseXMLFragment("<a k=\"v\">t<b/></a><c/>", sax2dom);
        DocumentFragment fragment = sax2dom.getResult();
        // Both top-level elements, a and c, are children of the fragment.
        assertEquals(2, fragment.getChildNodes().getLength());
        Element a = (Element) fragment.getFirstChild();
        assertEquals("v", a.getAttribute("k"));
        assertEquals("t", a.getFirstChild().getNodeValue());
        assertEquals("b", a.getLastChild().getNodeName());
        assertEquals("c", fragment.getLastChild().getNodeName());

        // a parser that is not namespace-aware reports no local names
        Sax2DomFragment plain = new Sax2DomFragment();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(plain);
        reader.parse(new InputSource(new StringReader("<a k=\"v\"><b/></a>")));
        a = (Element) plain.getResult().getFirstChild();
        assertEquals("v", a.getAttribute("k"));
        // Elements and attributes are still built and named correctly without namespace data.
        assertEquals("b", a.getFirstChild().getNodeName());
    }

    @Test
    public void xpathWithDocumentPrefixes() throws Exception
    {
        Document doc = parseDom("<r xmlns:p=\"urn:p\"><p:i>1</p:i><p:i>2</p:i><j>3</j></r>");
        // The prefix p is resolved from the document's own xmlns declaration; no namespace context
        // is passed in.
        assertEquals(2, XPathHelper.selectNodes(doc, "//p:i").getLength());
        assertEquals("2", XPathHelper.selectNodes(doc, "//p:i").item(1).getTextContent());
        // An empty result is the shared NodeListWrapper.EMPTY, whose item returns null for an
        // index beyond its length.
        assertSame(NodeListWrapper.EMPTY, XPathHelper.selectNodes(doc, "//none"));
        assertNull(NodeListWrapper.EMPTY.item(0));
        Node j = XPathHelper.selectSingleNode(doc, "/r/j");
        assertEquals("3", j.getTextContent());
        assertNull(XPathHelper.selectSingleNode(doc, "/r/k"));
        // select takes the return type. count(//p:i) is 2, plus 1 gives the string "3".
        assertEquals("3", XPathHelper.select(doc, "count(//p:i) + 1", javax.xml.xpath.XPathConstants.STRING));

        // Arguments are prefix-URI pairs. An unknown prefix maps to "", and an unknown URI has no
        // prefixes.
        XPathHelper.SimpleNamespaceContext pairs = new XPathHelper.SimpleNamespaceContext("a", "urn:a", "b", "urn:b");
        assertEquals("urn:b", pairs.getNamespaceURI("b"));
        assertEquals("", pairs.getNamespaceURI("c"));
        assertEquals("a", pairs.getPrefix("urn:a"));
        assertFalse(pairs.getPrefixes("urn:c").hasNext());
        XPathHelper.SimpleNamespaceContext map = new XPathHelper.SimpleNamespaceContext(java.util.Collections.singletonMap("m", "urn:m"));
        assertEquals("m", map.getPrefixes("urn:m").next());
    }

    @Test
    public void pipeHelperIndentsUtf8AndFetchesNoExternalEntities() throws Exception
    {
        // in.xml declares secret.txt as an external entity. Its text must not appear in the
        // output.
        File ext = folder.newFile("secret.txt");
        Files.write(ext.toPath(), "SECRET".getBytes(StandardCharsets.UTF_8));
        File in = folder.newFile("in.xml");
        Files.write(in.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE r [<!ENTITY e SYSTEM \"" + ext.toURI()
            + "\">]><r><a>€</a><b>&e;</b></r>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLPipeHelper.parse(in, XMLPipeHelper.createXMLSerializer(out));
        String result = out.toString("UTF-8");
        assertTrue(result, result.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>"));
        // Indentation uses "\n" plus two spaces rather than the platform line separator, and "€"
        // comes through intact in UTF-8.
        assertTrue(result, result.contains("<r>\n  <a>€</a>\n  <b"));
        assertFalse(result, result.contains("SECRET"));
    }
}
