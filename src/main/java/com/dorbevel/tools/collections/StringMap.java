/*
 * Insertion-ordered String to String map; getString returns null for absent keys.
 */
package com.dorbevel.tools.collections;

import java.util.LinkedHashMap;

public class StringMap extends LinkedHashMap<String, String>{
	static final long serialVersionUID = 892420644258946182L;
	
	public String getString(String key)
	{
		return this.get(key);
	}

}
