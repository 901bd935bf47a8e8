/*
 * Turns plain text into SAX character events, with an empty br element between lines; options are
 * ignored and null text emits nothing.
 */
package com.dorbevel.tools.xml.parsing;

import java.io.BufferedReader;
import java.io.StringReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NewlineParser implements IStringToSAXParser{

	@Override
	public void setOption(final String option, final String value) {
	}

	@Override
	public void parse(final ContentHandler target, final String toParse) throws SAXException {
		if(toParse == null)
			return;
		try{
			final BufferedReader in = new BufferedReader(new StringReader(toParse));
			boolean first = true;
			// readLine accepts \n, \r and \r\n as line ends and drops them. The first flag puts br
			// only between lines, so "a\nb\n" gives "a", br, "b" with no trailing br.
			for(String line; (line = in.readLine()) != null;){
				if(first)
					first = false;
				else
					newline(target);
				target.characters(line.toCharArray(), 0, line.length());
			}
		} catch (Exception ex){
			if(ex instanceof SAXException)
				throw (SAXException)ex;
			ex.printStackTrace();
			throw new SAXException(ex);
		}
	}

	protected void newline(final ContentHandler target) throws SAXException {
		target.startElement("","br","br",new AttributesImpl());
		target.endElement("","br","br");
	}
}
