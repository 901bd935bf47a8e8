package com.dorbevel.tools.xml.parsing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Parses text written in Wiki-Syntax and writes it as SAX-Events
 * to a ContentHandler.
 */

public class WikiParser implements IStringToSAXParser {

	// handler-Constants
	private static final int HANDLER_EMPTY_LINE = 0;
	private static final int HANDLER_PARAGRAPH = 1;
	private static final int HANDLER_HR = 2;
	private static final int HANDLER_CAPTION = 3;
	private static final int HANDLER_QUOTE = 4;
	private static final int HANDLER_CODE = 5;
	private static final int HANDLER_LIST1 = 6;
	private static final int HANDLER_LIST2 = 7;
	private static final int HANDLER_ENUMERATION = 8;
	private static final int HANDLER_TABLE = 9;
	
	/** marks line as caption */
	private static final char CHAR_CAPTION = '!';
	/** marks line as quote */
	private static final char CHAR_QUOTE = '"';
	/** marks line as code */
	private static final char CHAR_CODE = '.';
	/** marks line as listitem in a "*"-list */
	private static final char CHAR_LIST1 = '*';
	/** marks line as listitem in a "-"-list */
	private static final char CHAR_LIST2 = '-';
	/** marks line as listitem in an enumeration */
	private static final char CHAR_ENUMERATION = '#';
	/** marks line as tablerow */
	private static final char CHAR_TABLE = '|';

	/** contenthandler to the xml-document */
	private ContentHandler ch;
	/** addition to every tag inserted to the xml-document */
	private String prefix = "";
	/** determines if tables are parsed or not */
	private boolean tablesEnabled = false;
	
	/**
	 * Sets options to the parser.
	 * Supported Options are:
	 * 	1) "prefix" - when set all tags inserted to the xml-document will
	 * be prefixed with this value.
	 *  2) "tables" - when set to true parts of the Wiki-Document starting 
	 * with a '|' will be handled as table-rows. 
	 */
	@Override
	public void setOption(String key, String value) {
		// Keys compare case-insensitively; tables are enabled only by the exact value "true", and
		// any other value disables them.
		if (key.equalsIgnoreCase("prefix"))
			prefix = value;
		else if (key.equalsIgnoreCase("tables"))
			tablesEnabled = value.equals("true");
	}

	/**	
	 * parses the given sourceString and writes SAX-Events to the contentHandler.
	 * The sourceString is expected to be written in Wiki-Format
	 */
	@Override
	public void parse(ContentHandler contentHandler, String sourceString)
		throws SAXException {

		// The handler is kept in a field that all helpers and inner classes write to, so one
		// instance serves one parse at a time.
		this.ch = contentHandler;

		runParser(sourceString, false);

	}

	/**
	 * runs this parser. May call itself recursive to process list-lines and root-lines
	 */
	private void runParser(String sourceString, boolean isSubResult) throws SAXException {
		// sourceString to walk line by line (with option goBack)
		StringWalker sourceCode = new StringWalker(sourceString);

		// main loop - walk line by line until there are none anymore
		while (sourceCode.hasMoreLines()) {

			String line = sourceCode.nextLine();

			// now handle the line 

			switch (getLineHandler(line)) {
				case HANDLER_PARAGRAPH :
					handleParagraph(sourceCode, line, isSubResult);
					break;
				case HANDLER_HR :
					element("hr");
					break;
				case HANDLER_CAPTION :
					handleCaption(sourceCode, line);
					break;
				case HANDLER_QUOTE :
					handleQuote(sourceCode, line);
					break;
				case HANDLER_CODE :
					handleCode(sourceCode, line);
					break;
				case HANDLER_LIST1 :
					handleList(sourceCode, line);
					break;
				case HANDLER_LIST2 :
					handleList(sourceCode, line);
					break;
				case HANDLER_ENUMERATION:
					handleList(sourceCode, line);
					break;
				case HANDLER_TABLE:
					handleTable(sourceCode, line);
					break;
			}
		}
	}
	
