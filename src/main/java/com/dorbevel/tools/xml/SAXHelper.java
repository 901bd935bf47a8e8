/*
 * Builds SAX events from plain element names and sends them to the target. Each element gets the
 * namespace "" and its name as both the local and the qualified name. element and elementWithText
 * combine startElement, an optional characters event and endElement, so those calls come out
 * balanced. Calls to startElement and endElement made directly must be balanced by the caller, and
 * all of them must fall between startDocument and endDocument.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Sends SAX events to a ContentHandler by element name, with the namespace "" and the name as
 * local and qualified name.
 */
public class SAXHelper implements ISAXHelper
{
    /**
     * One shared empty list, passed for every element written without attributes.
     */
    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    /**
     * CDATA attributes; an attribute with a null value is left out.
     */
    public static class Atts extends AttributesImpl
    {
        /**
         * Returns this for chaining. For example, atts().add("id", "1").add("title", null) holds
         * only id.
         */
        public Atts add(final String name, final String value)
        {
            if (value != null)
            {
                // Every attribute gets an empty namespace, its name as both local and qualified
                // name, and the type CDATA.
                addAttribute("", name, name, "CDATA", value);
            }
            return this;
        }
    }

    protected final ContentHandler target;

    public SAXHelper(final ContentHandler target)
    {
        this.target = target;
    }

    public void startDocument() throws SAXException
    {
        target.startDocument();
    }

    public void endDocument() throws SAXException
    {
        target.endDocument();
    }

    @Override
    public Atts atts()
    {
        // A new list on each call, because Atts is filled in place.
        return new Atts();
    }

    @Override
    public void startElement(final String name) throws SAXException
    {
        startElement(name, NO_ATTRIBUTES);
    }

    @Override
    public void startElement(final String name, final Attributes atts) throws SAXException
    {
        target.startElement("", name, name, atts);
    }

    @Override
    public void endElement(final String name) throws SAXException
    {
        target.endElement("", name, name);
    }

    @Override
    public void element(final String name) throws SAXException
    {
        element(name, NO_ATTRIBUTES);
    }

    @Override
    public void element(final String name, final Attributes atts) throws SAXException
    {
        startElement(name, atts);
        endElement(name);
    }

    @Override
    public void characters(final String cd) throws SAXException
    {
        // The whole string goes out as one characters event covering its full length.
        target.characters(cd.toCharArray(), 0, cd.length());
    }

    @Override
    public void elementWithText(final String name, final String text) throws SAXException
    {
        elementWithText(name, text, NO_ATTRIBUTES);
    }

    @Override
    public void elementWithText(final String name, final String text, final Attributes atts)
        throws SAXException
    {
        // An empty text still produces a characters event, with length 0, between start and end.
        startElement(name, atts);
        characters(text);
        endElement(name);
    }
}
