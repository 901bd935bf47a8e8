package com.dorbevel.tools.xml.parsing;

import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Accepts input but produces no SAX events; every option is ignored.
 */
public class BasicXMLParser implements IStringToSAXParser{
	private static final int STATE_NONE = 0;

	@Override
	public void setOption(final String option,final String value){
	}
	
	@Override
	public void parse(final ContentHandler target, final String toParse) throws SAXException{
		parse(target,new StringReader(toParse));
	}
	
	public void parse(final ContentHandler target, final Reader toParse) throws SAXException{
		// Parsing is not implemented; no events are sent to the target.
	}
}
