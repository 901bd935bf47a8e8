/*
 * Joins ContentHandler and LexicalHandler into one type and adds no methods.
 */
package com.dorbevel.tools.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public interface SAXHandler extends ContentHandler, LexicalHandler
{

}
