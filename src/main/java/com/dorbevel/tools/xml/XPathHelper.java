/*
 * Runs XPath queries against DOM nodes and resolves namespace prefixes in the expression from the
 * queried tree itself. select builds a fresh XPath for each call and gives it a
 * DomNamespaceContext on the root. That context answers a prefix from its own maps first;
 * otherwise it walks the root's subtree and caches what it finds. selectNodes and selectSingleNode
 * narrow select to node-set and single-node results, and SimpleNamespaceContext holds fixed
 * prefix-to-URI mappings with a reverse map.
 */
package com.dorbevel.tools.xml;

import com.dorbevel.tools.collections.CollectionHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {
	public static NamespaceContext createNamespaceContext(final Map<String,String> prefixToUriMappings){
		return new SimpleNamespaceContext(prefixToUriMappings);
	}
	
	public static NamespaceContext createNamespaceContext (final String ... prefixToUriMappingPairs){
		return new SimpleNamespaceContext(prefixToUriMappingPairs);
	}
	
	public static NamespaceContext createNamespaceContext (final Node domNode){
		return new DomNamespaceContext(domNode);
	}
	
	public static Object select(final Node root, final String xpathExpression, final QName resultType) throws XPathExpressionException{
		// Each call gets its own XPath and namespace context, so prefixes cached during one
		// evaluation do not carry over to the next. For example, in "x:item" the prefix x resolves
		// to the URI of the first node under root whose prefix is x, searching depth first: the
		// root itself, then its attributes, then its children.
		final XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(createNamespaceContext(root));
		return xpath.evaluate(xpathExpression, root, resultType);
	}
	
	public static NodeListWrapper selectNodes(final Node root, final String xpathExpression) throws XPathExpressionException{
		final NodeList result = (NodeList)select(root, xpathExpression, XPathConstants.NODESET);
		// A null or zero-length node set maps to the shared NodeListWrapper.EMPTY instead of a new
		// wrapper.
		if(result == null || result.getLength() == 0)
			return NodeListWrapper.EMPTY;
		return new NodeListWrapper(result);
	}
	
	public static Node selectSingleNode(final Node root, final String xpathExpression) throws XPathExpressionException{
		// The NODE result type makes the XPath engine return a single node of the selection, the
		// first in document order.
		return (Node)select(root, xpathExpression, XPathConstants.NODE);
	}
	
	public static class SimpleNamespaceContext implements NamespaceContext{

		/**
		 * Both maps are package-visible so that DomNamespaceContext can read them and add its
		 * cached lookups.
		 */
		final Map<String,String> prefixToUriMappings;
		final Map<String,String> uriToPrefixMappings;
		public SimpleNamespaceContext(final String ... prefixToUriMappingPairs){
			this(CollectionHelper.asMap(prefixToUriMappingPairs));
		}
		
		public SimpleNamespaceContext(final Map<String,String> prefixToUriMappings){
			this.prefixToUriMappings = new HashMap<String,String>(prefixToUriMappings);
			// The reverse map is built from the copy. When two prefixes share a URI, whichever the
			// HashMap visits last keeps it, so which prefix wins is unspecified.
			uriToPrefixMappings = new HashMap<String,String>(prefixToUriMappings.size());
			for(Map.Entry<String, String> e : this.prefixToUriMappings.entrySet())
			{
				uriToPrefixMappings.put(e.getValue(), e.getKey());
			}
		}
		@Override
		public String getNamespaceURI(final String prefix) {
			final String result = prefixToUriMappings.get(prefix);
			// A prefix with no mapping gets XMLConstants.NULL_NS_URI rather than null.
			if(result == null)
				return XMLConstants.NULL_NS_URI;
			return result;
		}

		@Override
		public String getPrefix(final String namespaceURI) {
			return uriToPrefixMappings.get(namespaceURI);
		}

		@Override
		public Iterator<String> getPrefixes(final String namespaceURI) {
			// Only one prefix is kept per URI, so the iterator yields zero or one element.
			final String result = getPrefix(namespaceURI);
			if(result == null)
				return Collections.<String>emptySet().iterator();
			return Collections.singleton(result).iterator();
		}		
	}
	
	public static class DomNamespaceContext extends SimpleNamespaceContext{
		final Node node;
		
		public DomNamespaceContext(final Node node) {
			super();
			this.node = node;
		}

		@Override
		public String getNamespaceURI(final String prefix) {
			// Uses containsKey rather than a null test, so a prefix already cached is answered
			// without walking the tree again.
			if(prefixToUriMappings.containsKey(prefix))
				return prefixToUriMappings.get(prefix);
			if(prefix == null)
				return XMLConstants.NULL_NS_URI;
			
			// Searches the subtree for a node with this prefix. The answer, which becomes
			// NULL_NS_URI when nothing matches, is stored so the walk runs only once per prefix.
			String result = findMapping(node, prefix, true);
			uriToPrefixMappings.put(result, prefix);
			
			if(result == null)
				result = XMLConstants.NULL_NS_URI;
			prefixToUriMappings.put(prefix, result);
			return result;
		}		
		
		@Override
		public String getPrefix(final String namespaceURI) {
			if(uriToPrefixMappings.containsKey(namespaceURI))
				return uriToPrefixMappings.get(namespaceURI);
			// A null URI is answered without searching, because findMapping compares with
			// search.equals and needs a non-null search value.
			if(namespaceURI == null)
				return null;
			
			// Walks the subtree for a node in this namespace and records its prefix in both maps,
			// so a repeated call is answered from the cache.
			String result = findMapping(node, namespaceURI, false);
			prefixToUriMappings.put(result, namespaceURI);
			uriToPrefixMappings.put(namespaceURI, result);
			return result;
		}		
		
		/**
		 * @return
		 * 		the prefix or namespace that is aliased by <tt>search</tt> depending on the value of <tt>byPrefix</tt>.
		 * 		Or null if no such value was found.
		 */
		protected String findMapping (final Node node, final String search, final boolean byPrefix){
			// byPrefix picks the direction: true matches the node's prefix and returns its URI,
			// and false matches its URI and returns its prefix.
			final String value = byPrefix?node.getPrefix():node.getNamespaceURI();
			final String result = byPrefix?node.getNamespaceURI():node.getPrefix();
			
			// XML names are case-sensitive, so prefixes and URIs are compared exactly.
			if(search.equals(value))
				return result;
			
			// Attributes are checked before children, and the first hit ends the search. For
			// example, if a root attribute and a deep descendant both carry prefix p with
			// different URIs, the attribute's URI is returned.
			final NamedNodeMap atts = node.getAttributes();
			if(atts != null)
				for(int i = 0; i < atts.getLength(); i++){
					final String childResult = findMapping(atts.item(i),search,byPrefix);
					if(childResult != null)
						return childResult;
				}				
				
			final NodeList children = node.getChildNodes();
			if(children != null)
				for(int i = 0; i < children.getLength(); i++){
					final String childResult = findMapping(children.item(i),search,byPrefix);
					if(childResult != null)
						return childResult;
				}				
			return null;
		}
	}
}