	/**
	 * Handles the table by scanning all rows and each row's
	 * columns.
	 * @param sourceCode the sourceCode Walker to walk through the source
	 * @param line the first line of the table
	 */	
	private void handleTable(StringWalker sourceCode, String line) throws SAXException {
		// table with all childs
		LinkedList rootList = new LinkedList();
		int colCount = 0; // count number of columns
		
		TableRow currentTableRow = null;
		TableRow lastTableRow = null;
		
		while (true) {
			
			// check if this is still a table-row
			if (getLineHandler(line) != HANDLER_TABLE) {
				// A non-table line is handed back to the caller; at end of input the loop exits
				// without stepping back.
				sourceCode.goBack();
				break;
			}
			// A "|-" line ends the current row; consecutive table lines without it merge into the
			// same row, column by column.
			if (line.startsWith("|-")) 
				currentTableRow = null;
			else {
				if (currentTableRow == null) {
					currentTableRow = new TableRow();
					rootList.add(currentTableRow);
					if (lastTableRow != null)
						lastTableRow.setNextRow(currentTableRow);
					lastTableRow = currentTableRow;
				}
				currentTableRow.addContent(line);
				// The widest row sets the table width, which lets the last cell of a shorter row
				// span the missing columns.
				if (currentTableRow.colCount > colCount) colCount = currentTableRow.colCount;
			}
			
			if (sourceCode.hasMoreLines()) {
				line = sourceCode.nextLine();
			} else
				break;
			
		}
		
		startElement("table");
		
		int rowCount = rootList.size();
		
		for (int i = 0; i < rowCount; i++) {
			startElement("tr");
			currentTableRow = (TableRow)rootList.get(i);
			currentTableRow.write(colCount);
			endElement("tr");
		}
		
		endElement("table");
		
	}
	
	/**
	 * handles the ListItems. Parses indentation in Item-Lines and stores
	 * these lines to an internal Structure containing the items and sublists.
	 * @param sourceCode the SourceCode Walker to walk through the source-code lines
	 * @param line the first line (starting with an item-mark)
	 */
	private void handleList(StringWalker sourceCode, String line)
		throws SAXException {
		
		// internal structure
		ListItem root = new ListItem();
		root.level = 0;
		
		ListItem currentItem = root;
		
		
		// main loop
		while (true) {
			
			// check if this is still a listitem
			
			int type;
			char charType;
			switch (getLineHandler(line)) {
				case (HANDLER_ENUMERATION) :
					type = HANDLER_ENUMERATION;
					charType = CHAR_ENUMERATION;
					break;
				case (HANDLER_LIST1) :
					type = HANDLER_LIST1;
					charType = CHAR_LIST1;
					break;
				case (HANDLER_LIST2) :
					type = HANDLER_LIST2;
					charType = CHAR_LIST2;
					break;
				default:
					sourceCode.goBack();
					// write the items to the outputstream
					startElement("lists");
					root.write();
					endElement("lists");
					return;
				}
			
			// create an item
			ListItem currentListItem = new ListItem();
			currentListItem.type = type;
			
			// determine level-depth of new Item
			int level = 0;
			int length = line.length();
			for (int i = 0; i < length; i++) {
				// Only leading markers of the line's own type count, so "*#x" is a level-1
				// "*"-item with content "#x".
				if (line.charAt(i) == charType) {
					level++;
				} else break;
			}
			
			currentListItem.content = line.substring(level);
			
			// make the currentItem point the new ListItem in the hierarchie 

			if (level <= currentItem.level) {
				// Climbs to the item one level above the new one; the root has level 0 and every
				// list line has level 1 or more, so the climb stops at the root at the latest.
				while (level <= currentItem.level) {
					currentItem = currentItem.parent;
				}
			} else {
				
				// add intermediate items for skipped levels
				while (level-1 > currentItem.level) {
					ListItem newItem = new ListItem();
					newItem.type = currentListItem.type;
					currentItem.addChild(newItem);
					currentItem = newItem;
				}
				
			}

			// now add the newly created ListItem as Child
			currentItem.addChild(currentListItem);
			currentItem = currentListItem;
			
			// read on to the next line or write the items and return

			if (sourceCode.hasMoreLines()) {
				line = sourceCode.nextLine();
			} else {

				startElement("lists");
				root.write();
				endElement("lists");
				return;
			}
		}
	}

