package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Forwards every SAX event to the target, for subclasses to change single events.
 */
public class ContentHandlerDecorator implements ContentHandler
{
    protected ContentHandler target;

    public ContentHandlerDecorator(ContentHandler target)
    {
        this.target = target;
    }

    @Override
    public void startDocument() throws SAXException
    {
        target.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        target.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        target.characters(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        target.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        target.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        target.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        this.target.processingInstruction(target, data);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        target.setDocumentLocator(locator);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        target.skippedEntity(name);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {
        target.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        target.startPrefixMapping(prefix, uri);
    }
}
