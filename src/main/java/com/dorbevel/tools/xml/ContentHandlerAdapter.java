package com.dorbevel.tools.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A ContentHandler whose methods do nothing, for subclasses to override.
 */
public class ContentHandlerAdapter extends DefaultHandler
{

}
