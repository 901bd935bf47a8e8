/*
 * Delegates to a wrapped NodeList and treats a null list as empty. EMPTY therefore reports length
 * 0 and null for every index.
 */
package com.dorbevel.tools.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList over another NodeList; EMPTY holds no nodes.
 */
public class NodeListWrapper implements NodeList
{
    public static final NodeListWrapper EMPTY = new NodeListWrapper(null);

    protected final NodeList nodes;

    public NodeListWrapper(final NodeList nodes)
    {
        this.nodes = nodes;
    }

    @Override
    public Node item(final int index)
    {
        // This matches DOM's own rule that item returns null for an index outside the list.
        return nodes == null ? null : nodes.item(index);
    }

    @Override
    public int getLength()
    {
        return nodes == null ? 0 : nodes.getLength();
    }
}
