/*
 * Copies each SAX content event to two handlers in turn, target1 and then target2, passing the
 * same arguments to both. Because the calls run one after the other in a single thread, target2
 * handles an event only once target1 has finished it. An exception from target1 stops that event
 * before it reaches target2. Element names, the character buffer and the Attributes object are
 * passed through unchanged, so both handlers see identical data.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class CopyContentHandlerDecorator implements ContentHandler
{
    /**
     * Set only in the constructor, with no null check, so a null handler fails at the first
     * forwarded event.
     */
    protected ContentHandler target1, target2;

    public CopyContentHandlerDecorator(ContentHandler target1, ContentHandler target2)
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
        // The second handler ends its document only after the first has returned, so a
        // SAXException thrown by target1 here leaves target2 unfinished.
        target1.endDocument();
        target2.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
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
        // Both handlers get the same Attributes object within this one call, where SAX keeps its
        // contents valid.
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
