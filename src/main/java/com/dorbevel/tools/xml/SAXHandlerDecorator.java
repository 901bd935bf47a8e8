/*
 * Passes every ContentHandler event unchanged to contentHandler, and each LexicalHandler event to
 * lexicalHandler when one is set. A lexical event with no lexicalHandler is dropped without error,
 * so a plain ContentHandler target works. Both fields are protected and filled by subclasses, as
 * ContentHandlerDecorator does, before the first event arrives. A subclass changes one kind of
 * event by overriding its method and calling super to forward the result.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forwards content events to contentHandler and lexical events to lexicalHandler, when there is
 * one.
 */
public class SAXHandlerDecorator implements SAXHandler
{
    /**
     * Required: the content methods call it without a null check, so an unset field fails on the
     * first event.
     */
    protected ContentHandler contentHandler;
    /**
     * Optional: each lexical method checks it for null first.
     */
    protected LexicalHandler lexicalHandler;

    @Override
    public void startDocument() throws SAXException
    {
        contentHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        contentHandler.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The character range is passed on as given. Under the SAX contract the target reads only
        // that range and must not keep the array.
        contentHandler.characters(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        contentHandler.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        contentHandler.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        contentHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        contentHandler.processingInstruction(target, data);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // The locator is forwarded so the target can report line and column positions.
        contentHandler.setDocumentLocator(locator);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        contentHandler.skippedEntity(name);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // The Attributes object is forwarded as it is. To change attributes, an override passes a
        // new list to super.
        contentHandler.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        contentHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {
        // Every lexical method has this check, so DTD, entity, CDATA and comment events vanish
        // when no LexicalHandler is set.
        if (lexicalHandler != null)
        {
            lexicalHandler.startDTD(name, publicId, systemId);
        }
    }

    @Override
    public void endDTD() throws SAXException
    {
        if (lexicalHandler != null)
        {
            lexicalHandler.endDTD();
        }
    }

    @Override
    public void startEntity(String name) throws SAXException
    {
        if (lexicalHandler != null)
        {
            lexicalHandler.startEntity(name);
        }
    }

    @Override
    public void endEntity(String name) throws SAXException
    {
        if (lexicalHandler != null)
        {
            lexicalHandler.endEntity(name);
        }
    }

    @Override
    public void startCDATA() throws SAXException
    {
        if (lexicalHandler != null)
        {
            lexicalHandler.startCDATA();
        }
    }

    @Override
    public void endCDATA() throws SAXException
    {
        if (lexicalHandler != null)
        {
            lexicalHandler.endCDATA();
        }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException
    {
        // Comments are lexical events and follow the same rule, dropped when no LexicalHandler is
        // set.
        if (lexicalHandler != null)
        {
            lexicalHandler.comment(ch, start, length);
        }
    }
}