	/**
	 * writes a paragraph to the outputstream.
	 * a paragraph is written in Markup this way:
	 * <pre>
	 * &lt;p&gt;
	 * 	TEXT
	 * &#60;/p&gt;
	 * </pre>
	 * @param firstLine the already read first line of the paragraph
	 * @param internalTag if false, the paragraph-tag is written, else not
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleParagraph(StringWalker sourceCode, String firstLine, boolean internalTag)
		throws SAXException {
		
		// only write start of an paragraph, not neccerssairy if inside a list-item
		if (!internalTag) 
			startElement("p");
		
		// read and write first line, 
		parseInline(firstLine);

		while (sourceCode.hasMoreLines()) {

			// read on to next line

			String line = sourceCode.nextLine();
			
			// Paragraph lines continue until a line of any other kind, including an empty one;
			// each further line is preceded by a br element.
			if (getLineHandler(line) != HANDLER_PARAGRAPH) {
				sourceCode.goBack();
				break;
			}
			
			// write line and <br />-tag
			element("br");
			parseInline(line);
		}

		// only write end of an paragraph, not neccerssairy if inside a list-item
		if (!internalTag) 
			endElement("p");
	}

	/**
	 * writes a quote to the outputstream.
	 * a quote is written in xml this way:
	 * <pre>
	 * &lt;quote&gt;
	 * 	TEXT
	 * &lt;/quote&gt;
	 * </pre>
	 * @param firstLine the already read first line of the quote
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleQuote(StringWalker sourceCode, String firstLine)
		throws SAXException {

		startElement("quote");

		// Only the single leading '"' is stripped from each quote line.
		parseInline(firstLine.substring(1));

		while (sourceCode.hasMoreLines()) {

			// read on to next line

			String line = sourceCode.nextLine();

			if (getLineHandler(line) != HANDLER_QUOTE) {
				sourceCode.goBack(); // get back one line
				break; // break out
			}
			// write sourceCode and <br />-tag
			element("br");

			parseInline(line.substring(1));
		}

		endElement("quote");
	}
	
	/**
	 * writes a Piece of code to the outputstream.
	 * code is written in xml this way:
	 * <pre>
	 * &lt;code&gt;
	 * 	TEXT
	 * &#60;/code&gt;
	 * </pre>
	 * @param firstLine the already read first line of the code
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleCode(StringWalker sourceCode, String firstLine) throws SAXException {
		startElement("code");
		
		// Code lines are written verbatim, not inline-parsed; only the leading '.' is removed and
		// lines are joined with newlines.
		characters(firstLine.substring(1));
		
		while (sourceCode.hasMoreLines()) {
			
			// read on to next line
			
			String line = sourceCode.nextLine();
			
			if (getLineHandler(line) != HANDLER_CODE) {
				sourceCode.goBack();
				break;
			}
			characters("\n"+line.substring(1));
		}
		endElement("code");
	}

	/**
	 * writes the Caption to the outputstream.
	 * A caption is written in xml this way:
	 * <pre>
	 * &lt;caption level="%"&gt;
	 * 	TEXT
	 * &lt;/caption&gt
	 * </pre>
	 * @param line the caption-line to write
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleCaption(StringWalker sourceCode, String line)
		throws SAXException {
		
		// determine caption-level
		
		int level = 0;
		int length = line.length();
		for (int i = 0; i < length; i++)
			if (line.charAt(i) == CHAR_CAPTION)
				level++;
			else break;

		// The level counts the leading '!', so "!!Title" becomes level 2 with text "Title".
		startElement("caption", new String[][] {{"level", ""+level}});

		characters(line.substring(level));

		endElement("caption");

	}
	
	
	/** markups for the inline elements */
	private static final String[] inlineCloser = {"]]", "))", "\"\"", "\\\\", "__", "}}"};
	private static final int INLINE_LINK = 0;
	private static final int INLINE_IMAGE = 1;
	private static final int INLINE_BOLD = 2;
	private static final int INLINE_ITALIC = 3;
	private static final int INLINE_UNDERLINED = 4;
	private static final int INLINE_SPECIAL = 5;
	
