package com.dorbevel.tools.xml.parsing;

import com.dorbevel.tools.xml.SAXHandlerDecorator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses an XML fragment with several root tags.
 */
public class XMLFragmentParser implements IStringToSAXParser {
	 
	/**
	 * @see com.dorbevel.tools.xml.parsing.IStringToSAXParser#parse(org.xml.sax.ContentHandler, java.lang.String)
	 */
	public void parse(ContentHandler target, String source) throws SAXException {
		parseXMLFragment(source,target);
	}
	
	/**
	 * No settings supported
	 */
	public void setOption(String key,String value) {
		
	}
	
	
    /**
     * Parses an xml fragment from a String.
     * The parsed output is sent to a SAXHandler
     * 
     * @param xmlFragment A string that contains an xml fragment
     * @param ch The SAXHandler that receives the parsed SAX events
     * 
     * @throws SAXException On errors
     */
    public static void parseXMLFragment(String xmlFragment,ContentHandler ch) throws SAXException  {
    	
    	try {
    		parseXMLFragment(null,new StringReader(xmlFragment),ch);
    	} 
    	catch (IOException ex) {
    		throw new SAXException(ex);
    	}
    }
    

    /**
     * Parses an xml fragment from a Stream or, if the stream is null, from a Reader.
     * The parsed output is sent to a SAXHandler.
     * 
     * @param xmlFragmentStream A stream that contains an xml fragment, or null
     * @param xmlFragmentReader A reader that contains an xml fragment, used if the stream is null
     * @param ch The SAXHandler that receives the parsed SAX events
     * 
     * @throws SAXException On errors
     * @throws IOException On errors
     */
   public static void parseXMLFragment(
    		InputStream xmlFragmentStream,
    		Reader xmlFragmentReader,
    		ContentHandler ch)
    throws SAXException, IOException  {
    	
    	// The filter is registered both as content handler and as lexical handler, so comments and
    	// CDATA boundaries reach the target too, and the wrapper root element added below is
    	// stripped again.
    	final RootFilterHandler rootFilter  = new RootFilterHandler(ch); 	   	
        final XMLReader saxParser = XMLReaderFactory.createXMLReader();
        saxParser.setContentHandler(rootFilter);
        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", rootFilter);
        // With validation off and external DTD loading disabled, a DOCTYPE in the wrapped text is
        // not fetched, and parsing never needs network or file access.
        saxParser.setFeature("http://xml.org/sax/features/validation",false);
        saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        
        // The stream path lets the parser detect the encoding from bytes; the reader path takes
        // characters as they are, so the encoding in the injected declaration is ignored there.
        if (xmlFragmentStream != null)
        	saxParser.parse(new InputSource(new VirtualRootStream(xmlFragmentStream)));
        else
        	saxParser.parse(new InputSource(new VirtualRootReader(xmlFragmentReader)));
    }
    
    
    /**
     * Discards the root level element
     */
    protected static class RootFilterHandler extends SAXHandlerDecorator {
    	 		 
    	/**
    	 * RootFilterHandler decorates SAX events into a different ContentHandler
    	 * 
    	 * @param ch The next link in the filter chain. 
    	 */
    	public RootFilterHandler(ContentHandler ch) {
    		contentHandler = ch;
    		if (ch instanceof LexicalHandler) lexicalHandler = (LexicalHandler) ch;        		
    	}
    	
    	/**
    	 * @param ch The next link in the filter chain
    	 * @param lh LexicalHandler for CDATA events
    	 */
    	public RootFilterHandler(ContentHandler ch, LexicalHandler lh) {
    		contentHandler = ch;
    		lexicalHandler = lh;
    	}
    	
    	/**
    	 * No action to avoid double events in the next handler in the filter chain
    	 */
    	public void startDocument() throws SAXException {    		
    	}
    	
    	/**
    	 * No action to avoid double events in the next handler in the filter chain
    	 */
    	public void endDocument() throws SAXException {
    	}
    	    		
    	/**
    	 * Depth counts open elements including the wrapper root; only elements at depth one or
    	 * more inside it are forwarded, so "<a/><b/>" reaches the target as two sibling elements.
    	 */
    	int depth = 0;
    	
    	/**
    	 * Ignores the outer element, and passes the other ones to the next 
    	 * SAX Handler object in the filter chain.
    	 */
    	public void startElement (String uri, String localName, String qName, Attributes atts)
    	throws SAXException {
    		// The first startElement is always the injected root, seen at depth zero, so it is
    		// swallowed.
    		if (depth > 0)
    			super.startElement(uri,localName,qName,atts);
    		depth++;    		
    	}
 
    	/**
    	 * Ignores the outer element, and passes the other ones to the next 
    	 * SAX Handler object in the filter chain.
    	 */
    	public void endElement (String uri, String localName, String qName)
    	throws SAXException  {
    		// Decrementing before the test makes the matching end of the injected root arrive at
    		// depth zero and be swallowed as well.
    		depth--;
    		if (depth > 0)
    			super.endElement(uri,localName,qName);
    	}   	
    	    	       
    }
    
    /**
     * Wraps the stream in a <root>..</root> 
     */
    protected static class VirtualRootStream extends InputStream {
    	
    	/**
    	 * MainStream
    	 */
    	public final InputStream mainInput;
    	
    	public VirtualRootStream(InputStream in) {
    		mainInput = in;
    	}
    	
