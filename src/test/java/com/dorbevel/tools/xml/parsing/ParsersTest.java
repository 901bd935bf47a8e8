/*
 * Tests that several parsers turn text into markup through SAX events: an XML fragment parser that
 * allows several roots, a basic XML parser, a newline parser and a wiki markup parser with block,
 * list, table, inline, link and image rules and settable options. Each test feeds a source string
 * through one parser, mostly via TextToHtmlParserHelper, into a string serializer and compares the
 * exact output. That makes attribute order, the " />" form of empty elements and the escaping of
 * text part of every expectation.
 */
package com.dorbevel.tools.xml.parsing;

import static org.junit.Assert.*;

import com.dorbevel.tools.xml.SimpleSAXToStringSerializer;

import org.junit.Test;
import org.xml.sax.SAXException;

public class ParsersTest {

	/**
	 * Options are read as alternating name/value pairs and each pair is set on a fresh parser
	 * before parsing; wiki(s, "tables", "true") sets one option. An odd count makes options[i + 1]
	 * run past the end and throw ArrayIndexOutOfBoundsException.
	 */
	private static String wiki(String source, String... options) throws SAXException {
		WikiParser parser = new WikiParser();
		for (int i = 0; i < options.length; i += 2)
			parser.setOption(options[i], options[i + 1]);
		return TextToHtmlParserHelper.textToHtml(source, parser);
	}

	@Test
	public void fragmentParserPassesSeveralRootsCommentsAndCdata() throws SAXException {
		SimpleSAXToStringSerializer out = new SimpleSAXToStringSerializer();
		// The input has two root elements with text between them, a comment and a CDATA section,
		// none of which a single-root parse would allow.
		new XMLFragmentParser().parse(out, "<a>1</a>text<b x=\"y\"/><!-- c --><![CDATA[<d>]]>");
		assertEquals("<a>1</a>text<b x=\"y\" /><!-- c --><![CDATA[<d>]]>", out.toString());
		try {
			// An unclosed element must raise SAXException, so reaching fail() means the parser
			// accepted broken input.
			XMLFragmentParser.parseXMLFragment("<a>", new SimpleSAXToStringSerializer());
			fail();
		} catch (SAXException expected) {
		}
	}

	@Test
	public void basicXmlParserSendsTheEvents() throws SAXException {
		// The single-quoted attribute comes back double-quoted, and the & inside CDATA stays
		// unescaped because it is written out as CDATA again.
		assertEquals("<a x=\"1\">t<b /></a><c><![CDATA[a & b]]></c>",
				TextToHtmlParserHelper.textToHtml("<a x='1'>t<b/></a><c><![CDATA[a & b]]></c>", new BasicXMLParser()));
	}

	@Test
	public void newlineParser() throws SAXException {
		// A newline between two texts becomes <br />, the trailing newline adds nothing, and &, <
		// and > are escaped as text.
		assertEquals("eins<br />zwei &amp; &lt;drei&gt;", TextToHtmlParserHelper.textToHtml("eins\nzwei & <drei>\n", new NewlineParser()));
		// A null source gives an empty string, not an exception.
		assertEquals("", TextToHtmlParserHelper.textToHtml(null, new NewlineParser()));
		assertEquals("x", TextToHtmlParserHelper.textToHtmlWrapException("x", new NewlineParser()));
	}

	@Test
	public void wikiBlocks() throws SAXException {
		// "!!" gives a level-2 caption, adjacent lines join with <br />, an empty line ends the
		// paragraph, lines starting with " form a quote, lines starting with . form code with a
		// literal newline, "===" gives hr, and a bold pair around nothing stays literal text.
		assertEquals("<caption level=\"2\">Titel</caption><p>eins<br />zwei</p><quote>Zitat<br />weiter</quote>"
				+ "<code>a &lt; b\nc</code><hr /><p>\"\"</p>",
				wiki("!!Titel\neins\nzwei\n\n\"Zitat\n\"weiter\n.a < b\n.c\n===\n\"\""));
		// a line ending with '>' goes on in the next line
		assertEquals("<p>ab</p>", wiki("a>\nb"));
	}

