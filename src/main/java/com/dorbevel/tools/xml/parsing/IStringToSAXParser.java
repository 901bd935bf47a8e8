/*
 * Common contract for turning a string into SAX events on a handler, with name-value options.
 */
package com.dorbevel.tools.xml.parsing;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface IStringToSAXParser {
	void setOption(String option,String value);
	void parse(ContentHandler target, String toParse) throws SAXException;
}