    	/**
    	 * State 1 emits the prefix, 2 the wrapped stream, 3 the closing tag, 0 end of input; the
    	 * state only moves forward.
    	 */
    	int whichStream = 1;
    	/**
    	 * getBytes() uses the platform charset, which must match the declared utf-8 for this pure
    	 * ASCII header; the bytes are the same in either case.
    	 */
    	final byte[] root_start = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>".getBytes();
    	final int root_start_length = root_start.length;
    	final byte[] root_end = "</root>".getBytes();
    	final int root_end_length = root_end.length;
    	int rootStartPos = 0;
    	int rootEndPos = 0;
    	    	
    	
    	public int read() throws IOException {
    		switch (whichStream) {
    			// The cases fall through on purpose, so that the call that exhausts one part
    			// immediately continues with the next instead of returning zero or -1.
    			case 1: {
    				if (rootStartPos < root_start_length) {
    					return root_start[rootStartPos++];
    				}
    				whichStream = 2;
    			}    			    		
    			case 2: {
    				int r = mainInput.read();
    				if (r > -1) return r;
    				
    				whichStream = 3;    				    				
    			}
    			
    			case 3: {
    				if (rootEndPos < root_end_length) {
    					return root_end[rootEndPos++];
    				}
    				whichStream = 0;    				
    			}
    			
    			default: {
    				return -1;
    			}
    		}
    	}
    	
    	public int read(byte[] b,int off,int len ) throws IOException {
 
    		switch (whichStream) {
    			case 1: {
    				if (rootStartPos < root_start_length) {
    					// Each call returns at most the rest of the current part, so a read never
    					// mixes prefix bytes with data from the wrapped stream.
    					len = Math.min(root_start_length - rootStartPos,len);
    					System.arraycopy(root_start,rootStartPos,b,off,len);
    					rootStartPos += len;    					
    					return len;	    
    				}
    				whichStream = 2;
    			}    			    		
    			case 2: {
    				// A return of zero from the wrapped stream is passed on unchanged; only -1
    				// moves on to the closing tag.
    				int r = mainInput.read(b,off,len);
    				if (r > -1) return r;
    				
    				whichStream = 3;    				    				
    			}
    			
    			case 3: {
    				if (rootEndPos < root_end_length) {
    					len = Math.min(root_end_length - rootEndPos,len);
    					System.arraycopy(root_end,rootEndPos,b,off,len);
    					rootEndPos += len;    					
    					return len;	    
    				}
    				whichStream = 0;    				
    			}
    			
    			default: {
    				return -1;
    			}
    		}
    	}
    	
    	    		
		public int available() throws IOException {
			// super.available() on InputStream returns zero, so the result counts only the unread
			// prefix and suffix bytes, not what the wrapped stream holds.
			return super.available() + (root_start_length - rootStartPos) + (root_end_length - rootEndPos);
		}    	
		
		/**
		 * Closing closes the wrapped source, so the caller gives up ownership of it once parsing
		 * starts.
		 */
		public void close() throws IOException {
			mainInput.close();
		}
    }


    /**
     * Wraps the reader in a <root>..</root> 
     */
    protected static class VirtualRootReader extends Reader {
    	
    	/**
    	 * Main reader
    	 */
    	public final Reader mainInput;
    	
    	public VirtualRootReader(Reader in) {
    		mainInput = in;
    	}
    	
    	int whichReader = 1;
    	final char[] root_start = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>".toCharArray();
    	final int root_start_length = root_start.length;
    	final char[] root_end = "</root>".toCharArray();
    	final int root_end_length = root_end.length;
    	int rootStartPos = 0;
    	int rootEndPos = 0;

		/**
		 * Same three-part state machine as VirtualRootStream, working on chars; the prefix
		 * declares utf-8 but a Reader already delivers decoded characters.
		 */
		public int read() throws IOException {
			switch (whichReader) {
				case 1: {
					if (rootStartPos < root_start_length) {
						return root_start[rootStartPos++];
					}
					whichReader = 2;
				}    			    		
				case 2: {
					int r = mainInput.read();
					if (r > -1) return r;
		    				
					whichReader = 3;    				    				
				}
		    			
				case 3: {
					if (rootEndPos < root_end_length) {
						return root_end[rootEndPos++];
					}
					whichReader = 0;    				
				}
		    			
				default: {
					return -1;
				}
			}
		}
    
		/**
		 * Prefix and suffix chunks are capped by len, so a buffer smaller than the 45-character
		 * prefix receives it over several calls.
		 */
		public int read(char[] a, int off, int len) throws IOException {
			switch (whichReader) {
    			case 1: {
    				if (rootStartPos < root_start_length) {
    					len = Math.min(root_start_length - rootStartPos,len);
    					System.arraycopy(root_start,rootStartPos,a,off,len);
    					rootStartPos += len;    					
    					return len;	    
    				}
    				whichReader = 2;
    			}    			    		
    			case 2: {
    				int r = mainInput.read(a,off,len);
    				if (r > -1) return r;
    				
    				whichReader = 3;    				    				
    			}
    			
    			case 3: {
    				if (rootEndPos < root_end_length) {
    					len = Math.min(root_end_length - rootEndPos,len);
    					System.arraycopy(root_end,rootEndPos,a,off,len);
    					rootEndPos += len;    					
    					return len;	    
    				}
    				whichReader = 0;    				
    			}
    			
    			default: {
    				return -1;
    			}
    		}			
		}
		
		public void close() throws IOException {
			mainInput.close();
		}
		   
    	
    }


}
