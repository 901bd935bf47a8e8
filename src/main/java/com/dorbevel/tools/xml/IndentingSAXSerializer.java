/*
 * A SimpleSAXSerializer whose every constructor sets the indent string to two spaces. With that
 * string set, each start tag, and each closing tag that follows child markup, starts on a new line
 * indented two spaces per nesting level. The output target and the XML declaration are handled as
 * in the superclass.
 */
package com.dorbevel.tools.xml;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class IndentingSAXSerializer extends SimpleSAXSerializer
{
    /**
     * Uses the superclass default, which writes to System.out without an XML declaration.
     */
    public IndentingSAXSerializer()
    {
        setIndentChars("  ");
    }

    public IndentingSAXSerializer(final OutputStream target, final String encoding)
        throws UnsupportedEncodingException
    {
        super(target, encoding);

        setIndentChars("  ");
    }

    public IndentingSAXSerializer(final OutputStream target)
    {
        super(target);

        setIndentChars("  ");
    }

    public IndentingSAXSerializer(final PrintWriter target,
                                  final String encodingForXmlDeclaration)
    {
        super(target, encodingForXmlDeclaration);

        setIndentChars("  ");
    }
}
