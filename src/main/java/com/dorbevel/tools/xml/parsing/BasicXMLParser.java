/*
 * Feeds XML text, given as a string or a reader, to XMLFragmentParser, which sends the resulting
 * SAX events to the target handler.
 */
package com.dorbevel.tools.xml.parsing;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses XML text into SAX events through XMLFragmentParser; every option is ignored.
 */
public class BasicXMLParser implements IStringToSAXParser{
	@Override
	public void setOption(final String option,final String value){
	}
	
	@Override
	public void parse(final ContentHandler target, final String toParse) throws SAXException{
		parse(target,new StringReader(toParse));
	}
	
	public void parse(final ContentHandler target, final Reader toParse) throws SAXException{
		try{
			XMLFragmentParser.parseXMLFragment(null,toParse,target);
		}catch(final IOException ex){
			throw new SAXException(ex);
		}
	}
}
