/*
 * Checks element nesting while forwarding events to a wrapped handler through
 * ContentHandlerDecorator. Each startElement pushes its namespace URI, local name and qName. Each
 * endElement must match the qName on top of the stack, or a SAXException is thrown. finish, which
 * endDocument also calls, sends an endElement for each element still open, innermost first, so the
 * target receives balanced events.
 */
package com.dorbevel.tools.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class StackContentHandler extends ContentHandlerDecorator
{
    private Stack<String[]> stack = new Stack<String[]>();

    public StackContentHandler(final ContentHandler target)
    {
        super(target);
    }

    @Override
    public void endDocument()
        throws SAXException
    {
        finish();
        super.endDocument();
    }

    @Override
    public void endElement(final String namespaceURI, final String localName,
                           final String qName)
        throws SAXException
    {
        // An end tag with nothing open is refused rather than forwarded.
        if (stack.isEmpty())
        {
            throw new SAXException("Invalid closing tag (was: \'" + qName
                    + "\', expected: (none)).");
        }
        final String[] tag = stack.pop();
        // Matching uses qName only. On a mismatch the tag is pushed back, so the stack is
        // unchanged and nothing is forwarded. For example, after <a><b>, endElement("a") throws
        // "expected: 'b'" and b stays open.
        if (!(qName.equals(tag[2])))
        {
            stack.push(tag);
            throw new SAXException("Invalid closing tag (was: \'" + qName
                    + "\', expected: \'" + tag[2] + "\').");
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startDocument()
        throws SAXException
    {
        // Drops elements left open by an earlier document that never reached endDocument.
        if (!(stack.isEmpty()))
        {
            stack.clear();
        }
        super.startDocument();
    }

    @Override
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes atts)
        throws SAXException
    {
        stack.push(new String[]{namespaceURI, localName, qName});
        super.startElement(namespaceURI, localName, qName, atts);
    }

    /**
     * With a and then b open, this sends endElement for b and then for a. If called before
     * endDocument, endDocument later finds the stack empty and adds no end tags.
     */
    public void finish()
        throws SAXException
    {
        while (!(stack.isEmpty()))
        {
            final String[] tag = stack.pop();
            super.endElement(tag[0], tag[1], tag[2]);
        }
    }
}
