/*
 * Writes serialized XML to a PrintWriter; the base class decides what text to print. An XML
 * declaration is written only when an encoding name is given. The output stays buffered in the
 * writer until endDocument flushes it, and the writer is never closed here, so the caller keeps
 * ownership of the stream.
 */
package com.dorbevel.tools.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class SimpleSAXSerializer extends SimpleSAXSerializerBase
{
    protected PrintWriter target;

    public SimpleSAXSerializer()
    {
        this(System.out);
    }

    public SimpleSAXSerializer(final OutputStream target, final String encoding) throws
        UnsupportedEncodingException
    {
        // The encoding name sets both the writer's charset and the declaration; an unknown name
        // throws UnsupportedEncodingException.
        this(new PrintWriter(new OutputStreamWriter(target, encoding)), encoding);
    }

    public SimpleSAXSerializer(final OutputStream target)
    {
        // Uses the platform default charset and writes no XML declaration, since the encoding
        // passed on is null.
        this(new PrintWriter(new OutputStreamWriter(target)), null);
    }

    public SimpleSAXSerializer(final PrintWriter target, final String encodingForXmlDeclaration)
    {
        super(encodingForXmlDeclaration != null, encodingForXmlDeclaration);

        this.target = target;
    }

    @Override
    protected void flushOutput()
    {
        target.flush();
    }

    @Override
    protected void print(final char value)
    {
        target.print(value);
    }

    @Override
    protected void print(final String value)
    {
        target.print(value);
    }
}
