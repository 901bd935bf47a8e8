/*
 * Logs each SAX content event at INFO level on the logger named "SAX", then forwards the event
 * unchanged to the one wrapped handler. The message is logged before the call is forwarded, so an
 * event shows in the log even when the target then throws on it. For element events only qName is
 * logged; the namespace URI, local name and attributes are passed on but not written to the log.
 */
package com.dorbevel.tools.xml;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class LoggingContentHandlerDecorator implements ContentHandler
{
    /**
     * Shared by every instance; its level can be set through java.util.logging configuration under
     * the name "SAX".
     */
    protected static final Logger log = Logger.getLogger("SAX");

    protected ContentHandler target;

    public LoggingContentHandlerDecorator(ContentHandler target)
    {
        this.target = target;
    }

    @Override
    public void startDocument() throws SAXException
    {
        log.info("startDocument");
        target.startDocument();
    }

    @Override
    public void endDocument() throws SAXException
    {
        log.info("endDocument");
        target.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The String is built even when INFO is disabled, because the concatenation is evaluated
        // before Logger.info checks the level.
        log.info("characters(" + new String(ch, start, length) + ")");
        target.characters(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        log.info("endElement(" + qName + ")");
        target.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        log.info("endPrefixMapping(" + prefix + ")");
        target.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        log.info("ignorableWhitespace(" + new String(ch, start, length) + ")");
        target.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        log.info("processingInstruction(" + target + "," + data + ")");
        // The parameter target shadows the field, so this.target is needed here; a plain target
        // would name the String argument.
        this.target.processingInstruction(target, data);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // The Locator is logged through its toString, not as a line and column.
        log.info("setDocumentLocator(" + locator + ")");
        target.setDocumentLocator(locator);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        log.info("skippedEntity(" + name + ")");
        target.skippedEntity(name);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {
        log.info("startElement(" + qName + ")");
        target.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        log.info("startPrefixMapping(" + prefix + "," + uri + ")");
        target.startPrefixMapping(prefix, uri);
    }
}