	/**
	 * parses and writes a line as inline elements.
	 * Supported Elements in this format:
	 * <pre>
	 * [[link]]
	 * ((image))
	 * ""TEXT""
	 * \\TEXT\\
	 * __TEXT__
	 * {{deleted text}}
	 * </pre>
	 * @param line a line to parse and write as inline document
	 */
	private void parseInline(String line) throws SAXException {
		char[] sourceCode = line.toCharArray();

		int lastIndex = 0;

		for (int index = 0; index < sourceCode.length; index++) {

			char c = sourceCode[index];

			// read nextChar
			char nextChar = (index+1 < sourceCode.length) ? sourceCode[index+1] : 0;
			
			int inlineType;

			// A doubled marker opens an inline element only when at least one more character
			// follows it, so a trailing "__" stays plain text.
			if (index + 2 < sourceCode.length && nextChar == c) {
				// this could be an inline-Element, determine which one:
				if (c == '[') inlineType = INLINE_LINK;
				else if (c == '(') inlineType = INLINE_IMAGE;
				else if (c == '"') inlineType = INLINE_BOLD;
				else if (c == '\\') inlineType = INLINE_ITALIC;
				else if (c == '_') inlineType = INLINE_UNDERLINED;
				else if (c == '{') inlineType = INLINE_SPECIAL;
				else continue;
			} else continue;

			// now find closing tag
			int inlineEnd = line.indexOf(inlineCloser[inlineType], index+2);
			// The first closer after the opener ends the element, so the same markup can't nest
			// inside itself. Without a closer the opener stays text and scanning goes on at the
			// next character.
			if (inlineEnd > -1) {
				// write previous line-content as characters and handle this inlineElement
				if (index > lastIndex) {
					ch.characters(sourceCode, lastIndex, index - lastIndex);
				}
				String inlineString = line.substring(index + 2, inlineEnd);
				
				switch (inlineType) {
					case INLINE_LINK :
						handleLink(inlineString);
						break;
					case INLINE_IMAGE :
						handleImage(inlineString);
						break;
					case INLINE_BOLD :
						startElement("b");
						parseInline(inlineString);
						endElement("b");
						break;
					case INLINE_ITALIC :
						startElement("i");
						parseInline(inlineString);
						endElement("i");
						break;
					case INLINE_UNDERLINED :
						startElement("u");
						parseInline(inlineString);
						endElement("u");
						break;
					case INLINE_SPECIAL :
						startElement("s");
						parseInline(inlineString);
						endElement("s");
				}
				// Skips the two-character closer: the loop increment passes its second character.
				// For "a__b__c" the opener is at 1 and the closer at 4, so index becomes 5 and
				// lastIndex 6, leaving "c" for the final write.
				index = inlineEnd + 1;
				lastIndex = index+1;
			}
		}

		if (lastIndex < sourceCode.length) {
			ch.characters(sourceCode, lastIndex, sourceCode.length - lastIndex);
		}
	}

