/*
 * Sends every SAX content event to two handlers, so that one parse can feed two consumers at once.
 * Each callback calls target1 first and then target2 with exactly the arguments it received. As a
 * result, target2 sees an event only after target1 has returned from it. If target1 throws a
 * SAXException, target2 never gets that event, and the two handlers fall out of step. Character
 * arrays, Attributes and the Locator are handed on as the same objects, not copies.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerMultiplexer implements ContentHandler
{
    /**
     * Both targets are set once by the constructor and are not checked for null, so a null target
     * fails with a NullPointerException on the first event.
     */
    protected ContentHandler target1, target2;

    public ContentHandlerMultiplexer(ContentHandler target1, ContentHandler target2)
    {
        this.target1 = target1;
        this.target2 = target2;
    }

    @Override
    public void startDocument() throws SAXException
    {
        target1.startDocument();
        target2.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        target1.endDocument();
        target2.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Both handlers read the same array and range, so if target1 changes the array contents,
        // target2 sees the changed characters.
        target1.characters(ch, start, length);
        target2.characters(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        target1.endElement(namespaceURI, localName, qName);
        target2.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        target1.endPrefixMapping(prefix);
        target2.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        target1.ignorableWhitespace(ch, start, length);
        target2.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        target1.processingInstruction(target, data);
        target2.processingInstruction(target, data);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // Both handlers get the parser's one Locator, so each reads positions from the same
        // object.
        target1.setDocumentLocator(locator);
        target2.setDocumentLocator(locator);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        target1.skippedEntity(name);
        target2.skippedEntity(name);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {
        target1.startElement(namespaceURI, localName, qName, atts);
        target2.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        target1.startPrefixMapping(prefix, uri);
        target2.startPrefixMapping(prefix, uri);
    }
}
