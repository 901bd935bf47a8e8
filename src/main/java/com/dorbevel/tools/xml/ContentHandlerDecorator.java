package com.dorbevel.tools.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forwards every SAX event to the target, for subclasses to change single events.
 */
public class ContentHandlerDecorator extends SAXHandlerDecorator
{
    public ContentHandlerDecorator(ContentHandler target)
    {
        this.contentHandler = target;
        // With a plain ContentHandler target, lexicalHandler stays null and lexical events are
        // dropped.
        if (target instanceof LexicalHandler)
        {
            this.lexicalHandler = (LexicalHandler) target;
        }
    }
}