	/**
	 * writes a link to the outputstream.
	 * a link is written in xml this way:
	 * <pre>
	 * &lt;link link-type="%" href="%"&gt;...&lt;/link&gt;
	 * </pre>
	 * @param linkline a line to parse as link. the line is expected with no squared braces [[ xyz ]]
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleLink(String linkline) throws SAXException {
		
		String link, text;
		
		// Only the first ';' separates link and text, so the text may contain more ';'.
		int separatorIndex = linkline.indexOf(";");
		
		if (separatorIndex < 0) {
			// there's just the link 
			link = linkline;
			// Without a ';' the shown text is the link minus a leading '>' download mark.
			text = linkline.startsWith(">") ? linkline.substring(1) : linkline;
		} else {
			link = linkline.substring(0, separatorIndex);
			text = linkline.substring(separatorIndex + 1);
		}
		
		// decide what kind of link this is
		String linkType = getURLType(link);
		
		link = getURL(link);
		
		// write link-tag
		startElement("link", new String[][] {
			{"link-type", linkType},
			{"href", link}
		});
		
		// write link-text
		characters(text);
		
		endElement("link");
	}

	/** Pattern to parse images */
	private static final Pattern imagePattern = Pattern.compile("^([=<>])?([^;]+)(?:;([^;]*))?(?:;([^;]*))?$");
	
	
	/**
	 * writes an image to the outputstream.
	 * an image is written in xml this way:
	 * <pre>
	 * &lt;img src="%" align="%" href="%" link-type="%" /&gt;&lt;/img&gt;
	 * </pre>
	 * @param imagedef the imagedef to parse and write, expected WITHOUT
	 * 	roundbraces. (( xyz ))
	 * @throws SAXException when the outputstream throws an Exception
	 */
	private void handleImage(String imagedef) throws SAXException {
		
		// determine during parsing if there are all values
		String align, image, text, link;
		
		Matcher m = imagePattern.matcher(imagedef);
		
		// Group 1 is an optional align mark, group 2 the source, groups 3 and 4 optional text and
		// link; more than two ';' or an empty source fail the match.
		if (m.matches()) {
			// all patterns ok
			
			align = getAlign(m.group(1));
			image = m.group(2);
			text = m.group(3);
			link = m.group(4);

			startElement("img", new String[][] {
				{"src", image},
				{"align", align},
				{"href", (link == null ? null : getURL(link))},
				{"link-type", (link == null ? null : getURLType(link))},
			});
			
			characters(text);
			endElement("img");
			
		} else {
			// An unmatched definition is written back as text with its parentheses restored.
			characters("((" + imagedef + "))");
		}
	}
	
	/**
	 * returns the clear align-string from an imagedef.
	 * @param sign the sign for the align-check, expected: "<", ">" or null
	 * (for center)
	 * @return "left" for "<", "right" for ">" or "center" otherwise
	 */
	private String getAlign(String sign) {
		
		if (sign == null) return "center";
		if (sign.startsWith(">")) return "right"; 
		if (sign.startsWith("<")) return "left"; 
		// "=" and a missing mark both mean center.
		return "center";
		
	}
	

	/**
	 * parses and returns the clear URL from the link-string
	 */
	private String getURL(String url) {
		if (url.startsWith("www.")) return "http://"+url;
		else if (url.startsWith(">")) return url.substring(1);
		else return url;
		
	}
	
	/**
	 * returns the type of an url from an url-string
	 * determined types are: "internal" for internal wiki-articles,
	 * "download" for uploaded files, "external" for www.*, http://* and
	 * https://* links, "external-download" for ftp://* links, "mailto"
	 * for addresses containing '@' or "special-" plus the scheme for
	 * other scheme://* links
	 */
	Pattern specialLinkPattern = Pattern.compile("^([a-zA-Z]+)://.*");
	private String getURLType(String url) {
		if (url.startsWith("http://")) return "external";
		if (url.startsWith("https://")) return "external";
		if (url.startsWith("www.")) return "external";
		if (url.startsWith("ftp://")) return "external-download";
		if (url.startsWith(">")) return "download";
		if (url.indexOf('@') > -1) return "mailto";

		Matcher m = specialLinkPattern.matcher(url);
		if (m.matches()) {
			return "special-" + m.group(1);
		}
		
		return "internal";
	}
	
	/** starts an element on the outputstream, takes 2-dimensional array with attributes */
	private void startElement(String name, String[][] attr)
		throws SAXException {
		// The prefix applies to element names only, not to attribute names.
		name = prefix + name;
		AttributesImpl a = new AttributesImpl();
		for (int i = 0; i < attr.length; i++) {
			String[] attribute = attr[i];
			// Entries with a null name or value are left out, which is how optional attributes
			// such as href or align disappear.
			if (attribute[0] != null && attribute[1] != null) {
				a.addAttribute(
						"",
						attribute[0],
						attribute[0],
						"",
						attribute[1]
					);
			}
		}
		ch.startElement(
			"",
			name,
			name,
			a);
	}

