/*
 * Collects serialized XML in a StringBuilder, and toString returns everything written so far. An
 * XML declaration is written only when an encoding name is given. That name only appears in the
 * declaration, since the output stays as characters and is never encoded.
 */
package com.dorbevel.tools.xml;

public class SimpleSAXToStringSerializer extends SimpleSAXSerializerBase
{
    /**
     * Never cleared, so serializing a second document with the same instance appends to the first
     * result.
     */
    protected StringBuilder target;

    public SimpleSAXToStringSerializer()
    {
        this(null);
    }

    public SimpleSAXToStringSerializer(final String encodingForXmlDeclaration)
    {
        super(encodingForXmlDeclaration != null, encodingForXmlDeclaration);

        this.target = new StringBuilder();
    }

    @Override
    protected void flushOutput()
    {
        // nothing to flush, output is kept in memory
    }

    @Override
    protected void print(final char value)
    {
        this.target.append(value);
    }

    @Override
    protected void print(final String value)
    {
        this.target.append(value);
    }

    @Override
    public String toString()
    {
        return target.toString();
    }
}
