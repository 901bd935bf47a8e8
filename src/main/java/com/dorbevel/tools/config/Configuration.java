package com.dorbevel.tools.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Ein Element einer XML-Konfiguration: Name, Attribute, Kind-Elemente und Text.
 */
public class Configuration
{
	protected final Element element;
	
	public Configuration( Element element )
	{
		this.element = element;
	}
	
	public String getName()
	{
		return element.getTagName();
	}
	
	/**
	 * null, wenn das Attribut fehlt
	 */
	public String getAttribute( String name )
	{
		// DOM's getAttribute gives "" for a missing attribute. hasAttribute keeps a missing
		// attribute (null) apart from an empty one.
		return element.hasAttribute( name ) ? element.getAttribute( name ) : null;
	}
	
	public Configuration[] getChildren()
	{
		return getChildren( null );
	}
	
	/**
	 * Die Kind-Elemente mit diesem Namen (alle bei null) in Dokumentreihenfolge
	 */
	public Configuration[] getChildren( String name )
	{
		List<Configuration> children = new ArrayList<Configuration>();
		// Only direct child Elements count. Text, comments and deeper descendants are skipped.
		for( Node node = element.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node instanceof Element && ( name == null || name.equals( node.getNodeName() ) ) )
				children.add( new Configuration( ( Element )node ) );
		}
		return children.toArray( new Configuration[ children.size() ] );
	}
	
	public String getValue()
	{
		// Concatenates the text of all descendants, not just the direct text.
		return element.getTextContent();
	}
}
