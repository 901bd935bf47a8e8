/*
 * Builds a DOM DocumentFragment from SAX element, attribute and text events. currentElement starts
 * at the fragment. Each startElement appends a new element to it and moves into that element,
 * endElement moves back to the parent, and characters appends a text node to the current node.
 * Other events are left to the ContentHandlerAdapter base. getResult returns the fragment object
 * itself, so it shows whatever has been built so far.
 */
package com.dorbevel.tools.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Sax2DomFragment extends ContentHandlerAdapter
{
    protected final DocumentFragment target;
    protected final Document doc;
    /**
     * An endElement with no matching startElement moves this to the fragment's parent, which DOM
     * defines as null for a DocumentFragment.
     */
    protected Node currentElement;

    public Sax2DomFragment(final DocumentFragment targetFragment)
    {
        this.target = targetFragment;
        // Nodes are created from the fragment's own document, so they can be appended to it
        // directly without importing.
        this.doc = targetFragment.getOwnerDocument();
        this.currentElement = this.target;
    }

    public Sax2DomFragment(final Document ownerDocument)
    {
        this(ownerDocument.createDocumentFragment());
    }

    public Sax2DomFragment()
    {
        // Each call builds a fresh, empty Document from the default DocumentBuilderFactory.
        this(createEmptyDocument());
    }

    protected static Document createEmptyDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .newDocument();
        }
        catch (final ParserConfigurationException ex)
        {
            throw new RuntimeException("Unable to create an empty DOM document!"
                    , ex);
        }
    }

    public DocumentFragment getResult()
    {
        return target;
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
        throws SAXException
    {
        // Skipping zero-length text avoids empty text nodes. Consecutive non-empty characters
        // calls still become separate, adjacent text nodes.
        if (length == 0)
        {
            return;
        }

        this.currentElement.appendChild(doc.createTextNode(new String(ch, start,
                                                                      length)));
    }

    @Override
    public void startElement(final String uri, final String localName,
                             final String qName, final Attributes atts)
        throws SAXException
    {
        // Uses localName without a namespace, so prefixes and namespace URIs are dropped. With a
        // reader that is not namespace-aware, localName is empty and qName is taken.
        this.currentElement = this.currentElement.
                appendChild(doc.createElement(localName == null || localName.length() == 0 ? qName : localName));
        // Each attribute takes its local name, or its qName when the local name is empty.
        // setAttributeNode replaces an existing attribute of the same name, so a:id and b:id both
        // become id, and only the value from b:id is kept.
        for (int i = 0; i < atts.getLength(); i++)
        {
            final String name = atts.getLocalName(i);
            final Attr at = doc.createAttribute(name == null || name.length() == 0 ? atts.getQName(i) : name);
            at.setNodeValue(atts.getValue(i));
            ((Element) currentElement).setAttributeNode(at);
        }
    }

    @Override
    public void endElement(final String uri, final String localName,
                           final String qName)
        throws SAXException
    {
        // The names are not checked; the builder simply returns to the parent of the current node.
        this.currentElement = this.currentElement.getParentNode();
    }
}
