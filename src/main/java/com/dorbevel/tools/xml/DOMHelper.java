/*
 * Static helpers over DOM nodes. childElements collects only the direct Element children, skipping
 * text, comments and other nodes, and not descending further. getNodeText returns the concatenated
 * text of the node and all its descendants.
 */
package com.dorbevel.tools.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMHelper
{
    /**
     * The child elements in document order.
     */
    public static List<Element> childElements(final Element element)
    {
        final List<Element> result = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Text, comment and processing-instruction nodes are skipped.
            if (node instanceof Element)
            {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static String getNodeText(final Node node)
    {
        return node.getTextContent();
    }
}
