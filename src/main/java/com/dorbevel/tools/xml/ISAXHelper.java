/*
 * Declares a compact way to emit SAX output by element name alone, instead of through the full
 * four-argument ContentHandler callbacks. The methods cover starting and ending elements, writing
 * text, writing an empty element, and writing an element that holds one piece of text, each
 * optionally with Attributes. atts() returns a SAXHelper.Atts object.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface ISAXHelper
{
    public void startElement(final String name) throws SAXException;

    public SAXHelper.Atts atts();

    public void startElement(final String name, final Attributes atts) throws SAXException;

    public void endElement(final String name) throws SAXException;

    /**
     * Writes an element with no content: its start and its end.
     */
    public void element(final String name) throws SAXException;

    public void element(final String name, final org.xml.sax.Attributes atts) throws SAXException;

    public void characters(final String cd) throws SAXException;

    public void elementWithText(final String name, final String text) throws SAXException;

    public void elementWithText(final String name, final String text, final org.xml.sax.Attributes at)
        throws SAXException;
}