	/** starts an element on the outputstream */	
	private void startElement(String name) throws SAXException {
		name = prefix+name;
		ch.startElement("", name, name, new AttributesImpl());
	}

	/** ends an element on the outputstream */
	private void endElement(String name) throws SAXException {
		name = prefix+name;
		ch.endElement("", name, name);
	}
	
	/** writes an empty element to the outputstream */
	private void element(String name) throws SAXException {
		name = prefix+name;
		ch.startElement("", name, name, new AttributesImpl());
		ch.endElement("", name, name);
	}
	
	/** writes an element with chars to the outputstream */
	private void element(String name, String chars) throws SAXException {
		name = prefix+name;
		ch.startElement("", name, name, new AttributesImpl());
		characters(chars);
		ch.endElement("", name, name);
	}
	
	/** writes characters to the outputstream */
	private void characters(String chars) throws SAXException {
		if (chars == null || chars.length() == 0) return;
		ch.characters(chars.toCharArray(), 0, chars.length());
	}
	
	/**
	 * returns the handler-type for a line
	 * @param line the line to get the handler for
	 * @return the constant-value for a type-handler. 
	 * Eg. HANDLER_PARAGRAPH or HANDLER_TABLE
	 */
	private int getLineHandler(String line) {
		if (line.length() == 0) return HANDLER_EMPTY_LINE;
		// Checked before the first-character switch so "===" gives a rule instead of the paragraph
		// default.
		if (line.startsWith("===")) return HANDLER_HR;
		switch (line.charAt(0)) {
			case CHAR_CAPTION :
				return HANDLER_CAPTION;
			case CHAR_QUOTE :
			  // Two leading quotes open bold inline text, not a quote, so the line is read as a
			  // paragraph.
			  if (line.startsWith("\"\"")) return HANDLER_PARAGRAPH;
				return HANDLER_QUOTE;
			case CHAR_CODE :
				return HANDLER_CODE;
			case CHAR_LIST1 :
				return HANDLER_LIST1;
			case CHAR_LIST2 :
				return HANDLER_LIST2;
			case CHAR_ENUMERATION :
				return HANDLER_ENUMERATION;
			// With tables off, a '|' line falls through to an ordinary paragraph.
			case CHAR_TABLE:
				if (tablesEnabled)
					return HANDLER_TABLE;
		}
		return HANDLER_PARAGRAPH;
	}

	/**
	 * class to walk through a string line by line and with an option to hold
	 * one line-step back.
	 */
	private class StringWalker {
		private BufferedReader reader;
		private String line;
		private String nextLine;
		private boolean restored;


		/**
		 * constructs a StringWalker
		 * @param sourceString the string to walk line by line
		 */		
		public StringWalker(String sourceString) {
			reader = new BufferedReader(new StringReader(sourceString));
			restored = false;
			readLine();
		}

		/** determines if there are more lines available */
		public boolean hasMoreLines() {
			// A line handed back by goBack still counts as available, so after stepping back this
			// is true even when the reader is exhausted.
			return (restored && line != null) || nextLine != null;
		}

		/** reads the next line out of the string, joining lines ending with '>' */
		private void readLine() {

			try {
				nextLine = reader.readLine();

				if (nextLine != null) {
					// A line ending with '>' is continued: the '>' is dropped and the next
					// physical line appended, repeating while each appended line also ends with
					// '>'. "ab>", "cd>", "ef" become "abcdef"; a '>' on the last line is just
					// dropped.
					if (nextLine.endsWith(">")) {
						nextLine = nextLine.substring(0, nextLine.length() - 1);
						while (true) {
							String newLine = reader.readLine();
							if (newLine == null) break;
							if (!newLine.endsWith(">")) {
								nextLine += newLine;
								break;
							}
							nextLine += newLine.substring(0, newLine.length() - 1);
						}
					}
				}
			} catch (IOException ex) {
				// A read failure is treated as end of input.
				nextLine = null;
			}
		}

