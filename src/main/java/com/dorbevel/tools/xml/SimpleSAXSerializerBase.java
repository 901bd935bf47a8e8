/*
 * Turns SAX content and lexical events into XML text through three abstract output hooks,
 * print(String), print(char) and flushOutput, so subclasses only supply the sink. A start tag is
 * left open after its attributes, and the next event decides its end: ">" if content follows, or "
 * />" if endElement comes straight after. indentLevel tracks nesting depth. indentClosing records
 * whether the last output ended a tag, so a closing tag after child elements gets its own indented
 * line, while one after text stays on the same line. Namespace mappings, processing instructions,
 * DTD, entity, skipped-entity and ignorable-whitespace events are dropped.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public abstract class SimpleSAXSerializerBase
    implements ContentHandler, LexicalHandler
{
    /**
     * When null, indent() writes nothing, so tags follow one another with no line breaks.
     */
    protected String indentChars;
    protected boolean outputXmlDeclaration;
    protected String encodingForXmlDeclaration;
    protected String lineSeparator;

    /**
     * Raised after a start tag is indented and lowered first in endElement, so a closing tag is
     * indented like its start tag.
     */
    private int indentLevel;
    /**
     * True from the end of a start tag's attributes until the next event, which decides whether
     * the tag ends as ">" or " />".
     */
    private boolean hasPendingElementClosingTag = false;
    /**
     * Keeps the first indented tag from getting a leading line break.
     */
    private boolean firstIndent = true;
    private boolean indentClosing;
    /**
     * True inside a CDATA section, whose text is written as it is.
     */
    private boolean inCDATA;

    public SimpleSAXSerializerBase(boolean outputXmlDeclaration,
                                   String encodingForXmlDeclaration)
    {
        this.outputXmlDeclaration = outputXmlDeclaration;
        this.encodingForXmlDeclaration = encodingForXmlDeclaration;
        // Line endings follow the platform, taken from the line.separator system property.
        lineSeparator = System.getProperty("line.separator");
    }

    public void setIndentChars(String indentChars)
    {
        this.indentChars = indentChars;
    }

    protected abstract void flushOutput();

    protected abstract void print(final String value);

    protected abstract void print(final char value);

    protected void println()
    {
        print(lineSeparator);
    }

    /**
     * Example: with indentChars "  " and level 2, after the first call this prints the line
     * separator followed by four spaces.
     */
    public void indent(final int level)
    {
        if (indentChars == null)
        {
            return;
        }

        if (firstIndent)
        {
            firstIndent = false;
        }
        else
        {
            println();
        }

        for (int i = 0; i < level; i++)
        {
            print(indentChars);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // Text after a tag keeps the following closing tag on the same line, as in <a>text</a>.
        indentClosing = false;
        finishPendingElementClosingTag();
        if (inCDATA)
        {
            // Inside CDATA the text is written without escaping.
            print(new String(ch, start, length));
            return;
        }
        encodeContentEntities(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        // Only flushes the output; elements still open are not closed.
        flushOutput();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        indentLevel--;
        // A start tag followed directly by its end is written as an empty element:
        // startElement("br") then endElement("br") gives <br />.
        if (hasPendingElementClosingTag)
        {
            print(" />");
            hasPendingElementClosingTag = false;
            indentClosing = true;
            return;
        }

        // For <a><b /></a>, b's " />" sets indentClosing, so </a> goes on a new line at a's level.
        if (indentClosing)
        {
            indent(indentLevel);
        }

        print("</");
        print(qName);
        print(">");
        indentClosing = true;
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException
    {
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
    }

    @Override
    public void startDocument() throws SAXException
    {
        if (outputXmlDeclaration)
        {
            // The declaration is followed by one blank line. The first tag does not add its own
            // line break, because firstIndent is still set.
            print("<?xml version=\"1.0\"");
            if (encodingForXmlDeclaration != null)
            {
                print(" encoding=\"");
                print(encodingForXmlDeclaration);
                print('\"');
            }

            print("?>");
            println();
            println();
        }
    }

    /**
     * Must run before any output that belongs inside an open element, so the start tag is closed
     * with ">" first.
     */
    protected void finishPendingElementClosingTag()
    {
        if (hasPendingElementClosingTag)
        {
            print(">");
            hasPendingElementClosingTag = false;
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts)
        throws SAXException
    {
        indentClosing = false;
        finishPendingElementClosingTag();
        // Indents at the current depth, then increments it for the children.
        indent(indentLevel++);
        print("<");
        print(qName);

        int count = atts.getLength();
        for (int i = 0; i < count; i++)
        {
            print(" ");
            print(atts.getQName(i));
            print("=\"");
            encodeAttributeEntities(atts.getValue(i));
            print("\"");
        }
        // Left open so that endElement can still turn the tag into an empty element.
        hasPendingElementClosingTag = true;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
    }

    /**
     * Escapes the double quote, <, > and & so the value stays inside its double quotes. Other
     * characters, including the apostrophe, are written as they are.
     */
    private void encodeAttributeEntities(String s)
    {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            if (c == '\"')
            {
                print("&quot;");
            }
            else
            if (c == '<')
            {
                print("&lt;");
            }
            else
            if (c == '>')
            {
                print("&gt;");
            }
            else
            if (c == '&')
            {
                print("&amp;");
            }
            else
            {
                print(c);
            }
        }
    }

    /**
     * Writes chars[start] up to chars[start + length - 1], escaping <, > and &. Quotes are written
     * as they are, since text content needs no quote escaping.
     */
    private void encodeContentEntities(char[] chars, int start, int length)
    {
        int end = start + length;
        for (int i = start; i < end; i++)
        {
            char c = chars[i];
            if (c == '<')
            {
                print("&lt;");
            }
            else
            if (c == '>')
            {
                print("&gt;");
            }
            else
            if (c == '&')
            {
                print("&amp;");
            }
            else
            {
                print(c);
            }
        }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException
    {
        // The comment body is written as it is.
        finishPendingElementClosingTag();
        // Neither indents nor changes indentClosing, so the comment sits inline with the
        // surrounding markup.
        print("<!--");
        print(new String(ch, start, length));
        print("-->");
    }

    @Override
    public void startCDATA() throws SAXException
    {
        // The CDATA content arrives through characters() and is written there as it is.
        finishPendingElementClosingTag();
        print("<![CDATA[");
        // Stays set until endCDATA, so every characters call in between is written raw.
        inCDATA = true;
    }

    @Override
    public void endCDATA() throws SAXException
    {
        // Normally startCDATA has already closed any pending tag, so this call usually does
        // nothing.
        finishPendingElementClosingTag();
        print("]]>");
        inCDATA = false;
    }

    /**
     * DTD and entity boundaries produce no output, so no DOCTYPE is written.
     */
    @Override
    public void endDTD() throws SAXException
    {

    }

    @Override
    public void endEntity(String name) throws SAXException
    {

    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {

    }

    @Override
    public void startEntity(String name) throws SAXException
    {

    }
}