	@Test
	public void wikiListsNested() throws SAXException {
		// The markers *, - and # give list1, list2 and enum, and enum items are numbered. Doubling
		// a marker nests one level deeper inside the open item, all lists share one <lists>
		// wrapper, and a plain line closes it.
		assertEquals("<lists><list type=\"list1\"><item type=\"list1\" level=\"1\">a"
				+ "<list type=\"list1\"><item type=\"list1\" level=\"2\">b</item></list></item></list>"
				+ "<list type=\"list2\"><item type=\"list2\" level=\"1\">x"
				+ "<list type=\"enum\"><item type=\"enum\" level=\"2\" number=\"1\">e1</item><item type=\"enum\" level=\"2\" number=\"2\">e2</item></list>"
				+ "</item></list></lists><p>end</p>",
				wiki("*a\n**b\n-x\n##e1\n##e2\nend"));
		// Starting at level 2 creates the level-1 list and item as empty wrappers.
		assertEquals("<lists><list type=\"list1\"><item type=\"list1\" level=\"1\"><list type=\"list1\"><item type=\"list1\" level=\"2\">deep</item></list></item></list></lists>",
				wiki("**deep"));
	}

	@Test
	public void wikiTablesWithSpans() throws SAXException {
		// Without the tables option, pipe lines are plain paragraph text.
		assertEquals("<p>|a|b</p>", wiki("|a|b"));
		// Cell prefixes: ^ makes th, = center, > right, < left. "|-" starts a new row, "~" merges
		// a cell into the one above (rowspan 2 on a), and the empty cell after "<b|" widens b to
		// colspan 2.
		assertEquals("<table><tr><th>K</th><td align=\"center\">M</td><td align=\"right\">R</td></tr>"
				+ "<tr><td rowspan=\"2\">a</td><td colspan=\"2\" align=\"left\">b</td></tr>"
				+ "<tr><td>c</td><td>d</td></tr></table><p>after</p>",
				wiki("|^K|=M|>R\n|-\n|a|<b|\n|-\n|~|c|d\nafter", "tables", "true"));
		// With no "|-" between them, the two pipe lines stay in one cell joined by <br />.
		assertEquals("<table><tr><td>a<br />b</td></tr></table>", wiki("|a\n|b", "tables", "true"));
	}

	@Test
	public void wikiInlineLinksAndImages() throws SAXException {
		// "" marks bold, \\ italic, __ underline and {{ }} strike, and the markers nest.
		assertEquals("<p>a <b>b</b> <i>i</i> <u>u</u> <s>s</s> <b>x<i>y</i></b></p>",
				wiki("a \"\"b\"\" \\\\i\\\\ __u__ {{s}} \"\"x\\\\y\\\\\"\""));
		assertEquals("<p><link link-type=\"external\" href=\"http://x.example\">X</link>"
				+ "<link link-type=\"external\" href=\"https://s.example\">https://s.example</link>"
				+ "<link link-type=\"external\" href=\"http://www.y.example\">www.y.example</link>"
				+ "<link link-type=\"external-download\" href=\"ftp://f.example\">ftp://f.example</link>"
				+ "<link link-type=\"download\" href=\"f.pdf\">f.pdf</link>"
				+ "<link link-type=\"mailto\" href=\"me@x.example\">me@x.example</link>"
				+ "<link link-type=\"special-irc\" href=\"irc://c\">irc://c</link>"
				+ "<link link-type=\"internal\" href=\"Seite\">Seite</link></p>",
				wiki("[[http://x.example;X]][[https://s.example]][[www.y.example]][[ftp://f.example]][[>f.pdf]][[me@x.example]][[irc://c]][[Seite]]"));
		assertEquals("<p><img src=\"b.png\" align=\"left\" href=\"http://www.z.example\" link-type=\"external\">T</img>"
				+ "<img src=\"c.png\" align=\"right\" /><img src=\"d.png\" align=\"center\" />((;;;))</p>",
				wiki("((<b.png;T;www.z.example))((>c.png))((d.png))((;;;))"));
	}

	@Test
	public void wikiPrefixOption() throws SAXException {
		// The prefix option is put before every element name.
		assertEquals("<w:caption level=\"1\">T</w:caption><w:p><w:b>x</w:b></w:p>", wiki("!T\n\"\"x\"\"", "prefix", "w:"));
	}
}