		/** gets the next line */
		public String nextLine() {
			// After goBack the held line is returned once more without reading ahead; otherwise
			// the lookahead becomes the current line and a new lookahead is read.
			if (restored) {
				restored = false;
			} else {
				line = nextLine;
				readLine();
			}

			if (line != null) {
				return line;
			} else {
				// Callers check hasMoreLines first; reading past the end throws.
				throw new ArrayIndexOutOfBoundsException("no more lines available");
			}
		}

		/** goes one position back */
		public void goBack() {
			// Only one line can be held back, so nextLine must run before goBack is called again.
			if (restored) throw new ArrayIndexOutOfBoundsException("only one step back allowed");
			restored = true;
		}

	}
	
	/**
	 * Class to hold list-items in a list. This class also has features
	 * to handle sublists.
	 * The structure is written to the content-handler when the write-method
	 * is called.
	 * An item holds a pointer on its parent item with a lower level.
	 * Items with a higher level are set as childs.
	 */
	private class ListItem {

		/** level-depth in the whole list */		
		public int level;
		/** the type of the list (both for this item). can be 
		 * HANDLER_LIST1, HANDLER_LIST2 or HANDLER_ENUMERATION */
		public int type;
		
		/** only for enumerations */
		public int counter = 1;

		/** childs in the list-structure */		
		public LinkedList childs = new LinkedList();
		public ListItem parent;

		/** content of the list-item (may be null) */
		public String content;
		
		/** adds a Child-Item in the list-hierarchie */
		public void addChild(ListItem child) {
			childs.add(child);
			child.level = level + 1;
			child.parent = this;
		}
		
		/** writes the list-structure to the content-handler */
		public void write() throws SAXException {
					
			// The root (level 0) writes no item of its own, only its child lists.
			if (level > 0) {
				if (type == HANDLER_LIST1) {
					startElement("item", new String[][] {{"type", "list1"}, {"level", ""+level}});
				} else if (type == HANDLER_LIST2) {
					startElement("item", new String[][] {{"type", "list2"}, {"level", ""+level}});
				} else {
					// number the enumeration item with the parent's counter
					startElement("item", new String[][] {{"type", "enum"}, {"level", ""+level}, {"number", ""+parent.counter++}});
				}
				if (content != null) {
					runParser(content, true);
				}
			}
			int lastType = -1;
			Iterator it = childs.iterator();
			while (it.hasNext()) {
				ListItem child = (ListItem)it.next();
				int sublistType = child.type;
				// Each change of child type closes the open list and opens a new one; the handler
				// constants are positive, so -1 means no list is open yet.
				if (lastType != sublistType) {
					if (lastType > 0) endElement("list");
					if (sublistType == HANDLER_LIST1)
						startElement("list", new String[][] {{"type", "list1"}});
					if (sublistType == HANDLER_LIST2)
						startElement("list", new String[][] {{"type", "list2"}});
					if (sublistType == HANDLER_ENUMERATION)
						startElement("list", new String[][] {{"type", "enum"}});
					lastType = sublistType;
				}
				child.write();
			}
			if (lastType > 0) endElement("list");
			
			
			if (level > 0)
				endElement("item");
		}
		
	}
		
	/**
	 * class to hold and write a tablerow.
	 * on setting columncount, colspan, rowspan the class will
	 * write the column to the contenthandler
	 */
	private class TableRow {
		
		/** the next row in the table */
		private TableRow nextRow;
		
		public void setNextRow(TableRow nextRow) {
			this.nextRow = nextRow;
		}

		/** the content of the columns */
		public LinkedList cols = new LinkedList();
		
		/** the number of columns in this row */
		public int colCount = 0;

