/*
 * Converts text into serialized markup by running a chosen IStringToSAXParser into a
 * SimpleSAXToStringSerializer and returning its string. Null text gives an empty string without
 * calling the parser.
 */
package com.dorbevel.tools.xml.parsing;

import com.dorbevel.tools.exceptions.ExceptionWrapper;
import com.dorbevel.tools.xml.SimpleSAXToStringSerializer;

import org.xml.sax.SAXException;

public class TextToHtmlParserHelper {
	
	public static String textToHtml(final String text,final IStringToSAXParser parser) throws SAXException{
		if(text == null)
			return "";
		final SimpleSAXToStringSerializer serializer = new SimpleSAXToStringSerializer();
		parser.parse(serializer, text);
		return serializer.toString();
	}
	
	public static String textToHtmlWrapException(final String text,final IStringToSAXParser parser){
		try {
			return textToHtml(text,parser);
		} catch (SAXException ex) {
			// Rethrows the SAXException unchecked through ExceptionWrapper, so callers need not
			// declare it.
			throw ExceptionWrapper.asRuntimeException(ex);
		}
	}
	
}
