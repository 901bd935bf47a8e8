package com.dorbevel.tools.xml;

import org.xml.sax.ContentHandler;

/**
 * Forwards every SAX event to the target, for subclasses to change single events.
 */
public class ContentHandlerDecorator extends SAXHandlerDecorator
{
    public ContentHandlerDecorator(ContentHandler target)
    {
        this.contentHandler = target;
    }
}