		/** adds the columns of a table line to the content of this row */
		public void addContent(String line) {
			// split table row to cols
			String[] content = line.split("\\|");
			
			// concatenate with old content
			for (int i = 1; i < content.length; i++) {
				int col = i-1;
				String columnContent = content[i];
				
				StringBuilder builder;
				
				if (colCount > col) {
					builder = (StringBuilder)cols.get(col);
				} else {
					builder = new StringBuilder();
					cols.add(builder);
					colCount++;
				}
				// Each nonempty piece is stored with a trailing newline; an empty piece still
				// creates its column, which stays empty, not null.
				if (columnContent.length() > 0) {
					builder.append(columnContent);
					builder.append("\n");
				}
			}
		}
		
		/** returns the content of a col from the current table-row */
		private String getContent(int col) {
			// Null only for columns past this row's own count, which is how getColspan tells
			// missing columns from empty ones.
			if (col < colCount) {
				StringBuilder ret = (StringBuilder)cols.get(col);
				if (ret != null) return ret.toString();
			}
			return null;
		}
		
		/** determines if a line stands for the ColSpan/RowSpan */
		private boolean isRowspan(String line) {
			if (line == null) return false;
			if (line.length() < 1) return false;
			// trim is needed because stored content ends with the newline added in addContent.
			if (line.charAt(0) == '~') return line.trim().equals("~");
			else return false;
		}
		
		/** returns the colspan of the specific column */
		private int getColspan(int col, int maxCols) {
			// count spanning cols to next cols
			int colspan = 1;
			col++;
			// Columns missing from this row widen the span, "~" cells are passed without widening
			// it, and any other cell stops it. In a 4-column table the row "|a|b" gives "b" a
			// colspan of 3.
			while(col < maxCols) {
				if (getContent(col) != null) {	
					if (!(isRowspan(getContent(col)))) break;
				} else {
					colspan++;
				}
				col++;
			}
			return colspan;
		}
		
		/** returns the rowspan for the specific column */
		private int getRowspan(int col) {
			
			String content = getContent(col);
			if (isRowspan(content)) {
				// Each consecutive "~" in this column in the following rows adds one, so "x" above
				// two "~" rows gets rowspan 3.
				return (nextRow == null ? 1 : nextRow.getRowspan(col)+1);
			} else {
				return 0;
			}
		}
		
		
		/** writes the current row to the content-handler */
		public void write(int maxCols) throws SAXException {
			
			// now write each col
			int c = 0;
			while (c < colCount) {
				
				String content = getContent(c);
				
				// A "~" cell is covered by the span of the cell above and produces no element.
				if (isRowspan(content)) {
					c++;
					continue;
				}
				
				int colspan = getColspan(c, maxCols);
				int rowspan = (nextRow == null ? 1 : nextRow.getRowspan(c)+1);
				// A null value makes startElement drop the attribute, so colspan and rowspan
				// appear only when larger than 1.
				String[] params_colspan = new String[] {"colspan", (colspan > 1 ? ""+colspan : null)};
				String[] params_rowspan = new String[] {"rowspan", (rowspan > 1 ? ""+rowspan : null)};
				String[] params_align = new String[] {"align", null};
				
				// determine starttag and align
				
				String startTag = "td";
				
				// The header mark must come before the alignment mark: "^=x" is a centered th,
				// while "=^x" is a centered td with text "^x".
				if (content != null && content.startsWith("^")) {
					startTag = "th";
					content = content.substring(1);
				}
				
				if (content != null) {
					if (content.startsWith("=")) {
						content = content.substring(1);
						params_align[1] = "center";
					} else if (content.startsWith("<")) {
						content = content.substring(1);
						params_align[1] = "left";
					} else if (content.startsWith(">")) {
						content = content.substring(1);
						params_align[1] = "right";
					}
				}
				startElement(startTag, new String[][] {params_colspan, params_align, params_rowspan});
				
				// Cell text goes through the block parser without paragraph tags, so the merged
				// lines of a cell keep their own line types.
				if (content != null)
					runParser(content, true);
				
				endElement(startTag);
				
				// skip spanned cols
				
				c += colspan;
			}
		}
		
		
	}

}
